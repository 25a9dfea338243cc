// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import java.util.List;

import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/** Serialises, encrypts, publishes and lists voucher backups. */
public interface VoucherBackupService {

    String serializeVouchers(List<StoredVoucher> vouchers);

    List<StoredVoucher> deserializeVouchers(String json) throws WalletOperationException;

    String encryptBackup(String voucherJson, String senderPrivateKeyHex, String recipientPublicKeyHex)
            throws WalletOperationException;

    String decryptBackup(String encryptedPayload, String selfPrivateKeyHex, String otherPublicKeyHex)
            throws WalletOperationException;

    /** @return the id of the published backup */
    String publishBackup(String encryptedPayload, String ownerPublicKeyHex) throws WalletOperationException;

    /** Encrypted backups of the owner, newest first. */
    List<String> queryBackups(String ownerPublicKeyHex, int limit) throws WalletOperationException;
}
