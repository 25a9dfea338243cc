package xyz.lanlevio.gateway.api.port;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Port for querying delivery status of vouchers from receive escrow.
 */
public interface VoucherDeliveryPort {

    /**
     * Get the delivery status for a batch of voucher IDs.
     */
    Map<String, DeliveryStatus> getDeliveryStatuses(String nostrPubkey, List<String> voucherIds);

    /**
     * The timestamps and escrowId are references and may be null; status is a plain string, not an
     * enum.
     */
    record DeliveryStatus(
            String status,
            Instant receivedAt,
            Instant confirmedAt,
            String escrowId
    ) {}
}
