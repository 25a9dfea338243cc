// Stand-in for the wallet library (xyz.lanlevio.wallet.core.exception): see the README's stubs section.
package xyz.lanlevio.wallet.core.exception;

/** A voucher backup that could not be read or decrypted. */
public class VoucherBackupException extends WalletOperationException {

    public VoucherBackupException(String message, Throwable cause) {
        super(message, cause);
    }

    public static VoucherBackupException forDeserializationFailure(Throwable cause) {
        return new VoucherBackupException("Voucher backup could not be deserialized: " + cause.getMessage(), cause);
    }

    public static VoucherBackupException forDecryptionFailure(Throwable cause) {
        return new VoucherBackupException("Voucher backup could not be decrypted: " + cause.getMessage(), cause);
    }
}
