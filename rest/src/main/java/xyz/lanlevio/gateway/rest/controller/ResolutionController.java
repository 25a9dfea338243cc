/*
 * Serves NIP-05 lookups over HTTP by delegating to a Nip05ResolutionPort, waiting on its
 * asynchronous results with join() and converting them into a Nip05ResolveResponse. The three
 * routes resolve a local identifier, an external identifier or a public key. Each route throws
 * IllegalArgumentException for malformed input and ResourceNotFoundException for an empty result,
 * instead of building error responses itself.
 */
package xyz.lanlevio.gateway.rest.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.nip05.Nip05ResolveResponse;
import xyz.lanlevio.gateway.api.port.Nip05ResolutionPort;
import xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException;

/**
 * Controller for NIP-05 resolution.
 */
@RestController
@RequestMapping("/api/v1")
public class ResolutionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResolutionController.class);

    private final Nip05ResolutionPort resolutionPort;

    public ResolutionController(Nip05ResolutionPort resolutionPort) {
        this.resolutionPort = resolutionPort;
    }

    /**
     * Resolve local NIP-05 identifier.
     */
    @GetMapping("/resolve/{nip05}")
    public ResponseEntity<Nip05ResolveResponse> resolveNip05(@PathVariable("nip05") String nip05) {
        LOGGER.debug("resolve_nip05 nip05={}", nip05);

        if (!nip05.contains("@")) {
            throw new IllegalArgumentException("Invalid NIP-05 format. Expected 'username@domain'");
        }

        // join() blocks the request thread until the port's future completes. A failed future
        // surfaces as an unchecked CompletionException rather than as a not-found result.
        Nip05ResolutionPort.Nip05Resolution result = resolutionPort.resolve(nip05)
                .join()
                .orElseThrow(() -> ResourceNotFoundException.of("NIP-05", nip05));

        return ResponseEntity.ok(toResponse(result));
    }

    /**
     * Resolve external NIP-05 identifier.
     */
    @GetMapping("/resolve/{nip05}/external")
    public ResponseEntity<Nip05ResolveResponse> resolveNip05External(@PathVariable("nip05") String nip05) {
        LOGGER.debug("resolve_nip05_external nip05={}", nip05);

        if (!nip05.contains("@")) {
            throw new IllegalArgumentException("Invalid NIP-05 format. Expected 'username@domain'");
        }

        Nip05ResolutionPort.Nip05Resolution result = resolutionPort.resolveExternal(nip05)
                .join()
                .orElseThrow(() -> ResourceNotFoundException.of("NIP-05 (external)", nip05));

        return ResponseEntity.ok(toResponse(result));
    }

    /**
     * Resolve by public key.
     */
    @GetMapping("/resolve/pubkey/{pubkey}")
    public ResponseEntity<Nip05ResolveResponse> findByPubkey(@PathVariable("pubkey") String pubkey) {
        LOGGER.debug("resolve_by_pubkey pubkey={}", truncate(pubkey));

        // A 64-character value passes this check and is handed to the port, while any other
        // length, or null, is rejected before the call.
        if (pubkey == null || pubkey.length() != 64) {
            throw new IllegalArgumentException("Invalid pubkey format. Expected 64 hex characters");
        }

        Nip05ResolutionPort.Nip05Resolution result = resolutionPort.findByPubkey(pubkey)
                .join()
                .orElseThrow(() -> ResourceNotFoundException.of("NIP-05 for pubkey", truncate(pubkey)));

        return ResponseEntity.ok(toResponse(result));
    }

    /**
     * Passes each resolution field to Nip05ResolveResponse.of in turn, giving the source as its
     * name() string.
     */
    private Nip05ResolveResponse toResponse(Nip05ResolutionPort.Nip05Resolution resolution) {
        return Nip05ResolveResponse.of(
                resolution.nip05(),
                resolution.npub(),
                resolution.hexPubkey(),
                resolution.relays(),
                resolution.source().name()
        );
    }

    /**
     * Shortens long keys for logs and not-found messages. A 64-character key becomes its first 8
     * characters, '...', and its last 8, 19 characters in all. Values of 16 characters or fewer,
     * and null, come back unchanged.
     */
    private static String truncate(String value) {
        if (value == null || value.length() <= 16) {
            return value;
        }
        return value.substring(0, 8) + "..." + value.substring(value.length() - 8);
    }
}
