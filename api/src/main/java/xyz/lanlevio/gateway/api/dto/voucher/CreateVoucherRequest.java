package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Map;

import xyz.lanlevio.gateway.api.dto.MetadataBudget;

/**
 * Request body for creating a new voucher.
 *
 * <p>Contains all parameters needed to create a voucher:
 * <ul>
 *   <li>Face value and unit (e.g., 100, "USD")</li>
 *   <li>Backing strategy and mint URL</li>
 *   <li>Optional issuer ID, memo, expiration</li>
 * </ul>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CreateVoucherRequest(
        @JsonProperty("face_value")
        @NotNull(message = "Face value is required")
        @Min(value = 1, message = "Face value must be positive")
        Long faceValue,

        @JsonProperty("face_unit")
        @NotBlank(message = "Face unit is required")
        String faceUnit,

        @JsonProperty("face_decimals")
        @NotNull(message = "Face decimals is required")
        @Min(value = 0, message = "Face decimals must be non-negative")
        @Max(value = 8, message = "Face decimals must be at most 8")
        Integer faceDecimals,

        @JsonProperty("backing_strategy")
        @NotNull(message = "Backing strategy is required")
        BackingStrategy backingStrategy,

        @Size(max = 512, message = "mintUrl cannot exceed 512 characters")
        @Pattern(regexp = "^https://[A-Za-z0-9.-]+(:[0-9]{1,5})?(/[A-Za-z0-9._~!$&'()*+,;=:@%/-]*)?$",
                 message = "mintUrl must be an https URL")
        @JsonProperty("mint_url")
        String mintUrl,

        @Size(max = 128, message = "issuerId cannot exceed 128 characters")
        @JsonProperty("issuer_id")
        String issuerId,

        @Size(max = 512, message = "memo cannot exceed 512 characters")
        @JsonProperty("memo")
        String memo,

        @JsonProperty("expires_in_days")
        Integer expiresInDays,

        @JsonProperty("merchant_metadata")
        Map<String, Object> merchantMetadata,

        @Size(max = 64, message = "recipientPubkey cannot exceed 64 characters")
        @JsonProperty("recipient_pubkey")
        String recipientPubkey,

        @JsonProperty("denomination_cents")
        Integer denominationCents,

        @Size(max = 16, message = "voucherUnit cannot exceed 16 characters")
        @JsonProperty("voucher_unit")
        String voucherUnit,

        @JsonProperty("voucher_decimals")
        Integer voucherDecimals,

        @JsonProperty("backing_sats")
        Long backingSats,

        // Deprecated: use faceUnit instead
        @JsonProperty("unit")
        @Deprecated(since = "5.10", forRemoval = true)
        String unit,

        // Opaque issuance warrant.
        @JsonProperty("issuance_warrant")
        String issuanceWarrant
) {
    /**
     * Bounds the caller-supplied {@code merchant_metadata} through {@link MetadataBudget}.
     */
    public CreateVoucherRequest {
        // Runs on every construction, whether by Jackson, build() or a direct call, and stores
        // whatever MetadataBudget.checked returns for the map under the name merchant_metadata. An
        // exception thrown there stops the record from being created at all.
        merchantMetadata = MetadataBudget.checked("merchant_metadata", merchantMetadata);
    }

    // Each call gives a fresh Builder with every field null.
    public static Builder builder() {
        return new Builder();
    }

    // Stores values with no checks until build(), and the instance can be reused, since each
    // build() makes a new record from the fields as they stand at that moment.
    public static class Builder {
        private Long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        private BackingStrategy backingStrategy;
        private String mintUrl;
        private String issuerId;
        private String memo;
        private Integer expiresInDays;

        /**
         * The builder keeps the map reference it was given, and whether the record ends up holding
         * that same map depends on MetadataBudget.checked.
         */
        private Map<String, Object> merchantMetadata;
        private String recipientPubkey;
        private Integer denominationCents;
        private String voucherUnit;
        private Integer voucherDecimals;
        private Long backingSats;
        /**
         * Kept apart from faceUnit, so that build() passes the deprecated value through as its own
         * record component.
         */
        private String unit; // Deprecated
        private String issuanceWarrant; // opaque

        /**
         * Every setter stores its argument as given, null included, and returns this so calls can
         * chain.
         */
        public Builder issuanceWarrant(String issuanceWarrant) { this.issuanceWarrant = issuanceWarrant; return this; }

        public Builder backingSats(Long backingSats) { this.backingSats = backingSats; return this; }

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

        public Builder backingStrategy(BackingStrategy backingStrategy) {
            this.backingStrategy = backingStrategy;
            return this;
        }

        public Builder mintUrl(String mintUrl) {
            this.mintUrl = mintUrl;
            return this;
        }

        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder expiresInDays(Integer expiresInDays) {
            this.expiresInDays = expiresInDays;
            return this;
        }

        public Builder recipientPubkey(String recipientPubkey) {
            this.recipientPubkey = recipientPubkey;
            return this;
        }

        public Builder merchantMetadata(Map<String, Object> merchantMetadata) {
            this.merchantMetadata = merchantMetadata;
            return this;
        }

        public Builder denominationCents(Integer denominationCents) {
            this.denominationCents = denominationCents;
            return this;
        }

        public Builder voucherUnit(String voucherUnit) {
            this.voucherUnit = voucherUnit;
            return this;
        }

        public Builder voucherDecimals(Integer voucherDecimals) {
            this.voucherDecimals = voucherDecimals;
            return this;
        }

        // Deprecated: use faceUnit directly
        @Deprecated(since = "5.10", forRemoval = true)
        public Builder unit(String unit) {
            // Map deprecated unit to faceUnit for backward compat
            this.unit = unit;
            // An explicit faceUnit always wins: faceUnit('USD') then unit('EUR') keeps USD, and
            // unit('EUR') then faceUnit('USD') overwrites it to USD. Calling unit('A') then
            // unit('B') leaves faceUnit as A while unit becomes B. JSON binding never takes this
            // path, so a body carrying only unit leaves faceUnit null.
            if (this.faceUnit == null) {
                this.faceUnit = unit;
            }
            return this;
        }

        /**
         * Passes the sixteen fields in component order. Swapping two positions of the same type
         * would still compile, so the order has to match the record header exactly, and
         * merchantMetadata goes through MetadataBudget in the compact constructor on this path
         * too.
         */
        public CreateVoucherRequest build() {
            return new CreateVoucherRequest(
                    faceValue,
                    faceUnit,
                    faceDecimals,
                    backingStrategy,
                    mintUrl,
                    issuerId,
                    memo,
                    expiresInDays,
                    merchantMetadata,
                    recipientPubkey,
                    denominationCents,
                    voucherUnit,
                    voucherDecimals,
                    backingSats,
                    unit,
                    issuanceWarrant
            );
        }
    }
}
