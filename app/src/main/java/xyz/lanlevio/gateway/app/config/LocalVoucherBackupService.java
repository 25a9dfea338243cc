/*
 * Keeps voucher backups in memory by turning vouchers into JSON, wrapping the JSON in Base64 where
 * encryption would go, and storing the wrapped payload in a per-owner list for the life of this
 * instance. A backup is made by calling serializeVouchers, then encryptBackup, then publishBackup;
 * recovery runs the reverse with queryBackups, decryptBackup and deserializeVouchers. The key
 * arguments of the encode and decode methods are accepted but not used. Nothing is written to
 * disk, so all backups are lost when the instance is dropped.
 */
package xyz.lanlevio.gateway.app.config;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.VoucherBackupService;
import xyz.lanlevio.wallet.core.exception.VoucherBackupException;
import xyz.lanlevio.wallet.core.exception.WalletOperationException;
import xyz.lanlevio.wallet.core.state.StoredVoucher;

/**
 * Local voucher backup service for demos and development environments.
 * <p>
 * Stores serialized vouchers in-memory using Base64 encoding instead of encryption.
 * This allows voucher backup/recovery to work without Nostr relay connectivity.
 * </p>
 * <p>
 * <strong>Security Warning:</strong> This implementation uses Base64 encoding (NOT encryption)
 * and is intended for demonstrations and development only. It provides NO security guarantees.
 * Do not use for production wallets with real funds. For production, configure Nostr backup mode.
 * </p>
 */
public class LocalVoucherBackupService implements VoucherBackupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalVoucherBackupService.class);
    /**
     * The TypeReference keeps the generic element type, so Jackson builds StoredVoucher objects
     * rather than plain maps.
     */
    private static final TypeReference<List<StoredVoucher>> VOUCHER_LIST_TYPE =
            new TypeReference<>() {};

    private final ObjectMapper objectMapper;
    /**
     * Keyed by owner public key hex, and each list holds payloads with the newest first. The
     * CopyOnWriteArrayList values created in publishBackup let queryBackups stream a list while
     * another thread adds to it.
     */
    private final Map<String, List<String>> backupsByOwner = new ConcurrentHashMap<>();

    public LocalVoucherBackupService() {
        this.objectMapper = new ObjectMapper();
        // Lets java.time values be written and read as JSON.
        this.objectMapper.registerModule(new JavaTimeModule());
        // JSON holding fields that StoredVoucher lacks still deserializes instead of failing.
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
            // This method declares no checked exception, so failure is rethrown unchecked, unlike
            // deserializeVouchers, which throws VoucherBackupException.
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
            // Malformed or mismatched JSON becomes the checked wallet exception for callers.
            throw VoucherBackupException.forDeserializationFailure(e);
        }
    }

    @Override
    public String encryptBackup(String voucherJson, String senderPrivateKeyHex,
                                String recipientPublicKeyHex) throws WalletOperationException {
        // Base64 encoding (NOT encryption) - for demo/dev use only
        LOGGER.debug("voucher_backup local_encode json_length={}", voucherJson.length());
        // The output depends only on the JSON, and getBytes uses the platform default charset, as
        // does the decode step. A round trip therefore matches only when both run under the same
        // charset.
        return Base64.getEncoder().encodeToString(voucherJson.getBytes());
    }

    @Override
    public String decryptBackup(String encryptedPayload, String selfPrivateKeyHex,
                                String otherPublicKeyHex) throws WalletOperationException {
        // Base64 decoding (NOT decryption) - for demo/dev use only
        LOGGER.debug("voucher_backup local_decode payload_length={}", encryptedPayload.length());
        try {
            return new String(Base64.getDecoder().decode(encryptedPayload));
        } catch (IllegalArgumentException e) {
            // The Base64 decoder throws IllegalArgumentException on malformed input, and that
            // exception is converted here.
            throw VoucherBackupException.forDecryptionFailure(e);
        }
    }

    @Override
    public String publishBackup(String encryptedPayload, String ownerPublicKeyHex)
            throws WalletOperationException {
        // The id is "local-" plus the first 8 characters of a random UUID. It is only returned and
        // is not stored with the payload.
        String eventId = "local-" + UUID.randomUUID().toString().substring(0, 8);
        // computeIfAbsent creates an owner's list atomically on first publish. Inserting at index
        // 0 is what makes queryBackups' first limit entries the most recent ones.
        backupsByOwner.computeIfAbsent(ownerPublicKeyHex, k -> new CopyOnWriteArrayList<>())
                .add(0, encryptedPayload); // Add to front (most recent first)

        // The owner key must have at least 8 characters, or substring throws
        // StringIndexOutOfBoundsException before the id is returned, although the payload is
        // already stored.
        LOGGER.info("voucher_backup published_locally event_id={} owner_pubkey={} payload_length={}",
                eventId, ownerPublicKeyHex.substring(0, 8) + "...", encryptedPayload.length());

        return eventId;
    }

    @Override
    public List<String> queryBackups(String ownerPublicKeyHex, int limit)
            throws WalletOperationException {
        // An unknown owner gets an empty list, so the result is empty.
        List<String> backups = backupsByOwner.getOrDefault(ownerPublicKeyHex, List.of());
        // For example, with 5 stored payloads and limit 2 the two newest are returned, and limit 0
        // gives none. A negative limit makes Stream.limit throw IllegalArgumentException.
        List<String> result = backups.stream()
                .limit(limit)
                .toList();

        LOGGER.info("voucher_backup queried_locally owner_pubkey={} found={} limit={}",
                ownerPublicKeyHex.substring(0, 8) + "...", result.size(), limit);

        return result;
    }
}
