package xyz.lanlevio.gateway.customer.wallet;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.ReceiveService;
import xyz.lanlevio.wallet.core.exception.PartialReceiptException;
import xyz.lanlevio.wallet.core.exception.ProofImportException;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.nip60.Nip60FloatRestorer;

/**
 * Restores the gateway's own float from the NIP-60 relay replica.
 *
 * <p>The recovery direction of {@link FloatReplicationService}: the float is pulled back from the
 * relays and imported into the local wallet.
 *
 * <p>This runs through the library's {@link Nip60FloatRestorer}, which checks the replicated proofs
 * against a {@link Nip60FloatRestorer.SpentStateOracle} so that only proofs still unspent are
 * recovered; the replica may name proofs that have since been spent.
 */
public class FloatRestoreService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FloatRestoreService.class);
    /** Replica events fetched per restore. */
    private static final int MAX_REPLICA_EVENTS = 500;
    private static final Duration RELAY_TIMEOUT = Duration.ofSeconds(15);

    private final H2WalletService walletService;
    private final FloatReplicaReader replicaReader;
    private final Nip60FloatRestorer restorer;
    private final Nip60FloatRestorer.SpentStateOracle spentStateOracle;
    private final FloatReplicationMetrics metrics;

    public FloatRestoreService(H2WalletService walletService,
                               FloatReplicaReader replicaReader,
                               Nip60FloatRestorer restorer,
                               Nip60FloatRestorer.SpentStateOracle spentStateOracle) {
        this(walletService, replicaReader, restorer, spentStateOracle, null);
    }

    /**
     * @param metrics nullable; when null, restores still run but are not counted
     */
    public FloatRestoreService(H2WalletService walletService,
                               FloatReplicaReader replicaReader,
                               Nip60FloatRestorer restorer,
                               Nip60FloatRestorer.SpentStateOracle spentStateOracle,
                               FloatReplicationMetrics metrics) {
        this.walletService = walletService;
        this.replicaReader = replicaReader;
        this.restorer = restorer;
        this.spentStateOracle = spentStateOracle;
        this.metrics = metrics;
    }

    /**
     * @param eventsScanned  replica events scanned by the restorer
     * @param proofsFound    total proofs across every replica event
     * @param spentDiscarded replica proofs reported spent — correctly left behind
     * @param proofsImported proofs actually added to the wallet
     * @param satsImported   total value restored, in sats (or held locally, for {@link Source#LOCAL_WALLET_INTACT})
     * @param source         where the answer came from (see {@link Source})
     */
    public record RestoreOutcome(int eventsScanned, int proofsFound, int spentDiscarded,
                                 int proofsImported, long satsImported, Source source) {}

    /**
     * Where a restore got its answer. {@link #LOCAL_CACHE_ONLY} means no relay answered and the answer
     * came from the local nostrdb cache alone — trust it less, because proofs can be missing from it.
     */
    public enum Source {
        /** A direct relay query answered. */
        RELAY_REPLICA,
        /** No relay answered; the replica came from the local nostrdb cache alone (may be stale). */
        LOCAL_CACHE_ONLY,
        /** Relays were unreadable but the local wallet already holds the float — nothing lost. */
        LOCAL_WALLET_INTACT,
        /** Relays unreadable AND no local float: nothing anywhere. */
        UNAVAILABLE
    }

    /**
     * Rebuild the float for {@code mintUrl} from the relay replica.
     *
     * @return what was found, dropped, and imported; {@code proofsImported == 0} when there was no
     *         replica, every replicated proof was already spent, or none was usable
     * @throws IllegalStateException when importing failed, or when relays were unreadable and the
     *         local wallet holds no float or could not be read
     */
    public RestoreOutcome restore(String unit, String mintUrl) {
        LOGGER.warn("float_restore starting unit={} mint={} detail=rebuilding the float from the relay replica", unit, mintUrl);

        // Relay and cache failures do not throw here; they surface as relayAnswered false or an
        // empty list.
        FloatReplicaReader.ReplicaRead read = replicaReader.fetchReplica(MAX_REPLICA_EVENTS, RELAY_TIMEOUT);
        // A relay that answered with nothing goes on to the restorer and ends as
        // nothing_recovered. Only a silent relay plus an empty cache falls back to the local
        // wallet. An empty list can also mean that cached events failed to decrypt.
        if (!read.relayAnswered() && read.proofs().isEmpty()) {
            // No relay answered AND the local cache gave nothing. The restorer's empty result would be
            // indistinguishable from "no replica", so guard explicitly.
            return fallBackToLocalWallet(unit, mintUrl,
                    new IllegalStateException("no relay answered and the local cache was empty"));
        }
        if (!read.relayAnswered()) {
            // Serving from the local cache alone, which may be missing replicas published since it was
            // last written.
            LOGGER.warn("float_restore relay_silent cached_events={} detail=restoring from the local nostrdb "
                            + "cache alone; proofs replicated since the cache was last updated will be MISSING",
                    read.proofs().size());
        }
        // A cache-only restore still imports; the source only labels the result.
        Source source = read.relayAnswered() ? Source.RELAY_REPLICA : Source.LOCAL_CACHE_ONLY;

        Nip60FloatRestorer.RestoreResult result = restorer.restoreForMint(read.proofs(), mintUrl, spentStateOracle);

        if (result.recovered().isEmpty()) {
            // Either no replica exists or everything replicated is spent.
            LOGGER.warn("float_restore nothing_recovered events={} proofs_found={} spent_discarded={} detail=either "
                            + "no replica exists or every replicated proof is spent",
                    result.eventsScanned(), result.proofsFound(), result.spentDiscarded());
            // No restore metric is recorded on this path or on the nothing_importable path.
            return new RestoreOutcome(result.eventsScanned(), result.proofsFound(),
                    result.spentDiscarded(), 0, 0, source);
        }

        List<NewProof> toImport = new ArrayList<>(result.recovered().size());
        int unusable = 0;
        for (Nip60FloatRestorer.RecoveredProof proof : result.recovered()) {
            // Drop structurally bad proofs rather than fail the whole import, so one malformed
            // entry does not stop the rest of the float from restoring.
            if (proof.amount() <= 0 || proof.amount() > Integer.MAX_VALUE
                    || proof.cHex() == null || proof.cHex().isBlank()
                    || proof.keysetId() == null || proof.keysetId().isBlank()) {
                unusable++;
                LOGGER.warn("float_restore proof_unusable amount={} has_c={} has_keyset={} detail=skipped "
                                + "so the rest of the float still restores",
                        proof.amount(), proof.cHex() != null && !proof.cHex().isBlank(),
                        proof.keysetId() != null && !proof.keysetId().isBlank());
                continue;
            }
            toImport.add(new NewProof(
                    Math.toIntExact(proof.amount()),
                    proof.cHex(),
                    proof.secret().getBytes(StandardCharsets.UTF_8),
                    proof.keysetId(),
                    null, null, null));
        }

        if (toImport.isEmpty()) {
            // Proofs were recovered but none is structurally usable.
            LOGGER.warn("float_restore nothing_importable recovered={} unusable={} detail=the mint confirmed "
                            + "proofs, but none were structurally usable",
                    result.recovered().size(), unusable);
            return new RestoreOutcome(result.eventsScanned(), result.proofsFound(),
                    result.spentDiscarded(), 0, 0, source);
        }

        try {
            // All proofs are imported in one call. Either exception is rethrown, so metrics are
            // never recorded for a failed or partial import.
            walletService.importProofs(new ReceiveService.ImportRequest(mintUrl, unit, toImport));
        } catch (PartialReceiptException e) {
            // Some proofs landed and some did not.
            throw new IllegalStateException("float restore imported " + e.receivedAmount() + " sats of "
                    + toImport.size() + " proofs, then failed; " + e.retryableProofs().size()
                    + " proofs can be retried and " + e.unresolvedProofs().size()
                    + " are unresolved", e);
        } catch (ProofImportException e) {
            throw new IllegalStateException(
                    "float restore failed while importing " + toImport.size() + " proofs", e);
        }

        // Summed from the request, not from the import result. For example, proofs of 1, 2 and 4
        // give 7.
        long sats = toImport.stream().mapToLong(NewProof::amount).sum();
        LOGGER.warn("float_restore complete unit={} mint={} events={} recovered={} imported={} sats={} "
                        + "spent_discarded={} unusable={}",
                unit, mintUrl, result.eventsScanned(), result.recovered().size(), toImport.size(), sats,
                result.spentDiscarded(), unusable);
        if (metrics != null) {
            metrics.recordRestoreFromReplica(source, toImport.size(), sats);
        }
        return new RestoreOutcome(result.eventsScanned(), result.proofsFound(),
                result.spentDiscarded(), toImport.size(), sats, source);
    }

    /**
     * The relays could not be read, so fall back to the local wallet database — the system of record —
     * and report what it holds. If it holds nothing there is nothing anywhere, and claiming success
     * with a zero-sat import would be misleading, so that case throws. If the local wallet holds the
     * float, nothing was lost and the local float is left untouched.
     */
    private RestoreOutcome fallBackToLocalWallet(String unit, String mintUrl, RuntimeException relayFailure) {
        List<ProofRecord> local;
        try {
            // Reached only when no relay answered and the cache yielded no proofs.
            local = walletService.listUnspentProofs(unit, mintUrl);
        } catch (RuntimeException e) {
            // The relay failure is kept as the cause; the local read error survives only in the
            // message.
            throw new IllegalStateException(
                    "float restore failed: relays unreadable (" + relayFailure.getMessage()
                            + ") and the local wallet could not be read either (" + e.getMessage() + ")",
                    relayFailure);
        }

        if (local.isEmpty()) {
            if (metrics != null) {
                metrics.recordRestoreUnavailable();
            }
            LOGGER.error("float_restore unavailable unit={} mint={} reason={} detail=relays unreadable and "
                            + "the local wallet is empty; the float may still exist on a relay remedy=retry "
                            + "once relays are reachable",
                    unit, mintUrl, relayFailure.getMessage());
            throw new IllegalStateException(
                    "float restore unavailable: relays unreadable and no local float to fall back on;"
                            + " refusing to report an empty float as a successful restore", relayFailure);
        }

        // For example, local proofs of 8 and 16 give 24. That total is reported as satsImported
        // even though nothing was imported.
        long localSats = local.stream().mapToLong(ProofRecord::amount).sum();
        if (metrics != null) {
            metrics.recordRestoreLocalWalletIntact();
        }
        LOGGER.warn("float_restore fell_back_to_local unit={} mint={} local_proofs={} local_sats={} reason={} "
                        + "outcome=no_import_needed detail=the local wallet is the system of record and still "
                        + "holds the float; nothing was restored because nothing was lost",
                unit, mintUrl, local.size(), localSats, relayFailure.getMessage());
        // Report the float already held; source says LOCAL_WALLET_INTACT, not RELAY_REPLICA.
        return new RestoreOutcome(0, 0, 0, 0, localSats, Source.LOCAL_WALLET_INTACT);
    }
}
