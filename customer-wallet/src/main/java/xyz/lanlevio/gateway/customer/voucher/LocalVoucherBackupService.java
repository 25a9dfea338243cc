/*
 * Keeps voucher backups in process memory, keyed by owner public key, with methods that pair up
 * into a round trip. The write path is serializeVouchers to JSON, then encryptBackup to Base64,
 * then publishBackup to store the payload. The read path reverses it with queryBackups,
 * decryptBackup and deserializeVouchers. The only shared state is the owner map, whose per-owner
 * lists are guarded by locking on each list.
 */
package xyz.lanlevio.gateway.customer.voucher;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.VoucherBackupService;
import xyz.lanlevio.wallet.core.exception.VoucherBackupException;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Local in-process voucher backup service.
 * <p>
 * Provides pass-through encryption (Base64 encoding) for local storage without
 * actual Nostr backup. Used when Nostr credentials are not configured.
 * <p>
 * This implementation:
 * - Serializes/deserializes vouchers to/from JSON
 * - Provides Base64 encoding/decoding (not encryption - for local dev only)
 * - Stores backups in-memory by owner (lost on restart)
 * - Returns backups newest first
 *
 * @see VoucherBackupService for interface contract
 */
public class LocalVoucherBackupService implements VoucherBackupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalVoucherBackupService.class);
    /**
     * The TypeReference keeps the generic element type, so Jackson builds StoredVoucher elements
     * instead of plain maps.
     */
    private static final TypeReference<List<StoredVoucher>> VOUCHER_LIST_TYPE = new TypeReference<>() {
    };

    private final ObjectMapper objectMapper;
    /**
     * The ConcurrentHashMap only guards which list belongs to which owner; each list is a plain
     * ArrayList, so every read and write of it synchronizes on the list itself. Lists are never
     * removed.
     */
    private final Map<String, List<String>> backupsByOwner = new ConcurrentHashMap<>();

    public LocalVoucherBackupService() {
        this.objectMapper = new ObjectMapper();
        this.objectMapper.registerModule(new JavaTimeModule());
        // With unknown-property failure off, JSON carrying extra fields still deserializes and the
        // extra fields are dropped.
        this.objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        LOGGER.info("voucher_backup_service local_storage_mode reason=nostr_not_configured");
    }

    @Override
    public String serializeVouchers(List<StoredVoucher> vouchers) {
        try {
            String json = objectMapper.writeValueAsString(vouchers);
            LOGGER.debug("voucher_backup serialized voucher_count={} json_length={}",
                    vouchers.size(), json.length());
            return json;
        } catch (JsonProcessingException e) {
            LOGGER.error("voucher_backup serialization_failed voucher_count={} error={}",
                    vouchers.size(), e.getMessage(), e);
            // Serialization failure surfaces as an unchecked RuntimeException, whereas
            // deserialization failure becomes a VoucherBackupException.
            throw new RuntimeException("Failed to serialize vouchers: " + e.getMessage(), e);
        }
    }

    @Override
    public List<StoredVoucher> deserializeVouchers(String json) throws WalletOperationException {
        try {
            List<StoredVoucher> vouchers = objectMapper.readValue(json, VOUCHER_LIST_TYPE);
            LOGGER.debug("voucher_backup deserialized voucher_count={} json_length={}",
                    vouchers.size(), json.length());
            return vouchers;
        } catch (JsonProcessingException e) {
            LOGGER.error("voucher_backup deserialization_failed json_length={} error={}",
                    json.length(), e.getMessage(), e);
            throw VoucherBackupException.forDeserializationFailure(e);
        }
    }

    @Override
    public String encryptBackup(String voucherJson, String senderPrivateKeyHex,
                                String recipientPublicKeyHex) throws WalletOperationException {
        // Local mode: Base64 encode instead of NIP-44 encryption
        LOGGER.debug("voucher_backup local_encode json_length={}", voucherJson.length());
        // Both key arguments are ignored. getBytes() uses the platform default charset, the same
        // one decryptBackup uses to rebuild the String.
        return Base64.getEncoder().encodeToString(voucherJson.getBytes());
    }

    @Override
    public String decryptBackup(String encryptedPayload, String selfPrivateKeyHex,
                                String otherPublicKeyHex) throws WalletOperationException {
        // Local mode: Base64 decode instead of NIP-44 decryption
        LOGGER.debug("voucher_backup local_decode payload_length={}", encryptedPayload.length());
        try {
            // Malformed Base64 throws IllegalArgumentException, which is turned into a decryption
            // failure for the caller.
            return new String(Base64.getDecoder().decode(encryptedPayload));
        } catch (IllegalArgumentException e) {
            throw VoucherBackupException.forDecryptionFailure(e);
        }
    }

    @Override
    public String publishBackup(String encryptedPayload, String ownerPublicKeyHex)
            throws WalletOperationException {
        // "event id" is local to this in-memory backup mode - it only identifies the
        // publication in the logs and to the caller.
        String eventId = "local-" + UUID.randomUUID().toString().substring(0, 8);
        // computeIfAbsent creates the list at most once per owner, so concurrent first publishes
        // for one owner add to the same list.
        List<String> ownerBackups = backupsByOwner.computeIfAbsent(ownerPublicKeyHex, k -> new ArrayList<>());
        synchronized (ownerBackups) {
            // Inserting at index 0 keeps the newest payload first. For example, publishing A and
            // then B gives [B, A], so a query with limit 1 returns B.
            ownerBackups.add(0, encryptedPayload);
        }

        // Only the first eight characters of the owner key are logged.
        LOGGER.info("voucher_backup published_locally event_id={} owner_pubkey={} payload_length={}",
                eventId, ownerPublicKeyHex.substring(0, 8) + "...", encryptedPayload.length());
        return eventId;
    }

    @Override
    public List<String> queryBackups(String ownerPublicKeyHex, int limit)
            throws WalletOperationException {
        // An unknown owner gets an empty List.of(); locking on it is harmless and the result is
        // empty.
        List<String> backups = backupsByOwner.getOrDefault(ownerPublicKeyHex, List.of());
        List<String> result;
        synchronized (backups) {
            // toList copies the prefix while the lock is held, so later publishes do not change
            // the returned list. A negative limit makes Stream.limit throw
            // IllegalArgumentException.
            result = backups.stream().limit(limit).toList();
        }

        LOGGER.info("voucher_backup queried_locally owner_pubkey={} found={} limit={}",
                ownerPublicKeyHex.substring(0, 8) + "...", result.size(), limit);
        return result;
    }
}
