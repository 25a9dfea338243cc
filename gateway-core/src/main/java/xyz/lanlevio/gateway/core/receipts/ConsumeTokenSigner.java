package xyz.lanlevio.gateway.core.receipts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * HMAC-SHA256 consume-token signer for the payment-receipts subsystem.
 * Keyed by the {@code gateway.payment-receipts.consume-secret} property; the
 * property default is an empty string so a missing value reaches the
 * constructor, which enforces a non-blank secret. The configured string is
 * used as UTF-8 bytes for the HMAC key (it is not base64-decoded).
 *
 * <p>Input to the HMAC: {@code receipt_id || "\0" || sender_pubkey_hex || "\0" || nonce}.
 * The separator prevents boundary-collision attacks (e.g. {@code "ab" + "cde"}
 * vs {@code "abc" + "de"}).
 */
@Component
public class ConsumeTokenSigner {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumeTokenSigner.class);
    private static final String HMAC_ALG = "HmacSHA256";
    /**
     * A single zero byte is written between fields, so field boundaries are part of the MAC input.
     */
    private static final byte[] SEP = {0};

    private final byte[] secret;

    @Autowired
    public ConsumeTokenSigner(
            @Value("${gateway.payment-receipts.consume-secret:}") String secret) {
        // The property default is the empty string, so an unset secret fails startup here instead
        // of producing an empty key.
        if (secret == null || secret.isBlank()) {
            throw new IllegalStateException(
                    "Spec 014: gateway.payment-receipts.consume-secret (env: RECEIPT_CONSUME_SECRET) must "
                            + "be set to a base64-encoded 32+ byte secret. See docs/operations/payment-receipts-runbook.md.");
        }
        // The key is the UTF-8 bytes of the configured string. Changing how it is derived changes
        // every token, and tokens already issued would stop verifying.
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
        // Only the key length is logged, never the bytes.
        LOGGER.info("ConsumeTokenSigner initialised — secret length {}b (raw bytes; HMAC-SHA256)",
                this.secret.length);
    }

    /** Package-private constructor taking the raw key bytes. */
    ConsumeTokenSigner(byte[] secretBytes) {
        if (secretBytes == null || secretBytes.length == 0) {
            throw new IllegalArgumentException("secretBytes required");
        }
        // The array is cloned so later changes to the caller's array cannot alter the key.
        this.secret = secretBytes.clone();
    }

    /** Returns URL-safe, unpadded base64 of {@code HMAC-SHA256(secret, input)}. */
    public String sign(String receiptId, String senderPubkeyHex, String nonce) {
        byte[] mac = compute(receiptId, senderPubkeyHex, nonce);
        // A 32-byte MAC encodes to 43 unpadded base64url characters (256 bits / 6 ≈ 42.7, rounded
        // up).
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac);
    }

    /**
     * Constant-time verification. Returns {@code false} for a blank token,
     * any base64 decode error, or any non-matching HMAC.
     */
    public boolean verify(String token, String receiptId, String senderPubkeyHex, String nonce) {
        if (token == null || token.isBlank()) {
            return false;
        }
        // This runs before the token is decoded. A null receipt id, pubkey or nonce throws
        // IllegalArgumentException rather than returning false.
        byte[] expected = compute(receiptId, senderPubkeyHex, nonce);
        byte[] supplied;
        try {
            // The URL-safe decoder rejects the standard alphabet's '+' and '/', and such tokens
            // verify as false.
            supplied = Base64.getUrlDecoder().decode(token);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // isEqual runs in constant time for equal lengths and returns false when the lengths
        // differ.
        return MessageDigest.isEqual(expected, supplied);
    }

    private byte[] compute(String receiptId, String senderPubkeyHex, String nonce) {
        if (receiptId == null || senderPubkeyHex == null || nonce == null) {
            throw new IllegalArgumentException("receiptId / senderPubkeyHex / nonce must be non-null");
        }
        try {
            // A new Mac is built per call because Mac instances are not thread-safe. This keeps
            // the shared bean usable across request threads.
            Mac mac = Mac.getInstance(HMAC_ALG);
            mac.init(new SecretKeySpec(secret, HMAC_ALG));
            mac.update(receiptId.getBytes(StandardCharsets.UTF_8));
            mac.update(SEP);
            mac.update(senderPubkeyHex.getBytes(StandardCharsets.UTF_8));
            mac.update(SEP);
            mac.update(nonce.getBytes(StandardCharsets.UTF_8));
            return mac.doFinal();
        } catch (Exception e) {
            // Any failure here, including an invalid key, surfaces as this unchecked exception.
            throw new IllegalStateException("HMAC-SHA256 unavailable", e);
        }
    }
}
