package xyz.lanlevio.gateway.api.port;

/**
 * Port for persisting voucher token hashes to the server for future verification.
 */
public interface VoucherTokenHashPort {
    /**
     * Stores a token hash, not the token, against the voucher ID and the owner's pubkey.
     */
    void store(String voucherId, String tokenHash, String nostrPubkey);
}
