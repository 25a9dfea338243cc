package xyz.lanlevio.gateway.rest.controller;

import jakarta.validation.Valid;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.mint.AddMintRequest;
import xyz.lanlevio.gateway.api.dto.mint.MintInfoResponse;
import xyz.lanlevio.gateway.api.dto.mint.MintListResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST controller for Cashu mint management.
 *
 * <p>Provides endpoints for listing, adding, and removing Cashu mints
 * from the wallet.
 *
 * <h3>Security:</h3>
 * <ul>
 *   <li>Mint add and remove operations are audited</li>
 * </ul>
 *
 * @see AddMintRequest
 * @see MintInfoResponse
 */
@RestController
@RequestMapping("/api/v1/wallet/mints")
public class MintController {

    private static final Logger LOGGER = LoggerFactory.getLogger(MintController.class);

    private final WalletPort walletPort;
    private final AuditLogger auditLogger;

    /**
     * Creates a new MintController.
     *
     * @param walletPort  the wallet port for mint operations
     * @param auditLogger the security audit logger
     */
    public MintController(WalletPort walletPort, AuditLogger auditLogger) {
        this.walletPort = walletPort;
        this.auditLogger = auditLogger;
    }

    /**
     * Lists all configured mints.
     *
     * <p>Returns all Cashu mints configured in the wallet.
     *
     * @return list of configured mints
     */
    @GetMapping
    public ResponseEntity<MintListResponse> listMints() {
        // The client id is used only for the debug log here. Listing is not audited.
        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.debug("list_mints_request client_id={}", clientId);

        List<MintInfoResponse> mints = walletPort.listMints();
        MintListResponse response = MintListResponse.of(mints);
        return ResponseEntity.ok(response);
    }

    /**
     * Adds a new mint to the wallet.
     *
     * @param request   the mint addition request
     * @param requestId optional request correlation ID
     * @return the added mint details
     */
    @PostMapping
    public ResponseEntity<MintInfoResponse> addMint(
            @Valid @RequestBody AddMintRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        // The mint URL and alias are logged in full. No passphrase or token is part of this
        // request.
        LOGGER.info("add_mint_request client_id={} mint_url={} alias={} request_id={}",
                clientId, request.mintUrl(), request.alias(), requestId);

        // If addMint throws, the exception propagates and no audit entry is written, so the audit
        // log holds only successful additions.
        MintInfoResponse response = walletPort.addMint(request);

        // Mint operations move no funds, so the amount is 0 and the second value is null.
        auditLogger.logWalletOperation(clientId, requestId, "add_mint", 0L, null, true);

        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Gets mint details.
     *
     * <p>Returns information about a specific configured mint.
     *
     * @param mintUrl the mint URL (URL-encoded)
     * @return the mint details
     */
    @GetMapping("/{mintUrl}")
    public ResponseEntity<MintInfoResponse> getMint(@PathVariable("mintUrl") String mintUrl) {
        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        // The path segment is percent-decoded before lookup, so a mint URL must arrive encoded,
        // with "%3A%2F%2F" becoming "://". URLDecoder also turns '+' into a space.
        String decodedUrl = URLDecoder.decode(mintUrl, StandardCharsets.UTF_8);
        LOGGER.debug("get_mint_request client_id={} mint_url={}", clientId, decodedUrl);

        // An unknown mint becomes ResourceNotFoundException instead of an empty 200.
        MintInfoResponse response = walletPort.getMintInfo(decodedUrl)
                .orElseThrow(() -> ResourceNotFoundException.mint(decodedUrl));

        return ResponseEntity.ok(response);
    }

    /**
     * Removes a mint from the wallet.
     *
     * <p>Removes a mint from the wallet configuration.
     *
     * @param mintUrl   the mint URL (URL-encoded)
     * @param requestId optional request correlation ID
     * @return no content on success
     */
    @DeleteMapping("/{mintUrl}")
    public ResponseEntity<Void> removeMint(
            @PathVariable("mintUrl") String mintUrl,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        // The same decoding as getMint is applied, so the identical encoded value addresses the
        // mint in both endpoints.
        String decodedUrl = URLDecoder.decode(mintUrl, StandardCharsets.UTF_8);
        LOGGER.info("remove_mint_request client_id={} mint_url={} request_id={}",
                clientId, decodedUrl, requestId);

        // No not-found check is made here. Whatever removeMint does for an unknown URL decides the
        // outcome, and the success audit below runs whenever it returns normally.
        walletPort.removeMint(decodedUrl);

        auditLogger.logWalletOperation(clientId, requestId, "remove_mint", 0L, null, true);

        return ResponseEntity.noContent().build();
    }
}
