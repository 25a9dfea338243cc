package xyz.lanlevio.gateway.api.port;

import xyz.lanlevio.gateway.api.dto.sync.EmergencySyncRequest;
import xyz.lanlevio.gateway.api.dto.sync.EmergencySyncResponse;

/**
 * Port for processing emergency offline sync events.
 */
public interface EmergencySyncPort {
    /**
     * Takes and returns a single request/response pair, not a batch.
     */
    EmergencySyncResponse processEmergencySync(EmergencySyncRequest request);
}
