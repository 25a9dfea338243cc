package xyz.lanlevio.gateway.app.service;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.port.AccountRegistrationPort;
import xyz.lanlevio.gateway.app.config.BottinProperties;
import xyz.lanlevio.identity.api.ports.BunkerConnectionPort;
import xyz.lanlevio.identity.api.ports.Nip05Port;
import xyz.lanlevio.identity.domain.BunkerIdentity;
import xyz.lanlevio.identity.domain.Nip05Record;
import xyz.lanlevio.identity.domain.PublicKey;

/**
 * Service for registering new Nostr Connect accounts.
 *
 * <p>This service orchestrates the complete account registration workflow:
 * <ol>
 * <li>Validate username availability</li>
 * <li>Generate deterministic key name from username</li>
 * <li>Create key in Bunker</li>
 * <li>Create NIP-05 record in Bottin</li>
 * <li>Return account info</li>
 * </ol>
 *
 * <p>If any step fails, the service attempts to rollback previous steps
 * to maintain consistency.
 *
 * @see AccountRegistrationPort
 */
public class AccountRegistrationService implements AccountRegistrationPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountRegistrationService.class);

    private final BunkerConnectionPort bunkerConnectionPort;
    private final Nip05Port nip05Port;
    private final BottinProperties bottinProperties;

    /**
     * Creates a new AccountRegistrationService.
     *
     * @param bunkerConnectionPort Port for Bunker operations
     * @param nip05Port Port for NIP-05 operations
     * @param bottinProperties Bottin configuration
     */
    public AccountRegistrationService(
            BunkerConnectionPort bunkerConnectionPort,
            Nip05Port nip05Port,
            BottinProperties bottinProperties
    ) {
        this.bunkerConnectionPort = Objects.requireNonNull(bunkerConnectionPort, "BunkerConnectionPort cannot be null");
        this.nip05Port = Objects.requireNonNull(nip05Port, "Nip05Port cannot be null");
        this.bottinProperties = Objects.requireNonNull(bottinProperties, "BottinProperties cannot be null");

        LOGGER.info("account_registration_service initialized domain={}", bottinProperties.getDefaultDomain());
    }

    @Override
    public CompletableFuture<RegistrationResult> registerAccount(String username, String passphrase) {
        // Null arguments throw here, synchronously, rather than failing the returned future.
        Objects.requireNonNull(username, "Username cannot be null");
        Objects.requireNonNull(passphrase, "Passphrase cannot be null");

        // This must match checkUsernameAvailability and findAccount, which normalize the same way.
        // For example, " Alice " becomes "alice", the key name "account-alice" and the NIP-05
        // "alice@" plus the default domain.
        String normalizedUsername = username.toLowerCase().trim();
        String keyName = "account-" + normalizedUsername;
        String domain = bottinProperties.getDefaultDomain();
        String nip05 = normalizedUsername + "@" + domain;

        LOGGER.info("account_registration_started username={} key_name={} nip05={}",
                normalizedUsername, keyName, nip05);

        // Only resources created by this attempt may be rolled back
        AtomicBoolean keyCreated = new AtomicBoolean(false);
        AtomicBoolean nip05Created = new AtomicBoolean(false);

        // Step 1: Check username availability
        return checkUsernameAvailability(normalizedUsername)
                .thenCompose(available -> {
                    if (!available) {
                        LOGGER.warn("account_registration_failed username={} reason=username_unavailable",
                                normalizedUsername);
                        // Thrown before any key exists, so keyCreated stays false and no rollback
                        // runs. The future fails with this wrapped in a CompletionException, which
                        // the final stage unwraps.
                        throw new AccountRegistrationFailedException(
                                AccountRegistrationFailedException.FailureReason.USERNAME_UNAVAILABLE,
                                "Username '" + normalizedUsername + "' is already taken"
                        );
                    }

                    // Step 2: Create key in Bunker
                    LOGGER.debug("account_registration_creating_key username={} key_name={}",
                            normalizedUsername, keyName);
                    return bunkerConnectionPort.createKey(keyName, passphrase);
                })
                .thenCompose(identity -> {
                    // Set only after createKey succeeded. If the username check or createKey
                    // fails, nothing is deleted, so a key that already existed under this name is
                    // left alone.
                    keyCreated.set(true);
                    LOGGER.debug("account_registration_key_created username={} npub={}",
                            normalizedUsername, truncatePubkey(identity.getPublicKey().toHex()));

                    // Step 3: Create NIP-05 record
                    List<String> relays = bunkerConnectionPort.getRelays();
                    return nip05Port.createNip05(keyName, normalizedUsername, domain, relays)
                            .thenApply(record -> {
                                nip05Created.set(true);
                                return buildResult(identity, record, normalizedUsername, domain);
                            });
                })
                .whenComplete((result, error) -> {
                    // Sees a failure from any earlier stage and passes the same outcome on
                    // unchanged.
                    if (error != null) {
                        Throwable cause = unwrapException(error);
                        LOGGER.error("account_registration_failed username={} error={}",
                                normalizedUsername, cause.getMessage(), cause);

                        // Attempt rollback
                        if (keyCreated.get()) {
                            // Rollback is fired without waiting, so the returned future fails
                            // before the deletions finish. The NIP-05 record is deleted only when
                            // this attempt created it.
                            rollbackRegistration(keyName, nip05, nip05Created.get());
                        }
                    } else {
                        LOGGER.info("account_registration_success username={} nip05={} npub={}",
                                normalizedUsername, result.nip05(), truncatePubkey(result.hexPubkey()));
                    }
                })
                .exceptionally(error -> {
                    Throwable cause = unwrapException(error);
                    // Matching uses the deepest cause, so an AccountRegistrationFailedException is
                    // kept as-is only when it has no cause of its own. Anything else becomes
                    // UNKNOWN. Throwing here makes callers see it wrapped in a
                    // CompletionException.
                    if (cause instanceof AccountRegistrationFailedException) {
                        throw (AccountRegistrationFailedException) cause;
                    }
                    throw new AccountRegistrationFailedException(
                            AccountRegistrationFailedException.FailureReason.UNKNOWN,
                            "Registration failed for user '" + normalizedUsername + "': " + cause.getMessage(),
                            cause
                    );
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

        // Check both NIP-05 and key existence
        CompletableFuture<Boolean> nip05Check = nip05Port.isNip05Available(nip05);
        // A failed key lookup counts as "taken", so Bunker errors block registration instead of
        // risking a duplicate key name.
        CompletableFuture<Boolean> bunkerKeyCheck = bunkerConnectionPort.getKey(keyName)
                .thenApply(opt -> {
                    boolean keyExists = opt.isPresent();
                    if (keyExists) {
                        LOGGER.debug("account_check_availability bunker_key_exists key_name={}", keyName);
                    }
                    return !keyExists; // Available if key doesn't exist
                })
                .exceptionally(error -> {
                    LOGGER.warn("account_check_availability bunker_key_check_failed key_name={} error={}",
                            keyName, error.getMessage());
                    return false; // Assume unavailable on error
                });

        // Both lookups run at the same time, and the name is available only if both report free. A
        // failure of the NIP-05 check is not caught and fails the combined future.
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

        // Looks up Bottin only; a Bunker key with no NIP-05 record is not reported as an account.
        return nip05Port.findByNip05(nip05)
                .thenApply(optRecord -> optRecord.map(record -> {
                    String hexPubkey = record.getPublicKey().toHex();
                    String npub = toNpub(record.getPublicKey());

                    return new AccountInfo(
                            npub,
                            hexPubkey,
                            record.getRelays(),
                            record.getCreatedAt()
                    );
                }));
    }

    @Override
    public String getDefaultDomain() {
        return bottinProperties.getDefaultDomain();
    }

    /**
     * Builds a RegistrationResult from the created identity and NIP-05 record.
     *
     * @param identity The BunkerIdentity from key creation
     * @param record The Nip05Record from registration
     * @param username The registered username
     * @param domain The NIP-05 domain
     * @return RegistrationResult with all account info
     */
    private RegistrationResult buildResult(
            BunkerIdentity identity,
            Nip05Record record,
            String username,
            String domain
    ) {
        String hexPubkey = identity.getPublicKey().toHex();
        String npub = toNpub(identity.getPublicKey());
        // Rebuilt from the inputs rather than read from the record.
        String nip05 = username + "@" + domain;

        // The creation time comes from the Bunker identity; relays come from the NIP-05 record.
        return new RegistrationResult(
                identity.getKeyName(),
                npub,
                hexPubkey,
                nip05,
                record.getRelays(),
                identity.getCreatedAt()
        );
    }

    /**
     * Attempts to rollback a failed registration by cleaning up created resources.
     *
     * @param keyName The key name to delete
     * @param nip05 The NIP-05 identifier to delete
     * @param nip05Created Whether this attempt created the NIP-05 record
     */
    private void rollbackRegistration(String keyName, String nip05, boolean nip05Created) {
        // Both deletions start at the same time and neither waits for the other. Failures are only
        // logged, so a partial rollback is possible.
        LOGGER.info("account_registration_rollback starting key_name={} nip05={}", keyName, nip05);

        // Try to delete NIP-05 if this attempt created it (ignore errors)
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

        // Try to delete key (ignore errors)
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
     * @param publicKey The PublicKey
     * @return npub1... format string
     */
    private String toNpub(PublicKey publicKey) {
        return publicKey.toNostrJava().toBech32String();
    }

    /**
     * Unwraps a CompletableFuture exception to get the root cause.
     *
     * @param error The wrapped exception
     * @return The root cause
     */
    private Throwable unwrapException(Throwable error) {
        Throwable current = error;
        // The self-check stops on an exception whose cause points to itself.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Truncates a pubkey for logging.
     *
     * @param pubkey The pubkey
     * @return Truncated pubkey for logs
     */
    private static String truncatePubkey(String pubkey) {
        // A 64-character hex key becomes first 8 + "..." + last 8, which is 19 characters. Values
        // of 16 characters or fewer are returned unchanged.
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "..." + pubkey.substring(pubkey.length() - 8);
    }
}
