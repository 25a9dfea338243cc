package xyz.lanlevio.gateway.api.dto.burn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * DTO for burn transaction details.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record BurnTransactionDto(
    @JsonProperty("burn_id") String burnId,
    @JsonProperty("mint_url") String mintUrl,
    @JsonProperty("amount") long amount,
    @JsonProperty("currency") String currency,
    @JsonProperty("status") String status,
    @JsonProperty("failure_reason") String failureReason,
    @JsonProperty("retry_count") int retryCount,
    @JsonProperty("created_at") Instant createdAt,
    @JsonProperty("completed_at") Instant completedAt,
    @JsonProperty("failed_at") Instant failedAt
) {}
