// Stand-in for the wallet library (xyz.lanlevio.wallet.nip60): see the README's stubs section.
package xyz.lanlevio.wallet.nip60;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.nostr.NostrEvent;

/**
 * Publishes the whole unspent float as NIP-60 token events: at most {@code batchSize} proofs and
 * {@code maxEventBytes} of event JSON per event; a batch that is too large is halved, and a single proof that
 * is still too large is counted as oversized and left out.
 */
public class Nip60FloatReplicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(Nip60FloatReplicator.class);

    private final Nip60ProofPublisher publisher;
    private final int batchSize;
    private final int maxEventBytes;

    public Nip60FloatReplicator(Nip60ProofPublisher publisher, int batchSize, int maxEventBytes) {
        this.publisher = publisher;
        this.batchSize = Math.max(1, batchSize);
        this.maxEventBytes = maxEventBytes;
    }

    public ReplicationResult replicate(List<LocalProof> proofs, String walletDTag, String mintUrl,
                                       String privateKeyHex, String publicKeyHex, List<String> relayUrls) {
        Tally tally = new Tally();
        for (int from = 0; from < proofs.size(); from += batchSize) {
            publishBatch(proofs.subList(from, Math.min(proofs.size(), from + batchSize)), walletDTag, mintUrl,
                    privateKeyHex, publicKeyHex, relayUrls, tally);
        }
        return new ReplicationResult(tally.proofs, tally.sats, tally.events, tally.eventsFailed == 0 && tally.oversized == 0,
                tally.eventsFailed, tally.oversized, tally.vouchers);
    }

    private void publishBatch(List<LocalProof> batch, String walletDTag, String mintUrl, String privateKeyHex,
                              String publicKeyHex, List<String> relayUrls, Tally tally) {
        List<Map<String, Object>> content = new ArrayList<>();
        for (LocalProof proof : batch) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", proof.keysetId());
            p.put("amount", proof.amount());
            p.put("secret", proof.secret());
            p.put("C", proof.cHex());
            content.add(p);
        }
        NostrEvent event = null;
        try {
            event = publisher.buildTokenEvent(mintUrl, content, walletDTag, privateKeyHex, publicKeyHex);
        } catch (IllegalArgumentException tooLargeToEncrypt) {
            LOGGER.debug("nip60_batch_not_encryptable proofs={} error={}", batch.size(), tooLargeToEncrypt.getMessage());
        }
        if (event == null || event.toJson().getBytes(StandardCharsets.UTF_8).length > maxEventBytes) {
            if (batch.size() == 1) {
                tally.oversized++;
                return;
            }
            int half = batch.size() / 2;
            publishBatch(batch.subList(0, half), walletDTag, mintUrl, privateKeyHex, publicKeyHex, relayUrls, tally);
            publishBatch(batch.subList(half, batch.size()), walletDTag, mintUrl, privateKeyHex, publicKeyHex, relayUrls, tally);
            return;
        }
        List<String> acked;
        try {
            acked = publisher.publish(event, relayUrls);
        } catch (RuntimeException e) {
            LOGGER.warn("nip60_publish_failed event_id={} error={}", event.id(), e.getMessage());
            acked = List.of();
        }
        if (acked.isEmpty()) {
            tally.eventsFailed++;
            return;
        }
        tally.events++;
        tally.proofs += batch.size();
        for (LocalProof proof : batch) {
            tally.sats += proof.amount();
            tally.vouchers += proof.voucher() ? 1 : 0;
        }
    }

    /** One unspent proof of the local wallet. */
    public record LocalProof(long amount, String secret, String cHex, String keysetId, boolean voucher) {
    }

    public record ReplicationResult(int proofsPublished, long satsPublished, int eventsPublished, boolean complete,
                                    int eventsFailed, int proofsOversized, int vouchersIncluded) {
    }

    private static final class Tally {
        int proofs;
        long sats;
        int events;
        int eventsFailed;
        int oversized;
        int vouchers;
    }
}
