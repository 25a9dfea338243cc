package xyz.lanlevio.gateway.customer.rest.controller;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import xyz.lanlevio.gateway.api.dto.transaction.TransactionFilter;
import xyz.lanlevio.gateway.api.dto.transaction.TransactionListResponse;
import xyz.lanlevio.gateway.api.dto.transaction.TransactionResponse;
import xyz.lanlevio.gateway.api.port.WalletPort;
import xyz.lanlevio.gateway.customer.rest.CallerIdentity;
import xyz.lanlevio.gateway.customer.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;

/**
 * REST controller for transaction history operations.
 *
 * <p>Provides endpoints for listing, filtering, and exporting transaction records.
 *
 * <p><b>Authentication:</b> Requires a caller identity via {@link CallerIdentity}.
 */
@RestController
@RequestMapping("/api/v1/wallet/transactions")
public class TransactionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionController.class);

    private final WalletPort walletPort;
    private final AuditLogger auditLogger;

    public TransactionController(WalletPort walletPort, AuditLogger auditLogger) {
        this.walletPort = walletPort;
        this.auditLogger = auditLogger;
    }

    /**
     * Lists transaction history with optional filtering and pagination.
     *
     * <p><b>Authentication:</b> Requires a caller identity.
     *
     * @param type filter by transaction type
     * @param mintUrl filter by mint URL
     * @param startDate filter by start date
     * @param endDate filter by end date
     * @param limit maximum number of transactions to return (default 50)
     * @param offset number of transactions to skip for pagination
     * @return HTTP 200 with transaction list
     */
    @GetMapping
    public ResponseEntity<TransactionListResponse> listTransactions(
            @RequestParam(name = "type", required = false) String type,
            @RequestParam(name = "mint_url", required = false) String mintUrl,
            @RequestParam(name = "start_date", required = false) Instant startDate,
            @RequestParam(name = "end_date", required = false) Instant endDate,
            @RequestParam(name = "limit", defaultValue = "50") int limit,
            @RequestParam(name = "offset", defaultValue = "0") int offset) {

        // Called before any wallet query, so requests without a caller identity fail first. The ID
        // is otherwise used only in logs.
        String clientId = CallerIdentity.require();

        LOGGER.debug("list_transactions_request client_id={} type={} mint_url={} limit={} offset={}",
            clientId, type, mintUrl, limit, offset);

        // A single type becomes a one-element list. An absent type passes null rather than an
        // empty list.
        TransactionFilter filter = TransactionFilter.builder()
            .types(type != null ? List.of(type) : null)
            .mintUrl(mintUrl)
            .fromDate(startDate)
            .toDate(endDate)
            .limit(limit)
            .offset(offset)
            .build();

        WalletPort.TransactionQueryResult result = walletPort.listTransactions(filter);

        // hasMore is derived from the values the port returned, not from the request parameters.
        // With offset 40, 10 rows and total 55 it is true, because 50 < 55. With total 50 it is
        // false.
        TransactionListResponse response = new TransactionListResponse(
            result.transactions(),
            result.total(),
            result.limit(),
            result.offset(),
            result.offset() + result.transactions().size() < result.total()
        );

        return ResponseEntity.ok(response);
    }

    /**
     * Gets a single transaction by ID.
     *
     * <p><b>Authentication:</b> Requires a caller identity.
     *
     * @param transactionId the transaction ID
     * @return HTTP 200 with transaction details
     * @throws ResourceNotFoundException if transaction not found
     */
    @GetMapping("/{transactionId}")
    public ResponseEntity<TransactionResponse> getTransaction(
            @PathVariable("transactionId") String transactionId) {

        String clientId = CallerIdentity.require();

        LOGGER.debug("get_transaction_request client_id={} transaction_id={}", clientId, transactionId);

        TransactionResponse transaction = walletPort.getTransaction(transactionId)
            .orElseThrow(() -> ResourceNotFoundException.transaction(transactionId));

        return ResponseEntity.ok(transaction);
    }

    /**
     * Exports transaction history in the specified format.
     *
     * <p><b>Authentication:</b> Requires a caller identity.
     *
     * @param format export format (csv or json, default csv)
     * @param type filter by transaction type
     * @param mintUrl filter by mint URL
     * @param startDate filter by start date
     * @param endDate filter by end date
     * @param requestId optional request ID for audit logging
     * @return HTTP 200 with export data
     */
    @GetMapping("/export")
    public ResponseEntity<String> exportTransactions(
            @RequestParam(name = "format", defaultValue = "csv") String format,
            @RequestParam(name = "type", required = false) String type,
            @RequestParam(name = "mint_url", required = false) String mintUrl,
            @RequestParam(name = "start_date", required = false) Instant startDate,
            @RequestParam(name = "end_date", required = false) Instant endDate,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = CallerIdentity.require();

        LOGGER.info("export_transactions_request client_id={} format={} request_id={}", clientId, format, requestId);

        // Export ignores pagination. The limit is Integer.MAX_VALUE from offset 0, so every row
        // matching the filters is requested in one call.
        TransactionFilter filter = TransactionFilter.builder()
            .types(type != null ? List.of(type) : null)
            .mintUrl(mintUrl)
            .fromDate(startDate)
            .toDate(endDate)
            .limit(Integer.MAX_VALUE)
            .offset(0)
            .build();

        String exportData = walletPort.exportTransactions(format, filter);

        // The audit entry is written only after exportTransactions returns. An exception from the
        // port propagates before this line, so no success entry is recorded. The amount is 0
        // because no funds move.
        auditLogger.logWalletOperation(clientId, requestId, "export_transactions", 0L, null, true);

        // ISO_INSTANT gives YYYY-MM-DDTHH:MM:SS followed by optional fraction and Z. Removing ':'
        // and '-' and keeping 15 characters leaves YYYYMMDDTHHMMSS. This holds whether or not a
        // fractional part is present.
        String timestamp = DateTimeFormatter.ISO_INSTANT
            .format(Instant.now())
            .replaceAll("[:\\-]", "")
            .substring(0, 15);

        MediaType contentType;
        String filename;
        // Any format other than "json", compared case-insensitively, gets CSV headers and a .csv
        // name. The raw format string is still what the port received.
        if ("json".equalsIgnoreCase(format)) {
            contentType = MediaType.APPLICATION_JSON;
            filename = "transactions_" + timestamp + ".json";
        } else {
            contentType = MediaType.parseMediaType("text/csv");
            filename = "transactions_" + timestamp + ".csv";
        }

        return ResponseEntity.ok()
            .contentType(contentType)
            .header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
            .body(exportData);
    }
}
