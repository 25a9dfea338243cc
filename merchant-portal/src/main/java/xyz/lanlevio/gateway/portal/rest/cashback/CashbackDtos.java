/*
 * Groups the request and response records of the merchant-facing cashback endpoints as nested
 * types in a holder that cannot be instantiated. Bean Validation annotations on GenerateRequest
 * limit input, and NON_NULL on the response records drops fields left null, such as timestamps of
 * events that have not yet happened.
 */
package xyz.lanlevio.gateway.portal.rest.cashback;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Wire shapes for the REST endpoints.
 */
public final class CashbackDtos {

    private CashbackDtos() {}

    public record GenerateRequest(
        @Positive long amountMinor,
        @NotBlank @Size(max = 8) String unit,
        @Size(max = 280) String memo,
        @NotNull UUID idempotencyKey,
        Integer expiryDays  // nullable
    ) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record CashbackResponse(
        UUID cashbackId,
        UUID idempotencyKey,
        long amountMinor,
        String unit,
        String memo,
        String claimCode,
        String claimUrl,
        Instant expiresAt,
        String status,
        Instant createdAt,
        Instant claimedAt,
        Instant revokedAt,
        String claimKey
    ) {}

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record StatusResponse(
        UUID cashbackId,
        String status,
        Instant claimedAt,
        Instant expiresAt,
        Instant revokedAt
    ) {}

    public record ListResponse(
        List<CashbackResponse> items,
        UUID nextBefore
    ) {}

    public record SyncResponse(
        boolean stored
    ) {}

    /** Error envelope shape. */
    public record ErrorEnvelope(
        String code,
        String message,
        boolean retryable
    ) {}
}
