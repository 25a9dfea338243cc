package xyz.lanlevio.gateway.customer.rest.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.nip05.Nip05ResolveResponse;
import xyz.lanlevio.gateway.customer.core.CoreNip05ResolutionClient;
import xyz.lanlevio.gateway.customer.rest.exception.ResourceNotFoundException;

/**
 * REST controller for NIP-05 identity resolution.
 *
 * <p>Provides endpoints for resolving NIP-05 identifiers (user@domain)
 * to public keys and relay URLs.</p>
 *
 * <h2>Endpoints</h2>
 * <ul>
 *   <li>{@code GET /api/v1/resolve/{nip05}} - Resolve a NIP-05 identifier</li>
 *   <li>{@code GET /api/v1/resolve/{nip05}/external} - Resolve with external fallback</li>
 *   <li>{@code GET /api/v1/resolve/pubkey/{pubkey}} - Find NIP-05 by pubkey</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1")
public class ResolutionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResolutionController.class);

    private final CoreNip05ResolutionClient resolutionClient;

    /**
     * Creates a new ResolutionController.
     *
     * @param resolutionClient the client for NIP-05 resolution
     */
    public ResolutionController(CoreNip05ResolutionClient resolutionClient) {
        this.resolutionClient = resolutionClient;
    }

    /**
     * Resolves a NIP-05 identifier to public key and relay information.
     *
     * @param nip05 the NIP-05 identifier (URL-encoded {@code alice@example.com})
     * @return resolution response with pubkey and relays if found
     * @throws ResourceNotFoundException if the identifier cannot be resolved
     * @throws IllegalArgumentException if the NIP-05 format is invalid
     */
    @GetMapping("/resolve/{nip05}")
    public ResponseEntity<Nip05ResolveResponse> resolveNip05(@PathVariable("nip05") String nip05) {
        // The identifier is logged before its format is checked, so rejected values are logged
        // too.
        LOGGER.debug("resolve_nip05 nip05={}", nip05);

        // Validate format
        validateNip05Format(nip05);

        // An unresolved identifier becomes a ResourceNotFoundException that names the identifier
        // as given.
        return resolutionClient.resolve(nip05)
                .map(ResponseEntity::ok)
                .orElseThrow(() -> ResourceNotFoundException.of("NIP-05", nip05));
    }

    /**
     * Resolves a NIP-05 identifier using external resolution as fallback.
     *
     * @param nip05 the NIP-05 identifier (URL-encoded)
     * @return resolution response with pubkey and relays if found
     * @throws ResourceNotFoundException if the identifier cannot be resolved
     * @throws IllegalArgumentException if the NIP-05 format is invalid
     */
    @GetMapping("/resolve/{nip05}/external")
    public ResponseEntity<Nip05ResolveResponse> resolveNip05External(@PathVariable("nip05") String nip05) {
        LOGGER.debug("resolve_nip05_external nip05={}", nip05);

        // Validate format
        validateNip05Format(nip05);

        // Failures here carry the label "NIP-05 (external)", which keeps them apart from local
        // resolution failures.
        return resolutionClient.resolveExternal(nip05)
                .map(ResponseEntity::ok)
                .orElseThrow(() -> ResourceNotFoundException.of("NIP-05 (external)", nip05));
    }

    /**
     * Finds the NIP-05 identifier for a given public key.
     *
     * @param pubkey the public key (hex format)
     * @return resolution response with NIP-05 identifier if found
     * @throws ResourceNotFoundException if no NIP-05 is registered for the key
     * @throws IllegalArgumentException if the pubkey format is invalid
     */
    @GetMapping("/resolve/pubkey/{pubkey}")
    public ResponseEntity<Nip05ResolveResponse> findByPubkey(@PathVariable("pubkey") String pubkey) {
        // The key is logged in shortened form and before its length is checked.
        LOGGER.debug("resolve_by_pubkey pubkey={}", truncate(pubkey));

        // Validate pubkey length (64 characters)
        if (pubkey == null || pubkey.length() != 64) {
            throw new IllegalArgumentException("Invalid pubkey format. Expected 64 hex characters");
        }

        // From here on the pubkey has exactly 64 characters. Its characters are not checked to be
        // hex. The not-found message carries only the shortened key.
        return resolutionClient.findByPubkey(pubkey)
                .map(ResponseEntity::ok)
                .orElseThrow(() -> ResourceNotFoundException.of("NIP-05 for pubkey", truncate(pubkey)));
    }

    /**
     * Validates the NIP-05 identifier format.
     *
     * @param nip05 the NIP-05 identifier
     * @throws IllegalArgumentException if the format is invalid
     */
    private static void validateNip05Format(String nip05) {
        if (nip05 == null || !nip05.contains("@")) {
            throw new IllegalArgumentException(
                    "Invalid NIP-05 format. Expected 'username@domain'");
        }
    }

    /**
     * This keeps the first and last 8 characters. A 64-character key becomes 19 characters, and
     * values of 16 characters or fewer are returned unchanged.
     */
    private static String truncate(String value) {
        if (value == null || value.length() <= 16) {
            return value;
        }
        return value.substring(0, 8) + "..." + value.substring(value.length() - 8);
    }
}
