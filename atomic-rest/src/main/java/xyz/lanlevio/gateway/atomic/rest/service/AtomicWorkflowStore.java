/*
 * Holds the atomic workflow state in memory as five concurrent maps keyed by identifier strings,
 * and every bean that injects this Spring component shares the same maps. The accessors return the
 * live maps rather than copies, so callers read and replace entries directly. The nested records
 * pair a stored response with the customer key and token that later steps need.
 */
package xyz.lanlevio.gateway.atomic.rest.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseQuoteResponse;
import xyz.lanlevio.gateway.api.dto.atomic.AtomicPurchaseResponse;
import xyz.lanlevio.gateway.api.dto.atomic.send.AtomicSendResponse;
import xyz.lanlevio.gateway.api.dto.cash.CashInvoiceResponse;
import xyz.lanlevio.gateway.api.dto.cash.CashPaymentStatusResponse;

@Component
public class AtomicWorkflowStore {
    /**
     * Each map is keyed by the identifier the service generates, for example an "aq_" id for a
     * quote or an "ap_" id for a purchase. A put under an existing key replaces the earlier entry,
     * and each workflow step records its new state this way.
     */
    private final Map<String, AtomicPurchaseQuoteResponse> quotes = new ConcurrentHashMap<>();
    private final Map<String, PurchaseRecord> purchases = new ConcurrentHashMap<>();
    private final Map<String, SendRecord> sends = new ConcurrentHashMap<>();
    private final Map<String, InvoiceRecord> invoices = new ConcurrentHashMap<>();
    private final Map<String, CashPaymentStatusResponse> sagaStatuses = new ConcurrentHashMap<>();

    public Map<String, AtomicPurchaseQuoteResponse> quotes() {
        return quotes;
    }

    public Map<String, PurchaseRecord> purchases() {
        return purchases;
    }

    public Map<String, SendRecord> sends() {
        return sends;
    }

    public Map<String, InvoiceRecord> invoices() {
        return invoices;
    }

    public Map<String, CashPaymentStatusResponse> sagaStatuses() {
        return sagaStatuses;
    }

    /**
     * token stays null from initiation until escrow confirmation stores the minted voucher's
     * token; claim and claimRefund compare the caller against customerPubkey.
     */
    public record PurchaseRecord(AtomicPurchaseResponse response, String customerPubkey, String token) {
    }

    public record SendRecord(AtomicSendResponse response, String senderPubkey, String sendToken) {
    }

    public record InvoiceRecord(CashInvoiceResponse response) {
    }
}
