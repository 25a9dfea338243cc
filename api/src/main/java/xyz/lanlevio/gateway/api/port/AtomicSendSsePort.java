package xyz.lanlevio.gateway.api.port;

import xyz.lanlevio.gateway.api.dto.atomic.send.AtomicSendResponse;

/**
 * Port for broadcasting atomic send status change events to connected SSE clients.
 */
public interface AtomicSendSsePort {

    /**
     * Keyed by receive ID and sends the full response.
     */
    void notifyStatusChange(String receiveId, AtomicSendResponse response);
}
