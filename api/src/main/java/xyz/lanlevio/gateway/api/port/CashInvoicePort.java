/*
 * Declares the cash invoice operations, each returning a CashInvoiceResponse; every method except
 * createInvoice addresses an invoice by its reference string.
 */
package xyz.lanlevio.gateway.api.port;

import xyz.lanlevio.gateway.api.dto.cash.CashInvoiceResponse;
import xyz.lanlevio.gateway.api.dto.cash.CreateCashInvoiceRequest;

/**
 * Port for cash invoice operations — phone-to-phone voucher sales.
 */
public interface CashInvoicePort {

    CashInvoiceResponse createInvoice(CreateCashInvoiceRequest request, String issuerPubkey);

    CashInvoiceResponse getInvoice(String ref);

    /**
     * Unlike confirmReceipt and cancel, which take an issuer pubkey, this takes a Nostr pubkey.
     */
    CashInvoiceResponse submitIntent(String ref, String nostrPubkey);

    CashInvoiceResponse confirmReceipt(String ref, String issuerPubkey);

    CashInvoiceResponse cancel(String ref, String issuerPubkey);
}
