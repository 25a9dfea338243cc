package xyz.lanlevio.gateway.api.port;

import xyz.lanlevio.gateway.api.dto.portal.PortalSyncStatusResponse;

/**
 * Port for checking local recovery storage sync status.
 */
public interface PortalSyncPort {

    PortalSyncStatusResponse getSyncStatus(String pubkey);

    /**
     * Yes/no form of the status that getSyncStatus returns in full.
     */
    boolean isReady(String pubkey);
}
