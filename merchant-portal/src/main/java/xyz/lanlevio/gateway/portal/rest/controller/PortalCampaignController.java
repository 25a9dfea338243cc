/*
 * Exposes campaign-builder endpoints for create, list, read, update, delete, metrics and CSV
 * export, each a thin pass-through to PortalCampaignPort. Every handler first resolves the
 * caller's pubkey through requirePubkey and hands it to the port along with the path id and body,
 * so the port receives the caller identity on every call. Create and update share one extra check,
 * made before the port is reached, that the start date does not follow the end date. The export
 * handler also shapes the download headers.
 */
package xyz.lanlevio.gateway.portal.rest.controller;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignPerformance;
import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignRequest;
import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalCampaignSummary;
import xyz.lanlevio.gateway.api.port.PortalCampaignPort;
import xyz.lanlevio.gateway.portal.rest.exception.AuthenticationRequiredException;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST controller for campaign-builder CRUD at /api/v1/portal/campaigns.
 *
 * <p>Auth: requires the {@code coupon:issue} authority. Every operation is
 * scoped to the authenticated caller's Nostr pubkey (read from
 * {@link SecurityContext}).
 *
 * <p>Thread-safe; instances are stateless.
 */
@RestController
@RequestMapping("/api/v1/portal/campaigns")
@PreAuthorize("hasAuthority('coupon:issue')")
public class PortalCampaignController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortalCampaignController.class);

    /**
     * Sole collaborator: every read and write of campaign data goes through this port, and the
     * controller keeps no other state.
     */
    private final PortalCampaignPort campaignPort;

    public PortalCampaignController(PortalCampaignPort campaignPort) {
        this.campaignPort = campaignPort;
    }

    /** {@code POST /api/v1/portal/campaigns} — create a campaign. */
    @PostMapping
    public ResponseEntity<PortalCampaignResponse> create(
            @Valid @RequestBody PortalCampaignRequest request) {
        // Resolved before the date check, so a request with no pubkey fails as unauthenticated
        // even when its dates are also out of order.
        String pubkey = requirePubkey();
        // isAfter is strict, so equal start and end values pass. Only a start later than the end
        // is rejected, and that happens before anything goes through the port.
        if (request.startDate().isAfter(request.endDate())) {
            throw new IllegalArgumentException("start_date must be on or before end_date");
        }
        PortalCampaignResponse response = campaignPort.create(pubkey, request);
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /** {@code GET /api/v1/portal/campaigns} — list campaigns of the caller. */
    @GetMapping
    public ResponseEntity<CampaignListResponse> list() {
        String pubkey = requirePubkey();
        List<PortalCampaignSummary> campaigns = campaignPort.list(pubkey);
        // Wrapped in a record so the body is a JSON object with an items field rather than a bare
        // array.
        return ResponseEntity.ok(new CampaignListResponse(campaigns));
    }

    /** {@code GET /api/v1/portal/campaigns/{id}} — fetch a single campaign. */
    @GetMapping("/{id}")
    public ResponseEntity<PortalCampaignSummary> get(@PathVariable String id) {
        String pubkey = requirePubkey();
        PortalCampaignSummary summary = campaignPort.get(pubkey, id);
        return ResponseEntity.ok(summary);
    }

    /** {@code PUT /api/v1/portal/campaigns/{id}} — update a campaign. */
    @PutMapping("/{id}")
    public ResponseEntity<PortalCampaignResponse> update(
            @PathVariable String id,
            @Valid @RequestBody PortalCampaignRequest request) {
        String pubkey = requirePubkey();
        // Same ordering rule as create, checked before the port sees the update, so an
        // out-of-order range is never passed on.
        if (request.startDate().isAfter(request.endDate())) {
            throw new IllegalArgumentException("start_date must be on or before end_date");
        }
        PortalCampaignResponse response = campaignPort.update(pubkey, id, request);
        return ResponseEntity.ok(response);
    }

    /** {@code DELETE /api/v1/portal/campaigns/{id}} — delete a campaign. */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable String id) {
        String pubkey = requirePubkey();
        campaignPort.delete(pubkey, id);
        return ResponseEntity.noContent().build();
    }

    /** {@code GET /api/v1/portal/campaigns/{id}/performance} — read campaign metrics. */
    @GetMapping("/{id}/performance")
    public ResponseEntity<PortalCampaignPerformance> getPerformance(@PathVariable String id) {
        String pubkey = requirePubkey();
        PortalCampaignPerformance performance = campaignPort.getCampaignPerformance(pubkey, id);
        return ResponseEntity.ok(performance);
    }

    /** {@code GET /api/v1/portal/campaigns/{id}/export.csv} — export the campaign as CSV. */
    @GetMapping(value = "/{id}/export.csv", produces = "text/csv")
    public ResponseEntity<String> exportCsv(@PathVariable String id) {
        String pubkey = requirePubkey();
        String csv = campaignPort.exportCampaignCsv(pubkey, id);
        // The id is stripped of every character other than ASCII letters, digits, hyphen and
        // underscore before it goes into the quoted filename, so it cannot close the quotes or add
        // header parameters. For example, id ab/c"1 yields campaign-abc1.csv, and an id with no
        // allowed characters yields campaign-.csv. The Content-Type header adds the UTF-8 charset
        // that the produces value does not name.
        return ResponseEntity.ok()
                .header("Content-Type", "text/csv; charset=UTF-8")
                .header("Content-Disposition",
                        "attachment; filename=\"campaign-" + id.replaceAll("[^a-zA-Z0-9\\-_]", "") + ".csv\"")
                .body(csv);
    }

    /** Wrapper to give the list a stable JSON shape. */
    public record CampaignListResponse(
            @JsonProperty("items") List<PortalCampaignSummary> items
    ) {}

    /**
     * Campaigns are scoped by the caller's Nostr pubkey.
     */
    private String requirePubkey() {
        // Throws AuthenticationRequiredException when no pubkey is present, so no handler ever
        // passes a null caller to the port.
        return SecurityContext.getCurrentNostrPubkey()
                .orElseThrow(AuthenticationRequiredException::new);
    }
}
