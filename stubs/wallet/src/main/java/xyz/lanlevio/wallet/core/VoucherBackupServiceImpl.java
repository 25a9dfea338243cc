// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

import java.time.Instant;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import xyz.lanlevio.wallet.core.exception.VoucherBackupException;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto44;
import xyz.lanlevio.wallet.core.nostr.dm.DmMessage;
import xyz.lanlevio.wallet.core.nostr.dm.DmSendRequest;
import xyz.lanlevio.wallet.core.nostr.dm.DmService;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Nostr voucher backups: the voucher JSON NIP-44 encrypted to self and sent as a direct message
 * to the owner, marked with a {@code voucher-backup:v1:} prefix so that it can be found again.
 */
public class VoucherBackupServiceImpl implements VoucherBackupService {

    static final String PREFIX = "voucher-backup:v1:";
    private static final TypeReference<List<StoredVoucher>> VOUCHERS = new TypeReference<>() {
    };
    /** How many recent messages a backup query looks through. */
    private static final int SCAN = 200;

    private final DmService dmService;
    private final DmCrypto44 crypto;

    public VoucherBackupServiceImpl(DmService dmService, DmCrypto44 crypto) {
        this.dmService = dmService;
        this.crypto = crypto;
    }

    @Override
    public String serializeVouchers(List<StoredVoucher> vouchers) {
        try {
            return H2WalletStorageAdapter.JSON.writeValueAsString(vouchers);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Failed to serialize vouchers: " + e.getMessage(), e);
        }
    }

    @Override
    public List<StoredVoucher> deserializeVouchers(String json) throws WalletOperationException {
        try {
            return H2WalletStorageAdapter.JSON.readValue(json, VOUCHERS);
        } catch (JsonProcessingException e) {
            throw VoucherBackupException.forDeserializationFailure(e);
        }
    }

    @Override
    public String encryptBackup(String voucherJson, String senderPrivateKeyHex, String recipientPublicKeyHex)
            throws WalletOperationException {
        try {
            return crypto.encrypt(voucherJson, senderPrivateKeyHex, recipientPublicKeyHex);
        } catch (RuntimeException e) {
            throw new WalletOperationException("Voucher backup encryption failed: " + e.getMessage(), e);
        }
    }

    @Override
    public String decryptBackup(String encryptedPayload, String selfPrivateKeyHex, String otherPublicKeyHex)
            throws WalletOperationException {
        try {
            return crypto.decrypt(encryptedPayload, selfPrivateKeyHex, otherPublicKeyHex);
        } catch (RuntimeException e) {
            throw VoucherBackupException.forDecryptionFailure(e);
        }
    }

    @Override
    public String publishBackup(String encryptedPayload, String ownerPublicKeyHex) throws WalletOperationException {
        try {
            return dmService.send(new DmSendRequest(ownerPublicKeyHex, PREFIX + encryptedPayload, Instant.now(),
                    List.of(List.of("t", "voucher-backup")), List.of())).eventId();
        } catch (RuntimeException e) {
            throw new WalletOperationException("Voucher backup publish failed: " + e.getMessage(), e);
        }
    }

    @Override
    public List<String> queryBackups(String ownerPublicKeyHex, int limit) throws WalletOperationException {
        try {
            return dmService.list(DmService.DmQuery.recent(SCAN)).stream()
                    .filter(m -> m.content() != null && m.content().startsWith(PREFIX))
                    .filter(m -> ownerPublicKeyHex.equalsIgnoreCase(m.senderPubkeyHex()))
                    .map(DmMessage::content)
                    .map(c -> c.substring(PREFIX.length()))
                    .limit(limit)
                    .toList();
        } catch (RuntimeException e) {
            throw new WalletOperationException("Voucher backup query failed: " + e.getMessage(), e);
        }
    }
}
