package xyz.lanlevio.gateway.customer.voucher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

import nostr.crypto.schnorr.Schnorr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.cashu.common.nut11.P2PKVoucherSecret;

/**
 * Verifies that whoever requested a reissue also holds the key the
 * predecessor voucher is locked to.
 *
 * <p>The proof is a Schnorr signature by the predecessor's lock key over
 * SHA-256 of {@link #TAG} followed by the length-prefixed predecessor and
 * proposed secrets. Only single-key P2PK predecessors are accepted: any
 * additional pubkeys or refund keys make the authorisation fail.
 */
final class LockAuthorization {

    private static final Logger LOGGER = LoggerFactory.getLogger(LockAuthorization.class);

    /**
     * Domain tag prefixed to the signed message.
     */
    static final String TAG = "imani/voucher-reissue/v1";

    private static final int SIGNATURE_BYTES = 64;
    /**
     * 33 bytes: a compressed secp256k1 key, one prefix byte followed by the 32-byte x coordinate.
     */
    private static final int COMPRESSED_KEY_BYTES = 0x21;

    private LockAuthorization() {
    }

    /**
     * Verifies the authorisation: a 64-byte signature in
     * {@code request.lockAuthorization()} by the predecessor's compressed
     * 33-byte lock key. Any parse or verification error counts as unauthorised.
     */
    static boolean isAuthorisedBy(P2PKVoucherSecret predecessor, VoucherReissueService.Request request) {
        // Checked before parsing, so a multi-key predecessor is refused even with a valid
        // signature.
        if (hasOtherSpendingKeys(predecessor)) {
            LOGGER.info("voucher_reissue_lock_authorization_refused reason=multi_key_predecessor");
            return false;
        }
        try {
            // Non-hex or odd-length input throws and is caught as unauthorised.
            byte[] signature = HexFormat.of().parseHex(request.lockAuthorization());
            byte[] lockKey = predecessor.getData();
            if (signature.length != SIGNATURE_BYTES || lockKey.length != COMPRESSED_KEY_BYTES) {
                return false;
            }
            // Drops the prefix byte, because the Schnorr check takes the 32-byte x-only key.
            byte[] xOnly = Arrays.copyOfRange(lockKey, 1, COMPRESSED_KEY_BYTES);
            byte[] message = messageFor(request.predecessorSecret(), request.proposedSecret());
            return Schnorr.verify(message, xOnly, signature);
        } catch (Exception unverifiable) {
            return false;
        }
    }

    /**
     * True if the predecessor names spending keys beyond its lock key, either
     * additional pubkeys or refund keys.
     */
    private static boolean hasOtherSpendingKeys(P2PKVoucherSecret predecessor) {
        return !predecessor.getPubKeys().isEmpty() || !predecessor.getRefund().isEmpty();
    }

    private static byte[] messageFor(String predecessorSecret, String proposedSecret)
            throws NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The tag has a fixed value and so carries no length prefix. Changing it changes every
        // message, so signatures made over the old tag stop verifying.
        sha.update(TAG.getBytes(StandardCharsets.UTF_8));
        updateLengthPrefixed(sha, predecessorSecret);
        updateLengthPrefixed(sha, proposedSecret);
        return sha.digest();
    }

    private static void updateLengthPrefixed(MessageDigest sha, String field) {
        byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
        // A 4-byte big-endian length before each field keeps field boundaries unambiguous, so "ab"
        // then "c" hashes differently from "a" then "bc". A 3-byte secret is preceded by 00 00 00
        // 03.
        sha.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        sha.update(bytes);
    }
}
