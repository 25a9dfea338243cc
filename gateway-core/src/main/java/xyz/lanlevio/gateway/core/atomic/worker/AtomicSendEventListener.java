/*
 * Does for sends what the purchase listener does for purchases. A SendWorkAvailableEvent triggers
 * AtomicSendService.processSendWork, and a SendStateChangedEvent re-reads the send's status and
 * pushes it through the optional SSE port. The work handler uses a plain @EventListener, so it
 * runs as soon as the event is published rather than after a surrounding commit.
 */
package xyz.lanlevio.gateway.core.atomic.worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.port.AtomicSendSsePort;
import xyz.lanlevio.gateway.core.atomic.service.AtomicSendService;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendStateMachine;
import xyz.lanlevio.gateway.core.atomic.statemachine.SendWorkAvailableEvent;

@Component
public class AtomicSendEventListener {

    private static final Logger log = LoggerFactory.getLogger(AtomicSendEventListener.class);

    private final AtomicSendService sendService;
    /**
     * Null when no AtomicSendSsePort bean exists, because the setter is then never called.
     */
    private AtomicSendSsePort ssePort;

    public AtomicSendEventListener(AtomicSendService sendService) {
        this.sendService = sendService;
    }

    @Autowired(required = false)
    public void setSsePort(AtomicSendSsePort ssePort) {
        this.ssePort = ssePort;
    }

    @Async
    @EventListener
    public void onSendStateChanged(SendStateMachine.SendStateChangedEvent event) {
        if (ssePort == null) return;
        try {
            // An empty status sends no notification.
            sendService.getStatus(event.sendId())
                    .ifPresent(status -> ssePort.notifyStatusChange(event.sendId(), status));
        } catch (Exception e) {
            log.warn("atomic_send_event_handler_failed send_id={} error={}",
                    event.sendId(), e.getMessage());
        }
    }

    @Async
    @EventListener
    public void onSendWorkAvailable(SendWorkAvailableEvent event) {
        log.info("atomic_send_work_wakeup send_id={}", event.sendId());
        try {
            sendService.processSendWork(event.sendId());
        } catch (Exception e) {
            // Failures are logged with their stack trace; nothing here retries the work.
            log.error("atomic_send_work_failed send_id={} error={}",
                    event.sendId(), e.getMessage(), e);
        }
    }
}
