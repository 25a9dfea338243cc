package xyz.lanlevio.gateway.api.port;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Port interface for NIP-05 resolution operations.
 *
 * <p>This interface defines the contract for resolving NIP-05 identifiers
 * to Nostr public keys and relay information, supporting both local
 * and external resolution.
 *
 * <p>NIP-05 defines a mapping from human-readable addresses (like
 * {@code user@example.com}) to Nostr public keys and relay hints.
 *
 * @see Nip05Resolution
 */
public interface Nip05ResolutionPort {

    /**
     * Resolve an NIP-05 identifier to its public key and relays.
     *
     * @param nip05 the NIP-05 identifier (username@domain)
     * @return resolution result if found
     */
    CompletableFuture<Optional<Nip05Resolution>> resolve(String nip05);

    /**
     * Resolve an NIP-05 identifier using external resolution.
     *
     * @param nip05 the NIP-05 identifier (username@domain)
     * @return resolution result if found
     */
    CompletableFuture<Optional<Nip05Resolution>> resolveExternal(String nip05);

    /**
     * Find the NIP-05 resolution for a given public key.
     *
     * @param hexPubkey the hex-encoded public key
     * @return the resolution if found
     */
    CompletableFuture<Optional<Nip05Resolution>> findByPubkey(String hexPubkey);

    /**
     * Resolution result for an NIP-05 identifier.
     *
     * @param nip05 the NIP-05 identifier
     * @param npub the bech32-encoded public key
     * @param hexPubkey the hex-encoded public key
     * @param relays the list of relay URLs
     * @param source how this resolution was obtained (local or external)
     */
    record Nip05Resolution(
            String nip05,
            String npub,
            String hexPubkey,
            List<String> relays,
            ResolutionSource source
    ) {
        /**
         * Compact constructor: nip05 and hexPubkey must be non-blank, or construction fails. npub
         * is not checked and may be null.
         */
        public Nip05Resolution {
            if (nip05 == null || nip05.isBlank()) {
                throw new IllegalArgumentException("NIP-05 identifier cannot be null or blank");
            }
            if (hexPubkey == null || hexPubkey.isBlank()) {
                throw new IllegalArgumentException("Hex pubkey cannot be null or blank");
            }
            // A null relay list becomes an empty immutable list, so readers never need a null
            // check. A non-null list is stored as passed.
            if (relays == null) {
                relays = List.of();
            }
            // A missing source defaults to EXTERNAL. A local resolver must therefore pass LOCAL
            // explicitly, or its results are reported as external.
            if (source == null) {
                source = ResolutionSource.EXTERNAL;
            }
        }
    }

    /**
     * Source of NIP-05 resolution.
     */
    enum ResolutionSource {
        /**
         * Resolved locally.
         */
        LOCAL,

        /**
         * Resolved from an external NIP-05 provider.
         */
        EXTERNAL
    }

    /**
     * Exception thrown when NIP-05 resolution fails.
     */
    class Nip05ResolutionException extends RuntimeException {
        /**
         * Kept alongside the composed message so callers can read the identifier and the reason
         * without parsing it.
         */
        private final String nip05;
        private final String reason;

        public Nip05ResolutionException(String nip05, String reason) {
            super("Failed to resolve NIP-05 '" + nip05 + "': " + reason);
            this.nip05 = nip05;
            this.reason = reason;
        }

        public Nip05ResolutionException(String nip05, String reason, Throwable cause) {
            super("Failed to resolve NIP-05 '" + nip05 + "': " + reason, cause);
            this.nip05 = nip05;
            this.reason = reason;
        }

        public String getNip05() {
            return nip05;
        }

        public String getReason() {
            return reason;
        }
    }
}
