package xyz.lanlevio.gateway.api.dto.cash;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * Request DTO for creating a new cash invoice.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreateCashInvoiceRequest(
    @NotNull(message = "Amount is required")
    @Min(value = 1, message = "Amount must be positive")
    Long amount,
    
    String fiat,
    
    @Size(max = 140, message = "Memo must not exceed 140 characters")
    String memo,
    
    Integer ttlSeconds,
    
    String method,
    
    List<String> relayUrls
) {}
