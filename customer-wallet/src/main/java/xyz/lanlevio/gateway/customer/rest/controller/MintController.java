package xyz.lanlevio.gateway.customer.rest.controller;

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
import xyz.lanlevio.gateway.customer.rest.CallerIdentity;
import xyz.lanlevio.gateway.customer.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;

/**
 * REST controller for managing trusted mints in the wallet.
 *
 * <p>Provides operations to list, add, retrieve, and remove mints used for
 * Cashu token operations.
 *
 * <h2>API Endpoints</h2>
 * <ul>
 *   <li>GET /api/v1/wallet/mints - List all trusted mints</li>
 *   <li>POST /api/v1/wallet/mints - Add a new trusted mint</li>
 *   <li>GET /api/v1/wallet/mints/{mintUrl} - Get mint details</li>
 *   <li>DELETE /api/v1/wallet/mints/{mintUrl} - Remove a mint</li>
 * </ul>
 *
 * <h2>Security</h2>
 * <ul>
 *   <li>All endpoints require a resolvable caller identity</li>
 *   <li>Adding and removing mints is audited</li>
 * </ul>
 *
 * @see WalletPort
 * @see MintInfoResponse
 */
@RestController
@RequestMapping("/api/v1/wallet/mints")
public class MintController {

    private static final Logger LOGGER = LoggerFactory.getLogger(MintController.class);

    private final WalletPort walletPort;
    private final AuditLogger auditLogger;

    /**
     * Creates a new MintController with the specified wallet backend.
     *
     * @param walletPort the wallet port for mint operations
     * @param auditLogger the audit logger for mint operations
     */
    public MintController(WalletPort walletPort, AuditLogger auditLogger) {
        this.walletPort = walletPort;
        this.auditLogger = auditLogger;
    }

    /**
     * Lists all trusted mints in the wallet.
     *
     * @return ResponseEntity containing the list of trusted mints
     */
    @GetMapping
    public ResponseEntity<MintListResponse> listMints() {
        // The caller id is resolved before any wallet access, so an unauthenticated request never
        // reaches the port.
        String clientId = CallerIdentity.require();
        LOGGER.debug("list_mints_request client_id={}", clientId);

        List<MintInfoResponse> mints = walletPort.listMints();
        MintListResponse response = MintListResponse.of(mints);

        return ResponseEntity.ok(response);
    }

    /**
     * Adds a new trusted mint to the wallet.
     *
     * @param request the add mint request containing mint URL and optional alias
     * @param requestId optional client-provided request ID for tracing
     * @return ResponseEntity containing the added mint information
     */
    @PostMapping
    public ResponseEntity<MintInfoResponse> addMint(
            @Valid @RequestBody AddMintRequest request,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.require();
        // The caller-supplied alias and mint URL are logged at info level exactly as received.
        LOGGER.info("add_mint_request client_id={} mint_url={} alias={} request_id={}",
            clientId, request.mintUrl(), request.alias(), requestId);

        MintInfoResponse response = walletPort.addMint(request);

        // The audit record is written only after addMint returns, and always with success=true. If
        // addMint throws, no audit entry is written.
        auditLogger.logWalletOperation(clientId, requestId, "add_mint",
            0L, // No proof count for mint addition
            null, // No input proofs for add mint
            true);

        // Returns 201 with the mint in the body and no Location header.
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Gets details for a specific mint.
     *
     * <p>The mint URL in the path must be URL-encoded.
     *
     * @param mintUrl the URL-encoded mint URL to look up
     * @return ResponseEntity containing the mint information
     * @throws ResourceNotFoundException if the mint is not found
     */
    @GetMapping("/{mintUrl}")
    public ResponseEntity<MintInfoResponse> getMint(@PathVariable("mintUrl") String mintUrl) {
        // The path value is decoded with form rules: '+' becomes a space, and a malformed '%'
        // escape makes URLDecoder throw IllegalArgumentException.
        String clientId = CallerIdentity.require();

        // URL-decode the mint URL from the path
        String decodedUrl = URLDecoder.decode(mintUrl, StandardCharsets.UTF_8);
        LOGGER.debug("get_mint_request client_id={} mint_url={}", clientId, decodedUrl);

        // An absent mint maps to ResourceNotFoundException rather than an empty body.
        MintInfoResponse response = walletPort.getMintInfo(decodedUrl)
            .orElseThrow(() -> ResourceNotFoundException.mint(decodedUrl));

        return ResponseEntity.ok(response);
    }

    /**
     * Removes a mint from the wallet's trusted list.
     *
     * <p>The mint URL in the path must be URL-encoded.
     *
     * @param mintUrl the URL-encoded mint URL to remove
     * @param requestId optional client-provided request ID for tracing
     * @return ResponseEntity with no content on success
     */
    @DeleteMapping("/{mintUrl}")
    public ResponseEntity<Void> removeMint(
            @PathVariable("mintUrl") String mintUrl,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.require();

        // URL-decode the mint URL from the path
        String decodedUrl = URLDecoder.decode(mintUrl, StandardCharsets.UTF_8);
        LOGGER.info("remove_mint_request client_id={} mint_url={} request_id={}",
            clientId, decodedUrl, requestId);

        // The port's outcome is not inspected here. Only an exception stops the audit entry and
        // the 204 response.
        walletPort.removeMint(decodedUrl);

        auditLogger.logWalletOperation(clientId, requestId, "remove_mint",
            0L, // No proof count for mint removal
            null, // No input proofs for remove mint
            true);

        // Success returns 204 with no body.
        return ResponseEntity.noContent().build();
    }
}
