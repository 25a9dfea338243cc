// Stand-in for the wallet library (xyz.lanlevio.wallet.core.trace): see the README's stubs section.
package xyz.lanlevio.wallet.core.trace;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.ledger.trace.publisher.OperationIdRegistry;
import xyz.lanlevio.cashu.ledger.trace.publisher.TraceabilityPublisher;

/**
 * Emits one trace record per wallet mint or melt to the ledger trace publisher. The initiator
 * pubkey is pseudonymised as HMAC-SHA256(redaction key, pubkey). The no-arg producer is disabled.
 */
public class WalletTraceProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(WalletTraceProducer.class);

    private final TraceabilityPublisher publisher;
    private final OperationIdRegistry operationIds;
    private final String mintUrl;
    private final String producerPubkeyHex;
    private final byte[] redactionKey;
    private final String redactionKeyId;

    public WalletTraceProducer() {
        this(null, null, null, null, null, null);
    }

    public WalletTraceProducer(TraceabilityPublisher publisher, OperationIdRegistry operationIds, String mintUrl,
                               String producerPubkeyHex, String redactionKeyHex, String redactionKeyId) {
        this.publisher = publisher;
        this.operationIds = operationIds;
        this.mintUrl = mintUrl;
        this.producerPubkeyHex = producerPubkeyHex;
        this.redactionKey = redactionKeyHex == null ? null : HexFormat.of().parseHex(redactionKeyHex);
        this.redactionKeyId = redactionKeyId;
    }

    public boolean isEnabled() {
        return publisher != null;
    }

    /** Records a finished operation ({@code mint} or {@code melt}); failures are logged, never thrown. */
    public void record(String operation, String quoteId, String unit, long amount, String initiatorPubkeyHex) {
        if (!isEnabled()) {
            return;
        }
        try {
            String operationId = operation + ":" + quoteId;
            if (operationIds != null && !operationIds.register(operationId)) {
                return;
            }
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("operation", operation);
            record.put("mintUrl", mintUrl);
            record.put("quoteId", quoteId);
            record.put("unit", unit);
            record.put("amount", amount);
            record.put("producerPubkey", producerPubkeyHex);
            record.put("initiatorPubkey", pseudonym(initiatorPubkeyHex != null ? initiatorPubkeyHex : producerPubkeyHex));
            record.put("redactionKeyId", redactionKeyId);
            record.put("at", Instant.now().toString());
            publisher.publish(operationId, record);
        } catch (RuntimeException e) {
            LOGGER.warn("wallet_trace publish_failed operation={} error={}", operation, e.toString());
        }
    }

    private String pseudonym(String pubkeyHex) {
        if (pubkeyHex == null || redactionKey == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(redactionKey, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(pubkeyHex.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
