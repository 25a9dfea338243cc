package xyz.lanlevio.gateway.portal.rest.service;

import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.portal.PortalSyncStatusResponse;
import xyz.lanlevio.gateway.api.port.PortalSyncPort;

/**
 * Default implementation of {@link PortalSyncPort} backed by a
 * {@link PortalSyncWatermark}.
 *
 * <p>Readiness is answered by reading the watermark and comparing it against
 * the staleness window.
 *
 * <p>A merchant that has never had an event recorded is reported as
 * <em>not</em> ready by {@link #isReady(String)}, and the status response
 * reports it as backfilling, as the composite dashboard does.
 */
@Service
public class PortalSyncService implements PortalSyncPort {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortalSyncService.class);

    private final PortalSyncWatermark watermark;

    public PortalSyncService(PortalSyncWatermark watermark) {
        this.watermark = watermark;
    }

    @Override
    public PortalSyncStatusResponse getSyncStatus(String pubkey) {
        // With no recorded event the merchant is not ready, so the response carries no timestamp.
        Optional<Instant> lastEvent = watermark.lastEventAt(pubkey);
        if (lastEvent.isEmpty()) {
            LOGGER.debug("portal_sync_status pubkey={} state=awaiting_first_event", truncate(pubkey));
            return PortalSyncStatusResponse.backfilling(0, 5);
        }
        Instant last = lastEvent.get();
        LOGGER.debug("portal_sync_status pubkey={} last_event_at={}", truncate(pubkey), last);
        return PortalSyncStatusResponse.ready(last);
    }

    @Override
    public boolean isReady(String pubkey) {
        // Delegates so that the staleness rule lives only in the watermark.
        return watermark.isReady(pubkey);
    }

    /**
     * Shortens keys for logs. Keys of up to 16 characters are logged whole; longer ones become the
     * first 8 characters plus "...", so a 64-character key logs as 11 characters. Null passes
     * through.
     */
    private static String truncate(String pubkey) {
        if (pubkey == null || pubkey.length() <= 16) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }
}
