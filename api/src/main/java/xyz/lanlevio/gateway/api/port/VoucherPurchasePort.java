package xyz.lanlevio.gateway.api.port;

import java.util.List;
import java.util.Optional;

import xyz.lanlevio.gateway.api.dto.purchase.ConfirmPurchaseRequest;
import xyz.lanlevio.gateway.api.dto.purchase.ConfirmPurchaseResponse;
import xyz.lanlevio.gateway.api.dto.purchase.CreatePurchaseRequest;
import xyz.lanlevio.gateway.api.dto.purchase.CreatePurchaseResponse;
import xyz.lanlevio.gateway.api.dto.purchase.PurchaseStatusResponse;

/**
 * Port interface for the voucher purchase saga flow.
 */
public interface VoucherPurchasePort {

    CreatePurchaseResponse createPurchase(CreatePurchaseRequest request);

    /**
     * Confirmation is keyed by the purchase ID, with the request carrying the confirmation data.
     */
    ConfirmPurchaseResponse confirmPurchase(String purchaseId, ConfirmPurchaseRequest request);

    /**
     * Returns Optional, so callers handle an absent purchase without catching an exception.
     */
    Optional<PurchaseStatusResponse> getPurchaseStatus(String purchaseId);

    /** List purchases for a customer pubkey. */
    List<PurchaseStatusResponse> listByCustomer(String customerPubkey, int limit, int offset);

    /** List purchases for a merchant pubkey. */
    List<PurchaseStatusResponse> listByMerchant(String merchantPubkey, int limit, int offset);
}
