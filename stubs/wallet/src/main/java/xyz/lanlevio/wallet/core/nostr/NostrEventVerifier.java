// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr;

import java.util.HexFormat;

import nostr.crypto.schnorr.Schnorr;
import nostr.event.impl.GenericEvent;

/** Checks a NIP-01 event: its id against its fields, and its BIP-340 signature against its id. */
public class NostrEventVerifier {

    public VerificationResult verify(NostrEvent event, String sigHex) {
        if (event == null) {
            return VerificationResult.invalid("MISSING_EVENT", "Event is required");
        }
        if (event.pubkey() == null || !event.pubkey().matches("[0-9a-f]{64}")) {
            return VerificationResult.invalid("INVALID_PUBKEY", "pubkey must be 64 lowercase hex characters");
        }
        if (sigHex == null || !sigHex.matches("[0-9a-f]{128}")) {
            return VerificationResult.invalid("INVALID_SIGNATURE", "sig must be 128 lowercase hex characters");
        }
        String expectedId = GenericEvent.computeId(event.pubkey(),
                event.createdAt() == null ? 0L : event.createdAt().getEpochSecond(),
                event.kind(), event.tags(), event.content());
        if (!expectedId.equals(event.id())) {
            return VerificationResult.invalid("ID_MISMATCH", "event id does not match its content");
        }
        try {
            HexFormat hex = HexFormat.of();
            if (!Schnorr.verify(hex.parseHex(expectedId), hex.parseHex(event.pubkey()), hex.parseHex(sigHex))) {
                return VerificationResult.invalid("BAD_SIGNATURE", "signature does not verify");
            }
        } catch (Exception e) {
            return VerificationResult.invalid("BAD_SIGNATURE", e.getMessage());
        }
        return VerificationResult.valid();
    }

    public static final class VerificationResult {

        private static final VerificationResult VALID = new VerificationResult(true, null, null);

        private final boolean valid;
        private final String code;
        private final String message;

        private VerificationResult(boolean valid, String code, String message) {
            this.valid = valid;
            this.code = code;
            this.message = message;
        }

        public static VerificationResult valid() {
            return VALID;
        }

        public static VerificationResult invalid(String code, String message) {
            return new VerificationResult(false, code, message);
        }

        public boolean isValid() {
            return valid;
        }

        /** {@code CODE: message}, or null for a valid event. */
        public String getFailureReason() {
            return valid ? null : code + ": " + message;
        }
    }
}
