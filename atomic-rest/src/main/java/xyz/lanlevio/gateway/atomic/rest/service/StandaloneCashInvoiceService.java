/*
 * Keeps cash invoices in the workflow store's invoices map and moves them to PENDING,
 * INTENT_RECEIVED or CANCELLED by replacing the stored record with a rebuilt copy. Merchant
 * confirmation checks ownership, cancellation and expiry, hands the payment to the cash payment
 * saga, then rereads the invoice. getInvoice lays the saga's status over the stored invoice, so
 * once a saga has recorded a result, its status, voucher and token win over the invoice's own.
 */
package xyz.lanlevio.gateway.atomic.rest.service;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.cash.CashInvoiceResponse;
import xyz.lanlevio.gateway.api.dto.cash.CashPaymentStatusResponse;
import xyz.lanlevio.gateway.api.dto.cash.CreateCashInvoiceRequest;
import xyz.lanlevio.gateway.api.exception.CashInvoiceException;
import xyz.lanlevio.gateway.api.port.CashInvoicePort;
import xyz.lanlevio.gateway.api.port.CashPaymentSagaPort;

@Service
public class StandaloneCashInvoiceService implements CashInvoicePort {

    private final AtomicWorkflowStore workflowStore;
    private final CashPaymentSagaPort cashPaymentSagaPort;

    public StandaloneCashInvoiceService(AtomicWorkflowStore workflowStore, CashPaymentSagaPort cashPaymentSagaPort) {
        this.workflowStore = workflowStore;
        this.cashPaymentSagaPort = cashPaymentSagaPort;
    }

    @Override
    public CashInvoiceResponse createInvoice(CreateCashInvoiceRequest request, String merchantPubkey) {
        // The ref is "cash_" plus 12 hex digits from a random UUID, and the QR payload is "cash:"
        // followed by that ref.
        String ref = "cash_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        // A missing ttlSeconds means 300, so an invoice created at time t expires at t plus 300
        // seconds.
        CashInvoiceResponse response = CashInvoiceResponse.builder()
                .ref(ref)
                .status("PENDING")
                .amount(request.amount())
                .fiat(request.fiat())
                .memo(request.memo())
                .method(request.method())
                .merchantPubkey(merchantPubkey)
                .expiresAt(Instant.now().plusSeconds(request.ttlSeconds() == null ? 300L : request.ttlSeconds()))
                .qrPayload("cash:" + ref)
                .createdAt(Instant.now())
                .updatedAt(Instant.now())
                .build();
        workflowStore.invoices().put(ref, new AtomicWorkflowStore.InvoiceRecord(response));
        return response;
    }

    @Override
    public CashInvoiceResponse getInvoice(String ref) {
        AtomicWorkflowStore.InvoiceRecord invoiceRecord = workflowStore.invoices().get(ref);
        if (invoiceRecord == null) {
            // An unknown ref gives null here, while the other methods throw
            // IllegalArgumentException through requiredInvoice.
            return null;
        }
        CashInvoiceResponse invoice = invoiceRecord.response();
        CashPaymentStatusResponse sagaStatus = cashPaymentSagaPort.getSagaStatus(ref);
        // With no saga status for the ref, the stored invoice is returned unchanged.
        if (sagaStatus == null) {
            return invoice;
        }
        // The merged copy is built on each read and never stored; updatedAt is the read time, and
        // status, customer, voucher, token and message come from the saga.
        return CashInvoiceResponse.builder()
                .ref(invoice.ref())
                .status(sagaStatus.status())
                .amount(invoice.amount())
                .fiat(invoice.fiat())
                .memo(invoice.memo())
                .method(invoice.method())
                .merchantPubkey(invoice.merchantPubkey())
                .customerPubkey(sagaStatus.customerPubkey())
                .expiresAt(invoice.expiresAt())
                .qrPayload(invoice.qrPayload())
                .voucherId(sagaStatus.voucherId())
                .token(sagaStatus.token())
                .message(sagaStatus.message())
                .createdAt(invoice.createdAt())
                .updatedAt(Instant.now())
                .build();
    }

    @Override
    public CashInvoiceResponse submitIntent(String ref, String customerPubkey) {
        AtomicWorkflowStore.InvoiceRecord invoiceRecord = requiredInvoice(ref);
        CashInvoiceResponse invoice = invoiceRecord.response();
        // Whatever the current status, the invoice is set to INTENT_RECEIVED and the caller
        // becomes its customer; fields not copied here, such as message, voucherId and token, are
        // not carried into the new record.
        CashInvoiceResponse updated = CashInvoiceResponse.builder()
                .ref(ref)
                .status("INTENT_RECEIVED")
                .amount(invoice.amount())
                .fiat(invoice.fiat())
                .memo(invoice.memo())
                .method(invoice.method())
                .merchantPubkey(invoice.merchantPubkey())
                .customerPubkey(customerPubkey)
                .proofCode(invoice.proofCode())
                .expiresAt(invoice.expiresAt())
                .qrPayload(invoice.qrPayload())
                .createdAt(invoice.createdAt())
                .updatedAt(Instant.now())
                .build();
        workflowStore.invoices().put(ref, new AtomicWorkflowStore.InvoiceRecord(updated));
        return updated;
    }

    @Override
    public CashInvoiceResponse confirmReceipt(String ref, String merchantPubkey) {
        AtomicWorkflowStore.InvoiceRecord invoiceRecord = requiredInvoice(ref);
        CashInvoiceResponse invoice = invoiceRecord.response();
        // Objects.equals lets a null caller match only a null stored merchant; any mismatch is an
        // authorization error.
        if (!Objects.equals(invoice.merchantPubkey(), merchantPubkey)) {
            throw new CashInvoiceException.InvoiceAuthorizationException(ref, "Invoice does not belong to merchant: " + ref);
        }
        if ("CANCELLED".equals(invoice.status())) {
            throw new CashInvoiceException.InvoiceStateConflictException(ref, invoice.status(), "Invoice is cancelled: " + ref);
        }
        // Expiry is strict, so a confirmation at exactly expiresAt still passes, and an invoice
        // without expiresAt never counts as expired.
        if (invoice.expiresAt() != null && Instant.now().isAfter(invoice.expiresAt())) {
            throw new CashInvoiceException.InvoiceStateConflictException(ref, invoice.status(), "Invoice has expired: " + ref);
        }
        // The stored invoice status is not changed here; the saga records its outcome under the
        // same ref and getInvoice reads it back, while a saga exception propagates out of this
        // method.
        cashPaymentSagaPort.processAfterCashConfirmation(ref, invoice.amount(), invoice.fiat(), invoice.customerPubkey(), merchantPubkey);
        return getInvoice(ref);
    }

    @Override
    public CashInvoiceResponse cancel(String ref, String callerPubkey) {
        AtomicWorkflowStore.InvoiceRecord invoiceRecord = requiredInvoice(ref);
        CashInvoiceResponse invoice = invoiceRecord.response();
        // The copy records the caller in message, and confirmReceipt rejects the invoice from then
        // on through its CANCELLED check.
        CashInvoiceResponse updated = CashInvoiceResponse.builder()
                .ref(ref)
                .status("CANCELLED")
                .amount(invoice.amount())
                .fiat(invoice.fiat())
                .memo(invoice.memo())
                .method(invoice.method())
                .merchantPubkey(invoice.merchantPubkey())
                .customerPubkey(invoice.customerPubkey())
                .proofCode(invoice.proofCode())
                .expiresAt(invoice.expiresAt())
                .qrPayload(invoice.qrPayload())
                .message("Cancelled by " + callerPubkey)
                .createdAt(invoice.createdAt())
                .updatedAt(Instant.now())
                .build();
        workflowStore.invoices().put(ref, new AtomicWorkflowStore.InvoiceRecord(updated));
        return updated;
    }

    private AtomicWorkflowStore.InvoiceRecord requiredInvoice(String ref) {
        AtomicWorkflowStore.InvoiceRecord invoiceRecord = workflowStore.invoices().get(ref);
        if (invoiceRecord == null) {
            throw new IllegalArgumentException("Invoice not found: " + ref);
        }
        return invoiceRecord;
    }
}
