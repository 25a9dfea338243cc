package xyz.lanlevio.gateway.core.service;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.port.AccountRegistrationPort;
import xyz.lanlevio.gateway.core.bottin.BottinRecordClient;
import xyz.lanlevio.gateway.core.config.BottinProperties;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.Nip05Record;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Service for account registration with Nostr identity provisioning.
 *
 * <h3>Design Principles</h3>
 * <ul>
 *   <li><b>Constructor injection only</b> - No field/setter injection</li>
 *   <li><b>Reactive/async</b> - Returns CompletableFuture</li>
 *   <li><b>Single responsibility</b> - Only registration logic</li>
 *   <li><b>Atomic operation</b> - All-or-nothing semantics with rollback</li>
 *   <li><b>Structured logging</b> - Key/value pairs in all messages</li>
 * </ul>
 *
 * <h3>Registration Flow</h3>
 * <pre>
 * 1. Validate username availability (NIP-05 + bunker key)
 * 2. Create Nostr keypair in bunker (BunkerConnectionPort.createKey())
 * 3. Create NIP-05 record (Nip05Port.createNip05()) and write it to Bottin (BottinRecordClient.createRecord())
 * 4. Return account info
 *
 * On failure once this call has created the key:
 * - Delete the NIP-05 record, if this call created it
 * - Delete the bunker key
 * - Propagate exception to caller
 * </pre>
 *
 * <h3>Thread Safety</h3>
 * <p>This class is thread-safe. All dependencies are immutable after
 * construction.</p>
 */
public class AccountRegistrationService implements AccountRegistrationPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountRegistrationService.class);

    private final BunkerConnectionPort bunkerConnectionPort;
    private final Nip05Port nip05Port;
    private final BottinProperties bottinProperties;
    private final BottinRecordClient bottinRecordClient;

    /**
     * Creates a new AccountRegistrationService.
     *
     * @param bunkerConnectionPort port for bunker key operations; required
     * @param nip05Port port for NIP-05 registry; required
     * @param bottinProperties configuration properties including default domain; required
     * @param bottinRecordClient client writing the NIP-05 record to Bottin; required
     * @throws NullPointerException if any parameter is null
     */
    public AccountRegistrationService(
            BunkerConnectionPort bunkerConnectionPort,
            Nip05Port nip05Port,
            BottinProperties bottinProperties,
            BottinRecordClient bottinRecordClient) {
        this.bunkerConnectionPort = Objects.requireNonNull(bunkerConnectionPort,
                "BunkerConnectionPort cannot be null");
        this.nip05Port = Objects.requireNonNull(nip05Port,
                "Nip05Port cannot be null");
        this.bottinProperties = Objects.requireNonNull(bottinProperties,
                "BottinProperties cannot be null");
        this.bottinRecordClient = Objects.requireNonNull(bottinRecordClient,
                "BottinRecordClient cannot be null");
        LOGGER.info("account_registration_service initialized domain={}",
                bottinProperties.getDefaultDomain());
    }

    @Override
    public CompletableFuture<RegistrationResult> registerAccount(String username, String passphrase) {
        Objects.requireNonNull(username, "Username cannot be null");
        Objects.requireNonNull(passphrase, "Passphrase cannot be null");

        String normalizedUsername = username.toLowerCase().trim();
        String keyName = "account-" + normalizedUsername;
        String domain = bottinProperties.getDefaultDomain();
        String nip05 = normalizedUsername + "@" + domain;

        LOGGER.info("account_registration_started username={} key_name={} nip05={}",
                normalizedUsername, keyName, nip05);

        // Only resources this call has created are rolled back; an existing account is left alone
        AtomicBoolean keyCreated = new AtomicBoolean(false);
        AtomicBoolean nip05Created = new AtomicBoolean(false);

        // Step 1: Check username availability (NIP-05 and bunker key)
        return checkUsernameAvailability(normalizedUsername)
                .thenCompose(available -> {
                    if (!available) {
                        LOGGER.warn("account_registration_failed username={} reason=username_unavailable",
                                normalizedUsername);
                        throw new AccountRegistrationFailedException(
                                AccountRegistrationFailedException.FailureReason.USERNAME_UNAVAILABLE,
                                "Username '" + normalizedUsername + "' is already taken");
                    }

                    // Step 2: Create Nostr keypair in bunker
                    LOGGER.debug("account_registration_creating_key username={} key_name={}",
                            normalizedUsername, keyName);
                    return bunkerConnectionPort.createKey(keyName, passphrase);
                })
                .thenCompose(identity -> {
                    keyCreated.set(true);
                    LOGGER.debug("account_registration_key_created username={} npub={}",
                            normalizedUsername, truncatePubkey(identity.getPublicKey().toHex()));

                    // Step 3: Create NIP-05 record in registry
                    List<String> relays = bunkerConnectionPort.getRelays();
                    return nip05Port.createNip05(keyName, normalizedUsername, domain, relays)
                            .thenApply(nip05Record -> {
                                nip05Created.set(true);
                                bottinRecordClient.createRecord(normalizedUsername, domain,
                                        identity.getPublicKey().toHex(), relays);
                                // Step 4: Build registration result
                                return buildResult(identity, nip05Record, normalizedUsername, domain);
                            });
                })
                .whenComplete((result, error) -> {
                    if (error != null) {
                        // Rollback: delete any partially created data
                        Throwable cause = unwrapException(error);
                        LOGGER.error("account_registration_failed username={} error={}",
                                normalizedUsername, cause.getMessage(), cause);
                        if (keyCreated.get()) {
                            rollbackRegistration(keyName, nip05, nip05Created.get());
                        }
                    } else {
                        LOGGER.info("account_registration_success username={} nip05={} npub={}",
                                normalizedUsername, result.nip05(), truncatePubkey(result.hexPubkey()));
                    }
                })
                .exceptionally(error -> {
                    // Re-throw as typed exception
                    Throwable cause = unwrapException(error);
                    if (cause instanceof AccountRegistrationFailedException) {
                        throw (AccountRegistrationFailedException) cause;
                    }
                    throw new AccountRegistrationFailedException(
                            AccountRegistrationFailedException.FailureReason.UNKNOWN,
                            "Registration failed for user '" + normalizedUsername + "': " + cause.getMessage(),
                            cause);
                });
    }

    @Override
    public CompletableFuture<Boolean> checkUsernameAvailability(String username) {
        Objects.requireNonNull(username, "Username cannot be null");

        String normalizedUsername = username.toLowerCase().trim();
        String keyName = "account-" + normalizedUsername;
        String domain = bottinProperties.getDefaultDomain();
        String nip05 = normalizedUsername + "@" + domain;

        LOGGER.debug("account_check_availability username={} nip05={} key_name={}",
                normalizedUsername, nip05, keyName);

        // Check both NIP-05 registry and bunker keys in parallel
        CompletableFuture<Boolean> nip05Check = nip05Port.isNip05Available(nip05);
        CompletableFuture<Boolean> bunkerKeyCheck = bunkerConnectionPort.getKey(keyName)
                .thenApply(opt -> {
                    boolean keyExists = opt.isPresent();
                    if (keyExists) {
                        LOGGER.debug("account_check_availability bunker_key_exists key_name={}", keyName);
                    }
                    return !keyExists;
                })
                .exceptionally(error -> {
                    // If we can't check bunker keys, treat the name as unavailable
                    LOGGER.warn("account_check_availability bunker_key_check_failed key_name={} error={}",
                            keyName, error.getMessage());
                    return false;
                });

        return nip05Check.thenCombine(bunkerKeyCheck, (nip05Available, bunkerAvailable) -> {
            boolean available = nip05Available && bunkerAvailable;
            LOGGER.debug("account_check_availability result username={} nip05_available={} bunker_available={} available={}",
                    normalizedUsername, nip05Available, bunkerAvailable, available);
            return available;
        });
    }

    @Override
    public CompletableFuture<Optional<AccountInfo>> findAccount(String username) {
        Objects.requireNonNull(username, "Username cannot be null");

        String normalizedUsername = username.toLowerCase().trim();
        String domain = bottinProperties.getDefaultDomain();
        String nip05 = normalizedUsername + "@" + domain;

        LOGGER.debug("account_find username={} nip05={}", normalizedUsername, nip05);

        return nip05Port.findByNip05(nip05).thenApply(optRecord ->
                optRecord.map(record -> {
                    String hexPubkey = record.getPublicKey().toHex();
                    String npub = toNpub(record.getPublicKey());
                    return new AccountInfo(npub, hexPubkey, record.getRelays(), record.getCreatedAt());
                })
        );
    }

    @Override
    public String getDefaultDomain() {
        return bottinProperties.getDefaultDomain();
    }

    /**
     * Builds the registration result from the created identity and NIP-05 record.
     *
     * @param identity the created bunker identity
     * @param nip05Record the created NIP-05 record
     * @param username the normalized username
     * @param domain the domain
     * @return registration result
     */
    private RegistrationResult buildResult(BunkerIdentity identity, Nip05Record nip05Record,
                                           String username, String domain) {
        String hexPubkey = identity.getPublicKey().toHex();
        String npub = toNpub(identity.getPublicKey());
        String nip05 = username + "@" + domain;

        return new RegistrationResult(
                identity.getKeyName(),
                npub,
                hexPubkey,
                nip05,
                nip05Record.getRelays(),
                identity.getCreatedAt()
        );
    }

    /**
     * Rolls back a failed registration by deleting any created resources.
     *
     * @param keyName the bunker key name to delete
     * @param nip05 the NIP-05 identifier to delete
     * @param nip05Created whether this registration created the NIP-05 record
     */
    private void rollbackRegistration(String keyName, String nip05, boolean nip05Created) {
        LOGGER.info("account_registration_rollback starting key_name={} nip05={}", keyName, nip05);

        // Delete NIP-05 record if this registration created it (best effort, don't propagate errors)
        if (nip05Created) {
            nip05Port.deleteNip05(nip05)
                    .whenComplete((deleted, error) -> {
                        if (error != null) {
                            LOGGER.warn("account_registration_rollback nip05_delete_failed nip05={} error={}",
                                    nip05, error.getMessage());
                        } else if (deleted) {
                            LOGGER.debug("account_registration_rollback nip05_deleted nip05={}", nip05);
                        }
                    });
        }

        // Delete bunker key (best effort, don't propagate errors)
        bunkerConnectionPort.deleteKey(keyName)
                .whenComplete((deleted, error) -> {
                    if (error != null) {
                        LOGGER.warn("account_registration_rollback key_delete_failed key_name={} error={}",
                                keyName, error.getMessage());
                    } else if (deleted) {
                        LOGGER.debug("account_registration_rollback key_deleted key_name={}", keyName);
                    }
                });
    }

    /**
     * Converts a PublicKey to npub format.
     *
     * @param publicKey the public key
     * @return bech32-encoded npub string
     */
    private String toNpub(PublicKey publicKey) {
        return publicKey.toNostrJava().toBech32String();
    }

    /**
     * Unwraps an exception chain to its root cause.
     *
     * @param error the exception to unwrap
     * @return the root cause
     */
    private Throwable unwrapException(Throwable error) {
        Throwable current = error;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Truncates a pubkey for safe logging.
     *
     * @param pubkey the pubkey to truncate
     * @return truncated pubkey
     */
    private static String truncatePubkey(String pubkey) {
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
        }
        return pubkey;
    }
}
