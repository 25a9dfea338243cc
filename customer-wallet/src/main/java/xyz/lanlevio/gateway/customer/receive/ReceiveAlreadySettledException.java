package xyz.lanlevio.gateway.customer.receive;

/**
 * Thrown when an incoming token is presented again after it has already been received and settled.
 * Carries the existing receive id and its status.
 */
public class ReceiveAlreadySettledException extends RuntimeException {

    private final String receiveId;
    private final String status;

    public ReceiveAlreadySettledException(String receiveId, String status) {
        // The id and status are also kept as fields, so a handler can read them without parsing
        // this message.
        super("Token already received and settled: receive_id=" + receiveId + " status=" + status);
        this.receiveId = receiveId;
        this.status = status;
    }

    public String receiveId() {
        return receiveId;
    }

    public String status() {
        return status;
    }
}
