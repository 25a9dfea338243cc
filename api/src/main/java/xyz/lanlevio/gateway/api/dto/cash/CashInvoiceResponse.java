/*
 * Carries a cash invoice's payment, status and display data as JSON whose component names are
 * written in snake_case, so merchantPubkey appears as merchant_pubkey; unknown fields are ignored
 * on read. Callers get a Builder from builder(), chain setters in any order, then call build(),
 * which copies the builder's fields into the record in component order. Only updatedAt gets a
 * default; every other unset field stays null.
 */
package xyz.lanlevio.gateway.api.dto.cash;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.time.Instant;

/**
 * Response DTO for cash invoice creation and status.
 * 
 * <p>Contains all information needed for payment, status tracking, and UI rendering.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public record CashInvoiceResponse(
    String ref,
    String status,
    Long amount,
    String fiat,
    String memo,
    String method,
    String merchantPubkey,
    String customerPubkey,
    String proofCode,
    Instant expiresAt,
    String qrPayload,
    String voucherId,
    String token,
    String message,
    Instant createdAt,
    Instant updatedAt
) {
    
    /**
     * Factory method to create a response builder.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Holds plain, unsynchronized fields, so an instance belongs to one thread; it can be reused,
     * since build() reads the fields but never clears them.
     */
    public static class Builder {
        private String ref;
        private String status;
        private Long amount;
        private String fiat;
        private String memo;
        private String method;
        private String merchantPubkey;
        private String customerPubkey;
        private String proofCode;
        private Instant expiresAt;
        private String qrPayload;
        private String voucherId;
        private String token;
        private String message;
        private Instant createdAt;
        private Instant updatedAt;
        
        /**
         * Each setter stores its argument as given, without checks, and returns this for chaining;
         * setting a field twice keeps the last value.
         */
        public Builder ref(String ref) {
            this.ref = ref;
            return this;
        }
        
        public Builder status(String status) {
            this.status = status;
            return this;
        }
        
        /**
         * Boxed Long, so an amount left unset is null rather than 0.
         */
        public Builder amount(Long amount) {
            this.amount = amount;
            return this;
        }
        
        public Builder fiat(String fiat) {
            this.fiat = fiat;
            return this;
        }
        
        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }
        
        public Builder method(String method) {
            this.method = method;
            return this;
        }
        
        public Builder merchantPubkey(String merchantPubkey) {
            this.merchantPubkey = merchantPubkey;
            return this;
        }
        
        public Builder customerPubkey(String customerPubkey) {
            this.customerPubkey = customerPubkey;
            return this;
        }
        
        public Builder proofCode(String proofCode) {
            this.proofCode = proofCode;
            return this;
        }
        
        /**
         * expiresAt and createdAt have no default, unlike updatedAt in build().
         */
        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }
        
        public Builder qrPayload(String qrPayload) {
            this.qrPayload = qrPayload;
            return this;
        }
        
        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }
        
        public Builder token(String token) {
            this.token = token;
            return this;
        }
        
        public Builder message(String message) {
            this.message = message;
            return this;
        }
        
        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }
        
        public Builder updatedAt(Instant updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }
        
        /**
         * Creates a new record on each call; when updatedAt is unset or null, the current instant
         * is read at build time, so two builds from one builder can carry different updatedAt
         * values.
         */
        public CashInvoiceResponse build() {
            // Arguments must follow the record's component order; many are Strings, so swapping
            // memo and method would still compile.
            return new CashInvoiceResponse(
                ref, status, amount, fiat, memo, method, merchantPubkey,
                customerPubkey, proofCode, expiresAt, qrPayload,
                voucherId, token, message, createdAt, updatedAt != null ? updatedAt : Instant.now()
            );
        }
    }
}
