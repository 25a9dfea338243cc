package xyz.lanlevio.gateway.api.port;

import java.util.Optional;

import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseInitRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseQuoteRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseQuoteResponse;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseRefundRequest;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseResponse;
import xyz.lanlevio.gateway.api.dto.atomic.ClaimRefundRequest;
import xyz.lanlevio.gateway.api.dto.atomic.ClientMaterializedRequest;

/**
 * Port interface for atomic purchase coordination.
 */
public interface AtomicPurchasePort {

    /**
     * Create a pricing quote for a purchase.
     *
     * @param request quote request with offer details and voucher amount
     * @return quote with pricing breakdown
     */
    AtomicPurchaseQuoteResponse createQuote(AtomicPurchaseQuoteRequest request);

    /**
     * Initiate an atomic purchase.
     *
     * @param request the init request with quote ID
     * @param authToken Blossom auth token for buyer identification
     * @return purchase response
     */
    AtomicPurchaseResponse initiate(AtomicPurchaseInitRequest request, String authToken);

    /**
     * Get purchase status.
     *
     * @param purchaseId the purchase ID
     * @return purchase response or empty if not found
     */
    Optional<AtomicPurchaseResponse> getStatus(String purchaseId);

    /**
     * Confirm escrow delivery.
     *
     * @param purchaseId the purchase ID
     * @param authToken Blossom auth token
     * @return updated purchase response
     */
    AtomicPurchaseResponse confirmEscrow(String purchaseId, String authToken);

    /**
     * Cancel a purchase.
     *
     * @param purchaseId the purchase ID
     * @param authToken Blossom auth token
     * @return updated purchase response
     */
    AtomicPurchaseResponse cancel(String purchaseId, String authToken);

    /**
     * Request refund for a purchase.
     *
     * @param purchaseId the purchase ID
     * @param request the refund request with reason
     * @param authToken Blossom auth token
     * @return updated purchase response
     */
    AtomicPurchaseResponse refund(String purchaseId, AtomicPurchaseRefundRequest request, String authToken);

    /**
     * Claim materialized vouchers.
     *
     * @param purchaseId the purchase ID
     * @param claimToken the claim token received on completion
     * @param authToken Blossom auth token
     * @return purchase response with claim info
     */
    AtomicPurchaseResponse claim(String purchaseId, String claimToken, String authToken);

    /**
     * Claim a refund for a failed/cancelled purchase.
     *
     * @param purchaseId the purchase ID
     * @param claimToken the refund token
     * @param request refund destination details
     * @param authToken Blossom auth token
     * @return updated purchase response
     */
    AtomicPurchaseResponse claimRefund(String purchaseId, String claimToken, ClaimRefundRequest request, String authToken);

    /**
     * Report that client has materialized vouchers.
     *
     * @param purchaseId the purchase ID
     * @param request the materialization confirmation details
     * @param authToken Blossom auth token
     * @return updated purchase response
     */
    AtomicPurchaseResponse clientMaterialized(String purchaseId, ClientMaterializedRequest request, String authToken);
}
