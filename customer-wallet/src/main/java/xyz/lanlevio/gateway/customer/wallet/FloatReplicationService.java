package xyz.lanlevio.gateway.customer.wallet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.H2WalletService;
import xyz.lanlevio.wallet.core.domain.WalletAggregate;
import xyz.lanlevio.wallet.core.proof.ProofRecord;
import xyz.lanlevio.wallet.nip60.Nip60FloatReplicator;

/**
 * Replicates the gateway's own float — its unspent proofs — to the relays, so the float survives
 * the loss of the local wallet database.
 *
 * <p>The proofs are read from the local wallet database, which is the system of record; the replica
 * is a copy of it.
 *
 * <p>Replication must never fail a flow that has already moved value, so every failure is caught
 * here and simply leaves the replica unchanged; the next run republishes the whole float.
 *
 * <p>One wallet, scoped to {@code (unit, mintUrl)}.
 */
public class FloatReplicationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FloatReplicationService.class);

    private final H2WalletService walletService;
    private final Nip60FloatReplicator replicator;
    private final String walletDTag;
    private final String privateKeyHex;
    private final String publicKeyHex;
    private final List<String> relayUrls;
    private final boolean enabled;
    private final FloatReplicationMetrics metrics;

    public FloatReplicationService(H2WalletService walletService,
                                   Nip60FloatReplicator replicator,
                                   String walletDTag,
                                   String privateKeyHex,
                                   String publicKeyHex,
                                   List<String> relayUrls,
                                   boolean enabled) {
        this(walletService, replicator, walletDTag, privateKeyHex, publicKeyHex, relayUrls, enabled, null);
    }

    /**
     * @param metrics nullable; when null, replication still runs but is not counted
     */
    public FloatReplicationService(H2WalletService walletService,
                                   Nip60FloatReplicator replicator,
                                   String walletDTag,
                                   String privateKeyHex,
                                   String publicKeyHex,
                                   List<String> relayUrls,
                                   boolean enabled,
                                   FloatReplicationMetrics metrics) {
        this.walletService = walletService;
        this.replicator = replicator;
        this.walletDTag = walletDTag;
        this.privateKeyHex = privateKeyHex;
        this.publicKeyHex = publicKeyHex;
        // Copied, so later changes to the caller's list have no effect. A null list becomes empty,
        // and List.copyOf rejects null elements.
        this.relayUrls = relayUrls == null ? List.of() : List.copyOf(relayUrls);
        this.enabled = enabled;
        this.metrics = metrics;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Publish the current unspent float to the relays.
     *
     * @return the replicator's accounting, or null when disabled, when there was nothing to publish,
     *         or when replication failed. {@link Nip60FloatReplicator.ReplicationResult#complete()}
     *         tells whether the whole float was replicated.
     */
    public Nip60FloatReplicator.ReplicationResult replicateNow(String unit, String mintUrl) {
        // A disabled service returns before anything is read or counted.
        if (!enabled) {
            return null;
        }
        try {
            List<ProofRecord> proofs = walletService.listUnspentProofs(unit, mintUrl);
            // An empty float records no metrics, so it does not appear in runs_total.
            if (proofs.isEmpty()) {
                // Not a success — there is nothing to replicate.
                LOGGER.debug("float_replication skipped reason=no_unspent_proofs unit={} mint={}", unit, mintUrl);
                return null;
            }

            List<Nip60FloatReplicator.LocalProof> local = new ArrayList<>(proofs.size());
            for (ProofRecord proof : proofs) {
                byte[] secret = proof.secret();
                // Skipped proofs are absent from local. If every proof lacks a secret, the
                // replicator is still called with an empty list.
                if (secret == null || secret.length == 0) {
                    // Without a secret the proof cannot be replicated.
                    LOGGER.warn("float_replication proof_skipped reason=no_secret amount={}", proof.amount());
                    continue;
                }
                local.add(new Nip60FloatReplicator.LocalProof(
                        proof.amount(),
                        new String(secret, StandardCharsets.UTF_8),
                        proof.cHex(),
                        proof.keysetId(),
                        WalletAggregate.isVoucherProof(proof)));
            }

            Nip60FloatReplicator.ReplicationResult result = replicator.replicate(
                    local, walletDTag, mintUrl, privateKeyHex, publicKeyHex, relayUrls);
            if (metrics != null) {
                metrics.recordReplication(result.proofsPublished(), result.satsPublished(),
                        result.eventsPublished(), result.eventsFailed(), result.proofsOversized(),
                        result.vouchersIncluded(), result.complete());
            }
            if (!result.complete()) {
                // The float is still in the local database, but the relay copy is now PARTIAL and the
                // operator needs to see it.
                LOGGER.warn("float_replication incomplete published={} of {} events_failed={} detail=the "
                                + "relay replica is partial; local state is unaffected",
                        result.proofsPublished(), local.size(), result.eventsFailed());
            }
            return result;
        } catch (RuntimeException e) {
            // Deliberately non-propagating: a failed replication must not fail the caller's flow.
            if (metrics != null) {
                // Counted as a failed run even when the exception came from reading the local
                // database rather than from publishing.
                metrics.recordReplicationFailed();
            }
            LOGGER.warn("float_replication failed unit={} mint={} reason={} outcome=local_state_unaffected",
                    unit, mintUrl, e.getMessage());
            return null;
        }
    }
}
