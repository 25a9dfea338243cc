/*
 * Carries what a payer polls for after sending a payment intent, including any voucher or token,
 * plus optional ecash token facts. Callers chain setters on the nested Builder, then call build(),
 * which passes the fields to the canonical constructor in component order. updatedAt defaults to
 * the current instant when null, while faceValue through backingStrategy stay null when never set.
 */
package xyz.lanlevio.gateway.api.dto.cash;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;

/**
 * Response DTO for payment status polling.
 * 
 * <p>Used by the payer to poll for payment completion status after
 * submitting their payment intent. Contains the voucher or token
 * when payment is completed. Also carries Ecash token facts when
 * available in the backend: face value/unit, token amount, issuance ratio,
 * and backing strategy used by the root mint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CashPaymentStatusResponse(
    String ref,
    String status,
    Long amount,
    String unit,
    String voucherId,
    String token,
    String customerPubkey,
    String message,
    Instant updatedAt,
    // Ecash-specific optional facts (nullable when provider is LN-only or info unavailable)
    Long faceValue,
    String faceUnit,
    Integer faceDecimals,
    Long tokenAmount,
    Double issuanceRatio,
    String backingStrategy
) {
    
    /**
     * Factory method to create a response builder.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Holds plain, unsynchronized fields, so an instance belongs to one thread; build() leaves the
     * fields set, so the builder can be reused.
     */
    public static class Builder {
        private String ref;
        private String status;
        private Long amount;
        private String unit;
        private String voucherId;
        private String token;
        private String customerPubkey;
        private String message;
        private Instant updatedAt;
        /**
         * The ecash fields are boxed, so an unset one stays null instead of 0 or 0.0, which the
         * record treats as unavailable.
         */
        private Long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        private Long tokenAmount;
        private Double issuanceRatio;
        private String backingStrategy;
        
        /**
         * Each setter stores its argument unchecked and returns this; a repeated call overwrites
         * the earlier value.
         */
        public Builder ref(String ref) {
            this.ref = ref;
            return this;
        }
        
        public Builder status(String status) {
            this.status = status;
            return this;
        }
        
        public Builder amount(Long amount) {
            this.amount = amount;
            return this;
        }
        
        public Builder unit(String unit) {
            this.unit = unit;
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
        
        public Builder customerPubkey(String customerPubkey) {
            this.customerPubkey = customerPubkey;
            return this;
        }
        
        public Builder message(String message) {
            this.message = message;
            return this;
        }
        
        public Builder updatedAt(Instant updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }
        
        public Builder faceValue(Long faceValue) {
            this.faceValue = faceValue;
            return this;
        }
        
        public Builder faceUnit(String faceUnit) {
            this.faceUnit = faceUnit;
            return this;
        }
        
        public Builder faceDecimals(Integer faceDecimals) {
            this.faceDecimals = faceDecimals;
            return this;
        }
        
        public Builder tokenAmount(Long tokenAmount) {
            this.tokenAmount = tokenAmount;
            return this;
        }
        
        /**
         * Nothing here checks issuanceRatio against faceValue or tokenAmount, so any relation
         * between them is up to the caller.
         */
        public Builder issuanceRatio(Double issuanceRatio) {
            this.issuanceRatio = issuanceRatio;
            return this;
        }
        
        public Builder backingStrategy(String backingStrategy) {
            this.backingStrategy = backingStrategy;
            return this;
        }
        
        /**
         * Each call creates a new record; a null updatedAt is replaced by the instant at build
         * time, so repeated builds can differ.
         */
        public CashPaymentStatusResponse build() {
            // Order must match the record: updatedAt comes ninth, before the ecash fields.
            return new CashPaymentStatusResponse(
                ref, status, amount, unit, voucherId, token,
                customerPubkey, message, updatedAt != null ? updatedAt : Instant.now(),
                faceValue, faceUnit, faceDecimals, tokenAmount, issuanceRatio, backingStrategy
            );
        }
    }
}
