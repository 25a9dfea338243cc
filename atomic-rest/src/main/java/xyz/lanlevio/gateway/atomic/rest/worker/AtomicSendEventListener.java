/*
 * Routes two send events to AtomicSendService on async threads. A state change triggers a fresh
 * status lookup that is pushed through the optional SSE port, and a work-available event triggers
 * processSendWork. Unlike the purchase listener, both handlers use plain @EventListener, so they
 * fire as soon as the event is published, even inside an uncommitted transaction.
 */
package xyz.lanlevio.gateway.atomic.rest.worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.port.AtomicSendSsePort;
import xyz.lanlevio.gateway.atomic.rest.service.AtomicSendService;
import xyz.lanlevio.gateway.atomic.rest.statemachine.SendStateMachine;
import xyz.lanlevio.gateway.atomic.rest.statemachine.SendWorkAvailableEvent;

/**
 * Listens for atomic send state changes and pushes SSE events, and processes
 * send work when it becomes available.
 */
@Component
public class AtomicSendEventListener {

    private static final Logger log = LoggerFactory.getLogger(AtomicSendEventListener.class);

    private final AtomicSendService sendService;
    /**
     * This field is not final and stays null when no AtomicSendSsePort bean exists, which turns
     * status pushes into no-ops.
     */
    private AtomicSendSsePort ssePort;

    public AtomicSendEventListener(AtomicSendService sendService) {
        this.sendService = sendService;
    }

    /**
     * Use setter injection so this bean doesn't depend on AtomicSendSsePort
     * being present in the context.
     */
    @Autowired(required = false)
    public void setSsePort(AtomicSendSsePort ssePort) {
        this.ssePort = ssePort;
    }

    @Async
    @EventListener
    public void onSendStateChanged(SendStateMachine.SendStateChangedEvent event) {
        // With no port there is nobody to notify, so returning here also skips the status lookup.
        if (ssePort == null) {
            return;
        }
        try {
            // The status is re-read from the service rather than taken from the event, so the push
            // carries the current stored state; an empty result sends nothing.
            sendService.getStatus(event.sendId()).ifPresent(response ->
                    ssePort.notifyStatusChange(event.sendId(), response));
        } catch (Exception e) {
            // A failed push is logged at warn without a stack trace and dropped.
            log.warn("atomic_send_event_handler_failed send_id={} error={}", event.sendId(), e.getMessage());
        }
    }

    @Async
    @EventListener
    public void onSendWorkAvailable(SendWorkAvailableEvent event) {
        log.info("atomic_send_work_wakeup send_id={}", event.sendId());
        // Because delivery does not wait for a commit, this work may start while the publisher's
        // transaction is still open.
        try {
            sendService.processSendWork(event.sendId());
        } catch (Exception e) {
            // The error is logged with its stack trace and swallowed, so it never reaches the
            // async executor.
            log.error("atomic_send_work_failed send_id={} error={}", event.sendId(), e.getMessage(), e);
        }
    }
}
