/*
 * Holds the result of claiming a token delivered by DM, read and written as JSON under snake_case
 * names. It is assembled through the nested fluent Builder: each setter stores one value in a
 * mutable field, and build() passes all of them to the canonical constructor. There is no
 * validation and there are no defaults, so any component the caller does not set stays null. The
 * only custom behaviour is toString, which masks the token so log lines do not carry it.
 */
package xyz.lanlevio.gateway.api.dto.dm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import xyz.lanlevio.gateway.api.dto.Redacted;

/**
 * With ignoreUnknown, reading a payload that has extra fields does not fail; those fields are
 * dropped. All components are boxed or reference types, so a missing value is null rather than 0
 * or false.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ClaimTokenDmResponse(
        @JsonProperty("event_id") String eventId,
        @JsonProperty("amount_claimed") Long amountClaimed,
        @JsonProperty("unit") String unit,
        @JsonProperty("face_value") Long faceValue,
        @JsonProperty("face_unit") String faceUnit,
        @JsonProperty("token_amount") Long tokenAmount,
        @JsonProperty("backing_strategy") String backingStrategy,
        @JsonProperty("issuer_id") String issuerId,
        @JsonProperty("sender_pubkey") String senderPubkey,
        @JsonProperty("recipient_pubkey") String recipientPubkey,
        @JsonProperty("token") String token,
        @JsonProperty("claimed_at") Instant claimedAt,
        @JsonProperty("new_balance") Long newBalance,
        @JsonProperty("acknowledgment_sent") Boolean acknowledgmentSent,
        @JsonProperty("expires_at") Instant expiresAt,
        @JsonProperty("bundle_id") String bundleId,
        @JsonProperty("bundle_total") Long bundleTotal,
        @JsonProperty("bundle_part_index") Integer bundlePartIndex,
        @JsonProperty("bundle_part_count") Integer bundlePartCount,
        @JsonProperty("bundle_part_id") String bundlePartId,
        @JsonProperty("bundle_attempt") Integer bundleAttempt
) {

    /**
     * Each call returns a separate builder whose fields all start as null, so concurrent callers
     * do not share state.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Redacts the raw bearer token before it reaches logs. The default
     * record {@code toString()} would print the full token.
     */
    @Override
    public String toString() {
        // Fields are printed in declaration order, and only the token goes through Redacted.mask;
        // pubkeys, ids and amounts appear as-is. A new component must also be added here, or it
        // will not show up in log output.
        return "ClaimTokenDmResponse["
                + "eventId=" + eventId
                + ", amountClaimed=" + amountClaimed
                + ", unit=" + unit
                + ", faceValue=" + faceValue
                + ", faceUnit=" + faceUnit
                + ", tokenAmount=" + tokenAmount
                + ", backingStrategy=" + backingStrategy
                + ", issuerId=" + issuerId
                + ", senderPubkey=" + senderPubkey
                + ", recipientPubkey=" + recipientPubkey
                + ", token=" + Redacted.mask(token)
                + ", claimedAt=" + claimedAt
                + ", newBalance=" + newBalance
                + ", acknowledgmentSent=" + acknowledgmentSent
                + ", expiresAt=" + expiresAt
                + ", bundleId=" + bundleId
                + ", bundleTotal=" + bundleTotal
                + ", bundlePartIndex=" + bundlePartIndex
                + ", bundlePartCount=" + bundlePartCount
                + ", bundlePartId=" + bundlePartId
                + ", bundleAttempt=" + bundleAttempt
                + "]";
    }

    /**
     * Setters may be called in any order and more than once; the last value wins. The builder is
     * plain mutable state with no synchronization, so one instance should stay on one thread.
     */
    public static class Builder {
        /**
         * Each field mirrors the record component of the same name and type, and each starts as
         * null until its setter runs.
         */
        private String eventId;
        private Long amountClaimed;
        private String unit;
        private Long faceValue;
        private String faceUnit;
        private Long tokenAmount;
        private String backingStrategy;
        private String issuerId;
        private String senderPubkey;
        private String recipientPubkey;
        private String token;
        private Instant claimedAt;
        private Long newBalance;
        private Boolean acknowledgmentSent;
        private Instant expiresAt;
        private String bundleId;
        private Long bundleTotal;
        private Integer bundlePartIndex;
        private Integer bundlePartCount;
        private String bundlePartId;
        private Integer bundleAttempt;

        public Builder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        /**
         * Takes a boxed Long, so passing null explicitly clears a value set earlier.
         */
        public Builder amountClaimed(Long amountClaimed) {
            this.amountClaimed = amountClaimed;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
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

        public Builder tokenAmount(Long tokenAmount) {
            this.tokenAmount = tokenAmount;
            return this;
        }

        public Builder backingStrategy(String backingStrategy) {
            this.backingStrategy = backingStrategy;
            return this;
        }

        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        public Builder senderPubkey(String senderPubkey) {
            this.senderPubkey = senderPubkey;
            return this;
        }

        public Builder recipientPubkey(String recipientPubkey) {
            this.recipientPubkey = recipientPubkey;
            return this;
        }

        /**
         * The raw token is stored unmasked; only toString hides it. The record's JSON form still
         * carries it in full under "token".
         */
        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder claimedAt(Instant claimedAt) {
            this.claimedAt = claimedAt;
            return this;
        }

        public Builder newBalance(Long newBalance) {
            this.newBalance = newBalance;
            return this;
        }

        public Builder acknowledgmentSent(Boolean acknowledgmentSent) {
            this.acknowledgmentSent = acknowledgmentSent;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder bundleId(String bundleId) {
            this.bundleId = bundleId;
            return this;
        }

        public Builder bundleTotal(Long bundleTotal) {
            this.bundleTotal = bundleTotal;
            return this;
        }

        /**
         * The bundle values are stored exactly as given; nothing here checks them against each
         * other, for example the part index against the part count.
         */
        public Builder bundlePartIndex(Integer bundlePartIndex) {
            this.bundlePartIndex = bundlePartIndex;
            return this;
        }

        public Builder bundlePartCount(Integer bundlePartCount) {
            this.bundlePartCount = bundlePartCount;
            return this;
        }

        public Builder bundlePartId(String bundlePartId) {
            this.bundlePartId = bundlePartId;
            return this;
        }

        public Builder bundleAttempt(Integer bundleAttempt) {
            this.bundleAttempt = bundleAttempt;
            return this;
        }

        /**
         * build() can be called repeatedly; each call returns a new record from the builder's
         * current values, so changes made afterwards do not affect records already built.
         */
        public ClaimTokenDmResponse build() {
            // Arguments are positional and must follow the component order exactly. Many
            // neighbouring components share a type (String, Long, Integer), so swapping two of
            // them would still compile and would silently put values in the wrong fields.
            return new ClaimTokenDmResponse(
                    eventId,
                    amountClaimed,
                    unit,
                    faceValue,
                    faceUnit,
                    tokenAmount,
                    backingStrategy,
                    issuerId,
                    senderPubkey,
                    recipientPubkey,
                    token,
                    claimedAt,
                    newBalance,
                    acknowledgmentSent,
                    expiresAt,
                    bundleId,
                    bundleTotal,
                    bundlePartIndex,
                    bundlePartCount,
                    bundlePartId,
                    bundleAttempt);
        }
    }
}
