package xyz.lanlevio.gateway.api.dto.dm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

/**
 * DTO representing a received token DM.
 *
 * <p>Used in list operations to display incoming tokens.
 *
 * <p>Payment fields:
 * <ul>
 *   <li>amount - Payment amount</li>
 *   <li>recipientPubkey - Where tokens were sent</li>
 * </ul>
 *
 * <p>Voucher fields:
 * <ul>
 *   <li>faceValue - Voucher's face value</li>
 *   <li>faceUnit - Currency unit for faceValue (e.g., "usd")</li>
 *   <li>faceDecimals - Decimal places for faceValue</li>
 *   <li>tokenAmount - Actual eCash token amount</li>
 *   <li>voucherId - Voucher identifier</li>
 *   <li>backingStrategy - How the voucher is backed</li>
 *   <li>issuerId - Authorized issuer identifier</li>
 * </ul>
 *
 * @param eventId        The Nostr event ID of the DM
 * @param senderPubkey   The sender's Nostr public key
 * @param amount         Payment amount
 * @param unit           Currency unit: "sat", "msat", etc.
 * @param voucherId      Voucher identifier
 * @param faceValue      Voucher's face value, e.g., 1000
 * @param faceUnit       Currency unit for face value, e.g., "usd"
 * @param faceDecimals   Decimal places for face value
 * @param tokenAmount    eCash token amount
 * @param backingStrategy Backing strategy identifier
 * @param issuerId       Authorized issuer identifier
 * @param recipientPubkey The recipient's public key
 * @param token          The Cashu token string
 * @param memo           Optional memo
 * @param receivedAt     Timestamp of receipt
 * @param status         Processing status
 * @param claimedAt      When claimed (null if pending)
 * @param expiresAt      Expiration time (if set)
 * @param relays         Relay URLs where received
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record ReceivedTokenDm(
        @JsonProperty("event_id") String eventId,
        @JsonProperty("sender_pubkey") String senderPubkey,
        @JsonProperty("amount") Long amount,
        @JsonProperty("unit") String unit,
        @JsonProperty("voucher_id") String voucherId,
        @JsonProperty("face_value") Long faceValue,
        @JsonProperty("face_unit") String faceUnit,
        @JsonProperty("face_decimals") Integer faceDecimals,
        @JsonProperty("token_amount") Long tokenAmount,
        @JsonProperty("backing_strategy") String backingStrategy,
        @JsonProperty("issuer_id") String issuerId,
        @JsonProperty("recipient_pubkey") String recipientPubkey,
        @JsonProperty("token") String token,
        @JsonProperty("memo") String memo,
        @JsonProperty("received_at") Instant receivedAt,
        @JsonProperty("status") String status,
        @JsonProperty("claimed_at") Instant claimedAt,
        @JsonProperty("expires_at") Instant expiresAt,
        @JsonProperty("relays") List<String> relays,
        @JsonProperty("request_id") String requestId,
        @JsonProperty("bundle_id") String bundleId,
        @JsonProperty("bundle_total") Long bundleTotal,
        @JsonProperty("bundle_part_index") Integer bundlePartIndex,
        @JsonProperty("bundle_part_count") Integer bundlePartCount,
        @JsonProperty("bundle_part_id") String bundlePartId,
        @JsonProperty("bundle_attempt") Integer bundleAttempt
) {

    // Status is a plain String, so Jackson accepts any value. Only an exact, case-sensitive match
    // on STATUS_PENDING makes isClaimable true; any other value, including null or an unknown one,
    // makes it false.
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_CLAIMED = "claimed";
    public static final String STATUS_REJECTED = "rejected";
    public static final String STATUS_EXPIRED = "expired";
    public static final String STATUS_FAILED = "failed";

    // Compact constructor. It runs for Jackson, the builder and direct calls alike, so the relays
    // rule holds for every instance.
    public ReceivedTokenDm {
        // A null list becomes an empty list, so callers can iterate without a null check. The copy
        // is unmodifiable and does not follow later changes to the caller's list. List.copyOf
        // throws NullPointerException if any element is null, so a JSON array holding null fails
        // to deserialize.
        relays = relays != null ? List.copyOf(relays) : List.of();
    }

    /**
     * Returns true if this token is still pending claim.
     *
     * @return true if pending and not expired
     */
    @JsonIgnore
    public boolean isClaimable() {
        // The constant is on the left so a null status returns false instead of throwing.
        // @JsonIgnore keeps this derived value out of serialized JSON; without it Jackson would
        // emit a "claimable" field.
        if (!STATUS_PENDING.equals(status)) {
            return false;
        }
        // A null expiresAt means no expiry. isAfter is strict, so at exactly expiresAt the token
        // is still claimable. Instant.now() is read on every call, so two calls on the same record
        // can disagree once the expiry passes.
        if (expiresAt != null && Instant.now().isAfter(expiresAt)) {
            return false;
        }
        return true;
    }

    // Fields never set on the builder reach the record as null, except relays, which becomes an
    // empty list.
    public static Builder builder() {
        return new Builder();
    }

    // A mutable builder, so it should not be shared between threads. It can be reused: each
    // build() makes a new record and copies relays at that moment. Later builder changes do not
    // affect records already built.
    public static class Builder {
        private String eventId;
        private String senderPubkey;
        private Long amount;
        private String unit;
        private String voucherId;
        private Long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        private Long tokenAmount;
        private String backingStrategy;
        private String issuerId;
        private String recipientPubkey;
        private String token;
        private String memo;
        private Instant receivedAt;
        private String status;
        private Instant claimedAt;
        private Instant expiresAt;
        private List<String> relays;
        private String requestId;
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

        public Builder senderPubkey(String senderPubkey) {
            this.senderPubkey = senderPubkey;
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

        public Builder backingStrategy(String backingStrategy) {
            this.backingStrategy = backingStrategy;
            return this;
        }

        public Builder issuerId(String issuerId) {
            this.issuerId = issuerId;
            return this;
        }

        public Builder recipientPubkey(String recipientPubkey) {
            this.recipientPubkey = recipientPubkey;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder memo(String memo) {
            this.memo = memo;
            return this;
        }

        public Builder receivedAt(Instant receivedAt) {
            this.receivedAt = receivedAt;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder claimedAt(Instant claimedAt) {
            this.claimedAt = claimedAt;
            return this;
        }

        public Builder expiresAt(Instant expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        public Builder relays(List<String> relays) {
            this.relays = relays;
            return this;
        }

        public Builder requestId(String requestId) {
            this.requestId = requestId;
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

        public ReceivedTokenDm build() {
            // Arguments are positional and must follow the record's component order exactly. Many
            // neighbours share a type (String, Long, Integer), so a swap still compiles and
            // silently moves values between fields.
            return new ReceivedTokenDm(eventId, senderPubkey, amount, unit, voucherId, faceValue,
                    faceUnit, faceDecimals, tokenAmount, backingStrategy, issuerId, recipientPubkey,
                    token, memo, receivedAt, status, claimedAt, expiresAt, relays,
                    requestId, bundleId, bundleTotal, bundlePartIndex, bundlePartCount, bundlePartId, bundleAttempt);
        }
    }
}
