package xyz.lanlevio.gateway.core.rest.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.nip05.Nip05ResolveResponse;
import xyz.lanlevio.gateway.api.port.Nip05ResolutionPort;
import xyz.lanlevio.gateway.core.rest.exception.ResourceNotFoundException;

/**
 * REST controller for name resolution services.
 *
 * <p>This controller provides endpoints for resolving NIP-05
 * identifiers to Nostr public keys.
 *
 * <p>Endpoints:
 * <ul>
 *   <li>GET /api/v1/resolve/{nip05} - Resolve NIP-05 to pubkey</li>
 *   <li>GET /api/v1/resolve/{nip05}/external - Resolve NIP-05 from external sources</li>
 *   <li>GET /api/v1/resolve/pubkey/{pubkey} - Find NIP-05 by pubkey</li>
 * </ul>
 *
 * @see Nip05ResolutionPort
 */
@RestController
@RequestMapping("/api/v1")
public class ResolutionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResolutionController.class);

    private final Nip05ResolutionPort resolutionPort;

    /**
     * Creates a new resolution controller.
     *
     * @param resolutionPort the NIP-05 resolution port
     */
    public ResolutionController(Nip05ResolutionPort resolutionPort) {
        this.resolutionPort = resolutionPort;
    }

    /**
     * Resolves a NIP-05 identifier to public keys and relays.
     *
     * @param nip05 the NIP-05 identifier (username@domain)
     * @return resolution result
     * @throws ResourceNotFoundException if NIP-05 not found
     */
    @GetMapping("/resolve/{nip05}")
    public ResponseEntity<Nip05ResolveResponse> resolveNip05(
            @PathVariable("nip05") String nip05) {
        LOGGER.debug("resolve_nip05 nip05={}", nip05);

        validateNip05(nip05);

        // join blocks the request thread until the port's future completes, and a failed future
        // surfaces as a CompletionException. An empty result becomes ResourceNotFoundException.
        Nip05ResolutionPort.Nip05Resolution result = resolutionPort.resolve(nip05)
                .join()
                .orElseThrow(() -> ResourceNotFoundException.of("NIP-05", nip05));

        return ResponseEntity.ok(toResponse(result));
    }

    /**
     * Resolves a NIP-05 identifier from external sources only.
     *
     * @param nip05 the NIP-05 identifier (username@domain)
     * @return resolution result
     * @throws ResourceNotFoundException if NIP-05 not found externally
     */
    @GetMapping("/resolve/{nip05}/external")
    public ResponseEntity<Nip05ResolveResponse> resolveNip05External(
            @PathVariable("nip05") String nip05) {
        LOGGER.debug("resolve_nip05_external nip05={}", nip05);

        validateNip05(nip05);

        // The same flow as resolveNip05, but it goes through resolveExternal and uses its own
        // label in the not-found error.
        Nip05ResolutionPort.Nip05Resolution result = resolutionPort.resolveExternal(nip05)
                .join()
                .orElseThrow(() -> ResourceNotFoundException.of("NIP-05 (external)", nip05));

        return ResponseEntity.ok(toResponse(result));
    }

    /**
     * Reverse lookup: finds NIP-05 identity by public key.
     *
     * @param pubkey the Nostr public key (64 characters)
     * @return resolution result
     * @throws ResourceNotFoundException if no NIP-05 found for pubkey
     */
    @GetMapping("/resolve/pubkey/{pubkey}")
    public ResponseEntity<Nip05ResolveResponse> findByPubkey(
            @PathVariable("pubkey") String pubkey) {
        LOGGER.debug("resolve_by_pubkey pubkey={}", truncate(pubkey));

        // Only the length is checked here, so the characters and their case reach the port as
        // given.
        if (pubkey == null || pubkey.length() != 64) {
            throw new IllegalArgumentException("Invalid pubkey format. Expected 64 hex characters");
        }

        Nip05ResolutionPort.Nip05Resolution result = resolutionPort.findByPubkey(pubkey)
                .join()
                .orElseThrow(() -> ResourceNotFoundException.of("NIP-05 for pubkey", truncate(pubkey)));

        return ResponseEntity.ok(toResponse(result));
    }

    /**
     * Validates a NIP-05 identifier format.
     */
    private void validateNip05(String nip05) {
        // Any string with an '@' anywhere passes, for example "@" alone or "a@b@c". Everything
        // else about the format is left to the port.
        if (!nip05.contains("@")) {
            throw new IllegalArgumentException("Invalid NIP-05 format. Expected 'username@domain'");
        }
    }

    private Nip05ResolveResponse toResponse(Nip05ResolutionPort.Nip05Resolution resolution) {
        return Nip05ResolveResponse.of(
                resolution.nip05(),
                resolution.npub(),
                resolution.hexPubkey(),
                resolution.relays(),
                resolution.source().name()
        );
    }

    private static String truncate(String value) {
        // Null and values up to 16 characters are returned unchanged. A 64-character key becomes
        // the first 8 characters, "...", and the last 8, giving 19 characters.
        if (value == null || value.length() <= 16) {
            return value;
        }
        return value.substring(0, 8) + "..." + value.substring(value.length() - 8);
    }
}
