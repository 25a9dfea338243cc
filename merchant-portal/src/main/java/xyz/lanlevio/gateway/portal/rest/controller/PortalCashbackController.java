/*
 * Forwards cashback generate, read, status, revoke and list requests to CashbackService, passing
 * the caller's pubkey as the tenant argument on each call. The sync endpoint only checks
 * authentication and always answers true. Failures raised as CashbackException, including the
 * missing-pubkey case from requirePubkey, are turned into an error envelope by the local handler.
 */
package xyz.lanlevio.gateway.portal.rest.controller;

import jakarta.validation.Valid;

import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.portal.rest.cashback.CashbackDtos;
import xyz.lanlevio.gateway.portal.rest.cashback.CashbackException;
import xyz.lanlevio.gateway.portal.rest.cashback.CashbackService;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * Cashback coupon service surface.
 *
 * <p>Routes:
 * <pre>
 *   POST   /api/v1/portal/cashback/generate
 *   GET    /api/v1/portal/cashback/{id}
 *   GET    /api/v1/portal/cashback/{id}/status
 *   POST   /api/v1/portal/cashback/{id}/revoke
 *   GET    /api/v1/portal/cashback
 *   POST   /api/v1/portal/cashback/sync
 * </pre>
 *
 * <p>The authenticated Nostr pubkey is the request's "tenant" (the operator).
 * Handlers resolve it via
 * {@link SecurityContext#getCurrentNostrPubkey()}.
 *
 * <p>Thread-safe; instances are stateless. {@link CashbackException}s map to
 * an error envelope with the exception's status.
 */
@RestController
@RequestMapping("/api/v1/portal/cashback")
@PreAuthorize("hasAuthority('coupon:issue')")
public class PortalCashbackController {

    private final CashbackService service;

    public PortalCashbackController(CashbackService service) {
        this.service = service;
    }

    /**
     * Answers 200 OK with the service result rather than 201 Created.
     */
    @PostMapping("/generate")
    public ResponseEntity<CashbackDtos.CashbackResponse> generate(
            @Valid @RequestBody CashbackDtos.GenerateRequest req) {
        return ResponseEntity.ok(service.generate(req, requirePubkey()));
    }

    /**
     * The id binds as a UUID, so a path segment that is not a valid UUID fails conversion before
     * this method runs.
     */
    @GetMapping("/{cashbackId}")
    public CashbackDtos.CashbackResponse get(@PathVariable UUID cashbackId) {
        return service.get(cashbackId, requirePubkey());
    }

    @GetMapping("/{cashbackId}/status")
    public CashbackDtos.StatusResponse status(@PathVariable UUID cashbackId) {
        return service.getStatus(cashbackId, requirePubkey());
    }

    @PostMapping("/{cashbackId}/revoke")
    public CashbackDtos.CashbackResponse revoke(@PathVariable UUID cashbackId) {
        return service.revoke(cashbackId, requirePubkey());
    }

    /**
     * Mapped to both the empty path and a trailing slash so either form reaches the list. limit is
     * passed through unchanged (50 when omitted), and before is null when absent.
     */
    @GetMapping({"", "/"})
    public CashbackDtos.ListResponse list(
            @RequestParam(value = "limit", defaultValue = "50") int limit,
            @RequestParam(value = "before", required = false) UUID before) {
        return service.list(requirePubkey(), limit, before);
    }

    /**
     * Sync signal. The request body is ignored; the caller only needs to be
     * authenticated.
     */
    @PostMapping("/sync")
    public CashbackDtos.SyncResponse sync(@RequestBody Object body) {
        // The result is discarded; the call exists only to throw when the caller has no pubkey.
        requirePubkey();
        return new CashbackDtos.SyncResponse(true);
    }

    /**
     * Declared on this controller, so it covers only exceptions thrown from these handlers. The
     * envelope carries the exception's code, message and retryable flag, and the response uses the
     * exception's own HTTP status.
     */
    @ExceptionHandler(CashbackException.class)
    public ResponseEntity<CashbackDtos.ErrorEnvelope> handle(CashbackException e) {
        return ResponseEntity.status(e.httpStatus())
                .body(new CashbackDtos.ErrorEnvelope(e.code(), e.getMessage(), e.retryable()));
    }

    /**
     * Throws CashbackException rather than a generic authentication error so the local handler
     * renders it as status 401, code UNAUTHENTICATED, retryable false.
     */
    private static String requirePubkey() {
        return SecurityContext.getCurrentNostrPubkey()
                .orElseThrow(() -> new CashbackException("UNAUTHENTICATED",
                        "missing pubkey", false, HttpStatus.UNAUTHORIZED));
    }
}
