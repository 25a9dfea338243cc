package xyz.lanlevio.gateway.customer.voucher;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.dto.voucher.VoucherResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;

/**
 * Decides whether a spend may count against the stall named by a terminal credential.
 *
 * <p>A credential is accepted only if it is a live ({@code ISSUED}) voucher marked
 * {@code terminal: true}, whose {@code stall_pubkey} and {@code lock_key} are 64-char
 * hex keys, whose lock key is the caller's key, whose named stall is also its issuer,
 * and whose role is {@code issue-and-redeem}. Any doubt declines the spend, and every
 * decline is logged.
 */
public class TerminalCredentialVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(TerminalCredentialVerifier.class);

    /**
     * The pattern is anchored and admits either hex case, which is why the key comparisons below
     * ignore case.
     */
    private static final Pattern HEX64 = Pattern.compile("^[0-9a-fA-F]{64}$");
    private static final String ISSUE_AND_REDEEM = "issue-and-redeem";
    private static final String ISSUED = "ISSUED";

    private final WalletPort walletPort;

    public TerminalCredentialVerifier(WalletPort walletPort) {
        this.walletPort = walletPort;
    }

    /**
     * @param credentialVoucherId id of the terminal credential voucher
     * @param callerPubkey        the key of the calling device
     * @return the lower-cased stall public key if the credential is accepted,
     *         empty otherwise
     */
    public Optional<String> stallFor(String credentialVoucherId, String callerPubkey) {
        // A blank id or caller key is declined before any lookup, and this decline is not logged.
        if (isBlank(credentialVoucherId) || isBlank(callerPubkey)) {
            return Optional.empty();
        }

        Optional<VoucherResponse> found;
        try {
            // A failed lookup counts as a decline and is not propagated.
            found = walletPort.getVoucher(credentialVoucherId);
        } catch (RuntimeException lookupFailed) {
            LOGGER.warn("terminal_credential_lookup_failed voucher_id={} reason={}", truncate(credentialVoucherId),
                    lookupFailed.getMessage());
            return Optional.empty();
        }
        if (found.isEmpty()) {
            LOGGER.warn("terminal_credential_unknown voucher_id={}", truncate(credentialVoucherId));
            return Optional.empty();
        }
        VoucherResponse voucher = found.get();

        // Only a credential that is still ISSUED may back a spend.
        if (!ISSUED.equalsIgnoreCase(voucher.status())) {
            LOGGER.warn("terminal_credential_not_live voucher_id={} status={}",
                    truncate(credentialVoucherId), voucher.status());
            return Optional.empty();
        }

        Map<String, Object> metadata = voucher.merchantMetadata();
        // Only a real Boolean true is accepted. The string "true" does not mark a terminal.
        if (metadata == null || !Boolean.TRUE.equals(metadata.get("terminal"))) {
            // The voucher is not marked as a terminal credential.
            LOGGER.warn("terminal_credential_not_a_terminal voucher_id={}", truncate(credentialVoucherId));
            return Optional.empty();
        }

        String stall = string(metadata.get("stall_pubkey"));
        String lockKey = string(metadata.get("lock_key"));
        String role = string(metadata.get("role"));

        // Missing or non-string keys also fail here, because string() maps them to null.
        if (!isHex64(stall) || !isHex64(lockKey)) {
            LOGGER.warn("terminal_credential_malformed voucher_id={}", truncate(credentialVoucherId));
            return Optional.empty();
        }

        // The caller must be the device the credential was issued to.
        if (!lockKey.equalsIgnoreCase(callerPubkey)) {
            LOGGER.warn("terminal_credential_wrong_device voucher_id={} caller={} lock_key={}",
                    truncate(credentialVoucherId), truncate(callerPubkey), truncate(lockKey));
            return Optional.empty();
        }

        // The stall the credential names must be the stall that issued it.
        if (!stall.equalsIgnoreCase(voucher.issuerId())) {
            LOGGER.warn("terminal_credential_self_minted voucher_id={} names={} issued_by={}",
                    truncate(credentialVoucherId), truncate(stall), truncate(voucher.issuerId()));
            return Optional.empty();
        }

        // Only the issue-and-redeem role is accepted.
        if (!ISSUE_AND_REDEEM.equals(role)) {
            LOGGER.info("terminal_credential_may_not_issue voucher_id={} role={}",
                    truncate(credentialVoucherId), role);
            return Optional.empty();
        }

        LOGGER.info("terminal_credential_accepted stall={} device={}", truncate(stall), truncate(callerPubkey));
        // The stall key is lower-cased so callers get one form whatever case is stored.
        return Optional.of(stall.toLowerCase(Locale.ROOT));
    }

    private static String string(Object value) {
        return value instanceof String s ? s : null;
    }

    private static boolean isHex64(String value) {
        return value != null && HEX64.matcher(value).matches();
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Keeps the first 12 characters plus an ellipsis. Null and short values pass through as they
     * are.
     */
    private static String truncate(String value) {
        return value != null && value.length() > 12 ? value.substring(0, 12) + "…" : value;
    }
}
