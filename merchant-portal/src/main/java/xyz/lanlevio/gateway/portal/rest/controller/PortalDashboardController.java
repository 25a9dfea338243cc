package xyz.lanlevio.gateway.portal.rest.controller;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.portal.PortalActivityResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalDashboardCompositeResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalDashboardResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalExpiringResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalStatusResponse;
import xyz.lanlevio.gateway.api.dto.portal.PortalSyncStatusResponse;
import xyz.lanlevio.gateway.api.port.PortalDashboardPort;
import xyz.lanlevio.gateway.api.port.PortalSyncPort;
import xyz.lanlevio.gateway.portal.rest.exception.AuthenticationRequiredException;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * Portal dashboard read endpoints.
 *
 * <p>All endpoints:
 * <ul>
 *   <li>Resolve merchant pubkey from the authenticated principal (never client input)</li>
 *   <li>Default time window to last 30 days when {@code from}/{@code to} omitted</li>
 *   <li>Read from {@link xyz.lanlevio.gateway.api.port.PortalDashboardPort} and
 *       {@link xyz.lanlevio.gateway.api.port.PortalSyncPort}</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/portal")
@PreAuthorize("hasAuthority('coupon:issue')")
public class PortalDashboardController {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortalDashboardController.class);

    /**
     * Fallback width of the reporting window. With only `to` given, the window is the 30 days
     * ending at `to`; with neither given, it is the 30 days ending now.
     */
    private static final Duration DEFAULT_RANGE = Duration.ofDays(30);

    private final PortalDashboardPort dashboardPort;
    private final PortalSyncPort syncPort;

    /**
     * Creates the dashboard controller.
     *
     * @param dashboardPort dashboard aggregation port
     * @param syncPort      sync status port
     */
    public PortalDashboardController(PortalDashboardPort dashboardPort, PortalSyncPort syncPort) {
        // Both ports come in through the constructor, and every endpoint reads through them only.
        this.dashboardPort = dashboardPort;
        this.syncPort = syncPort;
    }

    // ------------------------------------------------------------------ //
    // Endpoints                                                           //
    // ------------------------------------------------------------------ //

    /**
     * Returns sync status for the authenticated merchant.
     *
     * @return 200 with sync status DTO
     */
    @GetMapping("/sync-status")
    public ResponseEntity<PortalSyncStatusResponse> getSyncStatus() {
        // The merchant is always taken from the authenticated principal; no endpoint accepts a
        // pubkey parameter.
        String pubkey = requirePubkey();
        // Only the shortened key is logged, never the full pubkey.
        LOGGER.info("portal_sync_status pubkey={}", truncate(pubkey));

        PortalSyncStatusResponse status = syncPort.getSyncStatus(pubkey);
        return ResponseEntity.ok(status);
    }

    /**
     * Returns aggregated KPIs plus status counts.
     *
     * <p>Returns 202 Accepted if initial sync has not completed (caller should retry).
     * Returns 200 OK when ready.
     *
     * @param from optional ISO-8601 period start
     * @param to   optional ISO-8601 period end
     * @return 200 with dashboard DTO, or 202 with sync-status DTO if not ready
     */
    @GetMapping("/dashboard")
    public ResponseEntity<?> getDashboard(
            @RequestParam(value = "from", required = false) Instant from,
            @RequestParam(value = "to", required = false) Instant to) {

        String pubkey = requirePubkey();
        // `to` falls back to now first, because the `from` fallback is measured back from
        // `effectiveTo`, not from now. Neither bound is checked or reordered here.
        Instant effectiveTo = to != null ? to : Instant.now();
        Instant effectiveFrom = from != null ? from : effectiveTo.minus(DEFAULT_RANGE);

        // Cold start: return 202 if not synced
        if (!syncPort.isReady(pubkey)) {
            // While the projection is not ready, the body is the sync status rather than the
            // dashboard DTO, which is why the return type is `ResponseEntity<?>`.
            PortalSyncStatusResponse syncStatus = syncPort.getSyncStatus(pubkey);
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(syncStatus);
        }

        PortalDashboardResponse response = dashboardPort.getDashboard(pubkey, effectiveFrom, effectiveTo);
        return ResponseEntity.ok(response);
    }

    /**
     * Returns time-bucketed event counts.
     *
     * @param from optional ISO-8601 period start
     * @param to   optional ISO-8601 period end
     * @return 200 with activity DTO
     */
    @GetMapping("/dashboard/activity")
    public ResponseEntity<PortalActivityResponse> getActivity(
            @RequestParam(value = "from", required = false) Instant from,
            @RequestParam(value = "to", required = false) Instant to) {

        // Same window defaults as the dashboard endpoint, but there is no readiness check.
        // Activity is served even before the initial sync completes.
        String pubkey = requirePubkey();
        Instant effectiveTo = to != null ? to : Instant.now();
        Instant effectiveFrom = from != null ? from : effectiveTo.minus(DEFAULT_RANGE);

        PortalActivityResponse response = dashboardPort.getActivity(pubkey, effectiveFrom, effectiveTo);
        return ResponseEntity.ok(response);
    }

    /**
     * Returns current voucher status counts.
     *
     * @return 200 with status DTO
     */
    @GetMapping("/dashboard/status")
    public ResponseEntity<PortalStatusResponse> getStatus() {
        // No window applies here; status counts are current totals for the merchant.
        String pubkey = requirePubkey();
        PortalStatusResponse response = dashboardPort.getStatus(pubkey);
        return ResponseEntity.ok(response);
    }

    /**
     * Returns the fused composite dashboard: KPIs + activity + status + expiring + liability
     * in a single call.
     *
     * <p>Sync-status is included server-side: when the merchant's projection is not yet
     * ready the response carries a backfilling sync status.
     *
     * @param from               optional ISO-8601 period start (defaults to {@code to - 30 days})
     * @param to                 optional ISO-8601 period end (defaults to now)
     * @param expiringWithinDays horizon for the embedded expiring-list (default 7)
     * @param expiringLimit      max rows in the embedded expiring-list (default 5)
     * @param currency           optional currency label applied to dashboard and liability
     *                           when the projection has no issued vouchers and reports "sat"
     * @return 200 with composite DTO
     */
    @GetMapping("/dashboard/composite")
    public ResponseEntity<?> getComposite(
            @RequestParam(value = "from", required = false) Instant from,
            @RequestParam(value = "to", required = false) Instant to,
            @RequestParam(value = "expiring_within_days", defaultValue = "7") int expiringWithinDays,
            @RequestParam(value = "expiring_limit", defaultValue = "5") int expiringLimit,
            @RequestParam(value = "currency", required = false) String currency) {

        // Unlike `/dashboard`, this endpoint never answers 202. Readiness is reported only through
        // `sync_status` in the body.
        String pubkey = requirePubkey();
        Instant effectiveTo = to != null ? to : Instant.now();
        Instant effectiveFrom = from != null ? from : effectiveTo.minus(DEFAULT_RANGE);

        // Always 200 here; the backfill flag inside sync_status tells the SPA what to render.
        PortalDashboardCompositeResponse response = dashboardPort.getComposite(
                pubkey, effectiveFrom, effectiveTo, expiringWithinDays, expiringLimit);

        // A not-ready merchant gets a synthesized backfilling status instead of the port's status.
        PortalSyncStatusResponse syncStatus = syncPort.isReady(pubkey)
                ? syncPort.getSyncStatus(pubkey)
                : PortalSyncStatusResponse.backfilling(0, 5);

        // Override currency on dashboard + liability when the caller passed a value and
        // the projection still reports the "sat" default with nothing issued.
        PortalDashboardResponse dashboard = response.dashboard();
        // Starts as the projection's own currency. It is replaced only under the three conditions
        // below, and the liability section is aligned to it afterwards.
        String effectiveCurrency = dashboard.currency();
        if (currency != null && !currency.isBlank() && "sat".equals(effectiveCurrency)
                && dashboard.vouchersIssued() == 0) {
            // Projection is empty + currency was explicitly provided → trust the caller
            effectiveCurrency = currency;
            // The record is rebuilt with every field copied in constructor order and only the
            // currency swapped. Any field added to `PortalDashboardResponse` must be added here
            // too.
            dashboard = new PortalDashboardResponse(
                    dashboard.vouchersIssued(),
                    dashboard.vouchersRedeemed(),
                    dashboard.redemptionRate(),
                    dashboard.valueIssuedMinor(),
                    dashboard.valueRedeemedMinor(),
                    effectiveCurrency,
                    dashboard.issuedTrend(),
                    dashboard.redemptionRateTrend(),
                    dashboard.valueIssuedTrend(),
                    dashboard.avgDaysToRedemption(),
                    dashboard.valueRedeemedTrend(),
                    dashboard.valueBurnedMinor(),
                    dashboard.burnsPending(),
                    dashboard.burnsFailed()
            );
        }
        PortalDashboardCompositeResponse.LiabilitySection liability = response.liability();
        // The liability section is realigned whenever its currency differs from the dashboard's,
        // even when no override happened. A null liability stays null.
        if (liability != null && !effectiveCurrency.equals(liability.currency())) {
            liability = new PortalDashboardCompositeResponse.LiabilitySection(
                    liability.outstandingValueMinor(),
                    effectiveCurrency,
                    liability.activeVouchers()
            );
        }

        // Synthesize alerts from the assembled state
        List<PortalDashboardCompositeResponse.AlertItem> alerts = new ArrayList<>();
        // Alerts from the port come first; the synthesized alerts are appended after them.
        if (response.alerts() != null) {
            alerts.addAll(response.alerts());
        }
        // The number in the message is the size of the embedded expiring list, which the port is
        // given `expiringLimit` for. It is not a total across all vouchers.
        if (!response.expiring().vouchers().isEmpty()) {
            alerts.add(new PortalDashboardCompositeResponse.AlertItem(
                    "expiring_vouchers",
                    "warning",
                    response.expiring().vouchers().size() + " vouchers are expiring soon"
            ));
        }
        // Revoked vouchers only raise an informational alert, not a warning.
        if (response.status().revoked() > 0) {
            alerts.add(new PortalDashboardCompositeResponse.AlertItem(
                    "revoked_vouchers",
                    "info",
                    response.status().revoked() + " vouchers are currently revoked"
            ));
        }

        // Activity, status, expiring and recent burns pass through unchanged. The dashboard,
        // liability, sync status and alerts are the adjusted versions.
        PortalDashboardCompositeResponse enriched = new PortalDashboardCompositeResponse(
                dashboard,
                response.activity(),
                response.status(),
                response.expiring(),
                liability,
                syncStatus,
                alerts,
                response.recentBurns()
        );

        return ResponseEntity.ok(enriched);
    }

    /**
     * Returns vouchers expiring within a configurable window.
     *
     * @param withinDays max days ahead to include (default 7)
     * @param limit      max results (default 20)
     * @return 200 with expiring-vouchers DTO
     */
    @GetMapping("/dashboard/expiring")
    public ResponseEntity<PortalExpiringResponse> getExpiring(
            @RequestParam(value = "within_days", defaultValue = "7") int withinDays,
            @RequestParam(value = "limit", defaultValue = "20") int limit) {

        String pubkey = requirePubkey();

        // `withinDays` and `limit` reach the port exactly as sent, with defaults of 7 and 20.
        PortalExpiringResponse response = dashboardPort.getExpiring(pubkey, withinDays, limit);
        return ResponseEntity.ok(response);
    }

    // ------------------------------------------------------------------ //
    // Helpers                                                             //
    // ------------------------------------------------------------------ //

    private String requirePubkey() {
        // A request with no Nostr pubkey in the security context fails here, before any port is
        // called.
        return SecurityContext.getCurrentNostrPubkey()
                .orElseThrow(() -> new AuthenticationRequiredException());
    }

    private String truncate(String pubkey) {
        // Keys longer than 16 characters keep their first 8 plus "...". For example, a
        // 64-character key is logged as 11 characters. Shorter keys and null are returned
        // unchanged.
        if (pubkey != null && pubkey.length() > 16) {
            return pubkey.substring(0, 8) + "...";
        }
        return pubkey;
    }
}
