package xyz.lanlevio.gateway.atomic.rest.statemachine;

/**
 * Event signalling that a send is ready for processing.
 *
 * @param sendId The send identifier ready for processing
 */
public record SendWorkAvailableEvent(String sendId) {
}
