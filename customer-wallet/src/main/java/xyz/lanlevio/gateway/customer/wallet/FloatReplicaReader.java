package xyz.lanlevio.gateway.customer.wallet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;
import xyz.lanlevio.wallet.core.nostr.filter.NostrFilterBuilder;
import xyz.lanlevio.wallet.core.nostr.filter.NostrServerSideFilter;
import xyz.lanlevio.wallet.nip60.Nip60EncryptionService;
import xyz.lanlevio.wallet.nip60.model.Nip60Proof;
import xyz.lanlevio.wallet.storage.nostrdb.CachingNostrGatewayDecorator;

/**
 * Reads the gateway's NIP-60 float replica back from a Nostr relay and decrypts it to the gateway's
 * own key, producing the {@link Nip60Proof} input that {@link xyz.lanlevio.wallet.nip60.Nip60FloatRestorer}
 * reconciles against the mint.
 *
 * <p>This is the <b>read</b> half of the float-durability pair: {@link xyz.lanlevio.wallet.nip60.Nip60FloatReplicator}
 * publishes the proofs (kind-7375, encrypted to self); this class fetches them back and decrypts them.
 * {@link #fetchReplica} returns every replica event of the wallet.
 *
 * <p>Events are fetched with {@code author = wallet pubkey} filtered to kind 7375: only the wallet's
 * own replica, never another author's event carrying the same {@code d} tag.
 *
 * @see xyz.lanlevio.wallet.nip60.Nip60FloatReplicator
 * @see xyz.lanlevio.wallet.nip60.Nip60FloatRestorer
 */
public class FloatReplicaReader {

    /**
     * Every count in the summary log line below is per call; nothing is kept between reads.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FloatReplicaReader.class);
    /** NIP-60 kind-7375 unspent-proof event. */
    private static final int KIND_PROOF = 7375;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final CachingNostrGatewayDecorator cachingGateway;
    private final Nip60EncryptionService encryptionService;
    private final String privateKeyHex;
    private final String publicKeyHex;
    private final String walletDTag;

    /**
     * @param walletDTag the wallet's d-tag; replica events carrying a different d-tag are skipped and
     * counted as {@code foreign_d_tag} for visibility.
     */
    public FloatReplicaReader(CachingNostrGatewayDecorator cachingGateway,
                              Nip60EncryptionService encryptionService,
                              String privateKeyHex,
                              String publicKeyHex,
                              String walletDTag) {
        this.cachingGateway = cachingGateway;
        this.encryptionService = encryptionService;
        this.privateKeyHex = privateKeyHex;
        this.publicKeyHex = publicKeyHex;
        this.walletDTag = walletDTag;
    }

    /**
     * @param proofs        the decrypted proofs drawn from every replica event found
     * @param relayAnswered whether the direct relay query returned without throwing; when {@code false}
     *                      the proofs came from the local nostrdb cache alone
     */
    public record ReplicaRead(List<Nip60Proof> proofs, boolean relayAnswered) {}

    /**
     * Fetch and decrypt every float replica event for this wallet.
     *
     * <p><b>Relay-preferred, then the local cache.</b> The relays are queried first, directly, and the
     * cache only supplies events the relays did not return.
     *
     * @param limit   maximum replica events to fetch
     * @param timeout relay query timeout
     * @return the decrypted proofs plus whether any relay answered
     */
    public ReplicaRead fetchReplica(int limit, Duration timeout) {
        // The relay filter matches only kind and author. The d-tag check happens client-side in
        // the loop below, and the limit caps what each query returns.
        NostrServerSideFilter filter = NostrFilterBuilder.newBuilder()
                .kinds(new int[]{KIND_PROOF})
                .authors(new String[]{publicKeyHex})
                .limit(limit)
                .build();

        long startedAt = System.currentTimeMillis();
        List<NostrEvent> events = new ArrayList<>();
        // Deduplicates by event id across both sources. The relay is read first, so a relay copy
        // always wins over a cached copy of the same id.
        Set<String> seenIds = new HashSet<>();
        boolean relayAnswered = false;

        // Direct relays first.
        try {
            // Queried through the delegate rather than the caching layer, so that relayAnswered
            // reflects a real relay response.
            List<NostrEvent> fromRelay = cachingGateway.getDelegate().queryEvents(filter, timeout);
            // Set only after the query returns, so an empty relay answer still counts as answered.
            relayAnswered = true;
            for (NostrEvent e : fromRelay) {
                // Events without an id are dropped because they cannot be deduplicated.
                if (e != null && e.id() != null && seenIds.add(e.id())) {
                    events.add(e);
                }
            }
            LOGGER.info("float_replica_read relay_answered events={}", fromRelay.size());
        } catch (RuntimeException e) {
            LOGGER.warn("float_replica_read relay_unreachable reason={} detail=falling back to the "
                    + "local cache, which may be incomplete", e.getMessage());
        }

        // Local nostrdb cache: supplies only what the relays did not answer, so it can fill a gap
        // but can never override a relay.
        try {
            // Events the relay already returned are rejected by seenIds, so cacheExtra counts only
            // events the relay lacked.
            List<NostrEvent> cached = cachingGateway.queryEventsWithCache(filter, timeout);
            int cacheExtra = 0;
            for (NostrEvent e : cached) {
                if (e != null && e.id() != null && seenIds.add(e.id())) {
                    events.add(e);
                    cacheExtra++;
                }
            }
            if (cacheExtra > 0) {
                LOGGER.info("float_replica_read cache_supplied_extra events={}", cacheExtra);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("float_replica_read cache_unreadable reason={}", e.getMessage());
        }

        List<Nip60Proof> proofs = new ArrayList<>();
        int undecryptable = 0;
        int unparseable = 0;
        int foreignDTag = 0;
        for (NostrEvent event : events) {
            // Blank events are skipped without being counted in any of the failure counters.
            if (event == null || event.content() == null || event.content().isBlank()) {
                continue;
            }
            String eventDTag = dTagOf(event);
            // The check rejects only a d-tag that is present and differs. Events with no a tag,
            // and every event when walletDTag is null, are accepted.
            if (walletDTag != null && eventDTag != null && !walletDTag.equals(eventDTag)) {
                foreignDTag++;
                continue;
            }
            String plaintext;
            try {
                // A decryption failure is counted, not thrown, so one bad event does not abort the
                // whole read.
                plaintext = encryptionService.decryptFromSelf(privateKeyHex, publicKeyHex, event.content());
            } catch (RuntimeException e) {
                undecryptable++;
                continue;
            }
            try {
                // A null result, meaning no proofs or none with a secret, is neither counted as
                // unparseable nor added.
                Nip60Proof parsed = parse(plaintext, event);
                if (parsed != null) {
                    proofs.add(parsed);
                }
            } catch (RuntimeException e) {
                unparseable++;
            }
        }

        LOGGER.info("float_replica_read events={} decrypted={} undecryptable={} unparseable={} "
                + "foreign_d_tag={} relay_answered={} elapsed_ms={}",
                events.size(), proofs.size(), undecryptable, unparseable, foreignDTag,
                relayAnswered, System.currentTimeMillis() - startedAt);
        return new ReplicaRead(proofs, relayAnswered);
    }

    /** Extract the wallet d-tag from a replica event's {@code a} tag, or null if absent. */
    static String dTagOf(NostrEvent event) {
        if (event == null || event.tags() == null) {
            return null;
        }
        for (List<String> tag : event.tags()) {
            if (tag == null || tag.size() < 2 || !"a".equals(tag.get(0))) {
                continue;
            }
            // value: "<kind>:<pubkey>:<d-tag>"
            String[] parts = tag.get(1).split(":", 3);
            // The first well-formed a tag wins; malformed a tags are skipped.
            if (parts.length == 3) {
                return parts[2];
            }
        }
        return null;
    }

    /**
     * Parse a decrypted kind-7375 replica payload:
     * {@code {"mint":"<url>","proofs":[{id, amount, secret, C}, ...]}}.
     * Proofs without a secret are skipped.
     */
    static Nip60Proof parse(String plaintext, NostrEvent event) {
        JsonNode root;
        try {
            // Rewrapped as IllegalArgumentException so the caller's RuntimeException catch counts
            // it as unparseable.
            root = MAPPER.readTree(plaintext);
        } catch (Exception e) {
            throw new IllegalArgumentException("not JSON", e);
        }
        // path() yields a missing node rather than null, so an absent or non-array "proofs"
        // returns null here.
        JsonNode proofsNode = root.path("proofs");
        if (!proofsNode.isArray() || proofsNode.isEmpty()) {
            return null;
        }

        List<Nip60Proof.ProofData> data = new ArrayList<>(proofsNode.size());
        for (JsonNode p : proofsNode) {
            String secret = p.path("secret").asText(null);
            if (secret == null || secret.isBlank()) {
                continue;
            }
            data.add(new Nip60Proof.ProofData(
                    p.path("amount").asLong(),
                    secret,
                    p.path("C").asText(p.path("c").asText(null)),
                    p.path("id").asText(null)));
        }
        if (data.isEmpty()) {
            return null;
        }

        return Nip60Proof.builder()
                .eventId(event.id())
                .walletDTag(dTagOf(event))
                .mintUrl(root.path("mint").asText(root.path("mintUrl").asText(null)))
                .proofs(data)
                .createdAt(event.createdAt() == null ? 0L : event.createdAt().getEpochSecond())
                .build();
    }
}
