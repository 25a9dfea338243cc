package xyz.lanlevio.gateway.rest.controller;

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
import xyz.lanlevio.gateway.rest.exception.ResourceNotFoundException;
import xyz.lanlevio.gateway.security.audit.AuditLogger;
import xyz.lanlevio.gateway.security.auth.SecurityContext;

/**
 * REST controller for transaction history and export.
 *
 * <p>This controller provides endpoints for:</p>
 * <ul>
 *   <li>Listing transactions with filtering and pagination</li>
 *   <li>Retrieving individual transaction details</li>
 *   <li>Exporting transaction history to CSV or JSON</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/v1/wallet/transactions")
public class TransactionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionController.class);

    private final WalletPort walletPort;
    private final AuditLogger auditLogger;

    /**
     * Creates a new TransactionController.
     *
     * @param walletPort  the wallet port for transaction operations
     * @param auditLogger the audit logger for security events
     */
    public TransactionController(WalletPort walletPort, AuditLogger auditLogger) {
        this.walletPort = walletPort;
        this.auditLogger = auditLogger;
    }

    /**
     * Lists transactions with optional filtering and pagination.
     *
     * @param type      filter by transaction type
     * @param mintUrl   filter by mint URL
     * @param startDate filter by start date
     * @param endDate   filter by end date
     * @param limit     maximum number of results (default: 50)
     * @param offset    pagination offset (default: 0)
     * @return 200 OK with paginated transaction list
     */
    @GetMapping
    public ResponseEntity<TransactionListResponse> listTransactions(
            @RequestParam(name = "type", required = false) String type,
            @RequestParam(name = "mint_url", required = false) String mintUrl,
            @RequestParam(name = "start_date", required = false) Instant startDate,
            @RequestParam(name = "end_date", required = false) Instant endDate,
            @RequestParam(name = "limit", defaultValue = "50") int limit,
            @RequestParam(name = "offset", defaultValue = "0") int offset) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.debug("list_transactions_request client_id={} type={} mint_url={} limit={} offset={}",
                clientId, type, mintUrl, limit, offset);

        TransactionFilter filter = TransactionFilter.builder()
                .types(type != null ? List.of(type) : null)
                .mintUrl(mintUrl)
                .fromDate(startDate)
                .toDate(endDate)
                .limit(limit)
                .offset(offset)
                .build();

        WalletPort.TransactionQueryResult result = walletPort.listTransactions(filter);

        TransactionListResponse response = new TransactionListResponse(
                result.transactions(),
                result.total(),
                result.limit(),
                result.offset(),
                (result.offset() + result.transactions().size()) < result.total()
        );

        return ResponseEntity.ok(response);
    }

    /**
     * Gets details of a specific transaction.
     *
     * @param transactionId the transaction ID
     * @return 200 OK with transaction details, or 404 if not found
     */
    @GetMapping("/{transactionId}")
    public ResponseEntity<TransactionResponse> getTransaction(
            @PathVariable("transactionId") String transactionId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.debug("get_transaction_request client_id={} transaction_id={}", clientId, transactionId);

        TransactionResponse response = walletPort.getTransaction(transactionId)
                .orElseThrow(() -> ResourceNotFoundException.transaction(transactionId));

        return ResponseEntity.ok(response);
    }

    /**
     * Exports transaction history to CSV or JSON format.
     *
     * <p>The exported file includes all transactions matching the filter criteria.</p>
     *
     * @param format    export format (csv or json, default: csv)
     * @param type      filter by transaction type
     * @param mintUrl   filter by mint URL
     * @param startDate filter by start date
     * @param endDate   filter by end date
     * @param requestId the optional request ID
     * @return 200 OK with the exported file
     */
    @GetMapping("/export")
    public ResponseEntity<String> exportTransactions(
            @RequestParam(name = "format", defaultValue = "csv") String format,
            @RequestParam(name = "type", required = false) String type,
            @RequestParam(name = "mint_url", required = false) String mintUrl,
            @RequestParam(name = "start_date", required = false) Instant startDate,
            @RequestParam(name = "end_date", required = false) Instant endDate,
            @RequestHeader(value = "X-Request-ID", required = false) String requestId) {

        String clientId = SecurityContext.getCurrentClientId().orElse("unknown");
        LOGGER.info("export_transactions_request client_id={} format={} request_id={}",
                clientId, format, requestId);

        TransactionFilter filter = TransactionFilter.builder()
                .types(type != null ? List.of(type) : null)
                .mintUrl(mintUrl)
                .fromDate(startDate)
                .toDate(endDate)
                .limit(Integer.MAX_VALUE)
                .offset(0)
                .build();

        String exportData = walletPort.exportTransactions(format, filter);

        // Audit log the export operation
        auditLogger.logWalletOperation(clientId, requestId, "export_transactions",
                0L, null, true);

        // Determine content type and filename
        MediaType contentType;
        String filename;
        String timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
                .replaceAll("[:\\-]", "").substring(0, 15);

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
