package xyz.lanlevio.gateway.core.atomic.statemachine;

/**
 * Event signalling that a send is ready for processing.
 *
 * @param sendId The send identifier ready for processing
 */
public record SendWorkAvailableEvent(String sendId) {
}
