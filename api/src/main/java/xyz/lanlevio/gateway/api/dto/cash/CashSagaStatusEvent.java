package xyz.lanlevio.gateway.api.dto.cash;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Event sent via Server-Sent Events when cash saga status changes.
 * 
 * <p>This wrapper provides additional context about the status update,
 * including the invoice reference and detailed status information.
 * 
 * @param ref the invoice reference
 * @param status the detailed saga status
 * @see CashSagaStatus for possible status values
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CashSagaStatusEvent(
    String ref,
    CashPaymentStatusResponse status
) {}
