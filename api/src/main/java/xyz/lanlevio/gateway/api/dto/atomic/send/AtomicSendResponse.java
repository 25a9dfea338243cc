/*
 * Carries the result of an atomic send operation as a JSON body whose keys are the snake_case
 * names fixed by each @JsonProperty. Callers take a fresh Builder from builder(), set only the
 * fields that apply to the current state, and call build(), which copies every builder field into
 * the record. Class-level NON_NULL drops any component left null from the output, so unset builder
 * fields simply vanish from the JSON; is_full_send is the one exception, because its ALWAYS
 * override emits it even when null. ignoreUnknown lets a reader of this JSON accept keys the
 * record does not declare.
 */
package xyz.lanlevio.gateway.api.dto.atomic.send;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

/**
 * Response from atomic send operations.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record AtomicSendResponse(
        @JsonProperty("send_id") String sendId,
        @JsonProperty("status") String status,
        @JsonProperty("message") String message,
        @JsonProperty("recipient_pubkey") String recipientPubkey,
        @JsonProperty("amount") Long amount,
        @JsonProperty("keep_token") String keepToken,
        @JsonProperty("keep_face_value") Long keepFaceValue,
        @JsonProperty("reclaimed_token") String reclaimedToken,
        @JsonProperty("dm_event_id") String dmEventId,
        @JsonProperty("face_value") Long faceValue,
        @JsonProperty("face_unit") String faceUnit,
        @JsonProperty("face_decimals") Integer faceDecimals,
        @JsonProperty("voucher_id") String voucherId,  // Source voucher ID
        @JsonProperty("sent_voucher_id") String sentVoucherId,
        @JsonProperty("state_version") Integer stateVersion,
        @JsonProperty("error_code") String errorCode,
        @JsonProperty("state_reason") String stateReason,
        @JsonProperty("retry_after") Long retryAfter,
        @JsonProperty("next_retry_at") Instant nextRetryAt,
        @JsonProperty("progress") ProgressInfo progress,
        @JsonProperty("created_at") Instant createdAt,
        @JsonProperty("completed_at") Instant completedAt,
        @JsonProperty("can_cancel") Boolean canCancel,
        @JsonProperty("can_reclaim") Boolean canReclaim,
        @JsonProperty("sse_url") String sseUrl,
        @JsonProperty("is_full_send") @JsonInclude(JsonInclude.Include.ALWAYS) Boolean isFullSend
) {

    /**
     * Progress information for send operation.
     */
    public record ProgressInfo(
            @JsonProperty("step") int step,
            @JsonProperty("total_steps") int totalSteps,
            @JsonProperty("current_step") String currentStep,
            @JsonProperty("percent") int percent
    ) {
    }

    /**
     * Creates a builder for AtomicSendResponse.
     */
    public static AtomicSendResponse.Builder builder() {
        // Each call returns a new, empty builder, so values set while building one response never
        // carry into another.
        return new AtomicSendResponse.Builder();
    }

    /**
     * Builder for AtomicSendResponse.
     */
    public static class Builder {
        /**
         * All builder fields are reference types and start null; any field not set before build()
         * becomes a null component and, through NON_NULL, is left out of the serialized JSON.
         */
        private String sendId;
        private String status;
        private String message;
        private String recipientPubkey;
        private Long amount;
        private String keepToken;
        private Long keepFaceValue;
        private String reclaimedToken;
        private String dmEventId;
        private Long faceValue;
        private String faceUnit;
        private Integer faceDecimals;
        private String voucherId;
        private String sentVoucherId;
        private Integer stateVersion;
        private String errorCode;
        private String stateReason;
        private Long retryAfter;
        private Instant nextRetryAt;
        private ProgressInfo progress;
        private Instant createdAt;
        private Instant completedAt;
        private Boolean canCancel;
        private Boolean canReclaim;
        private String sseUrl;
        /**
         * Unlike every other field, leaving this null still produces "is_full_send": null in the
         * JSON, because the record component overrides the class-level NON_NULL with ALWAYS.
         */
        private Boolean isFullSend;

        /**
         * Each setter overwrites the stored value and returns this so calls can be chained;
         * calling a setter twice keeps the last value, and passing null clears the field so it is
         * omitted again.
         */
        public Builder sendId(String sendId) {
            this.sendId = sendId;
            return this;
        }

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder recipientPubkey(String recipientPubkey) {
            this.recipientPubkey = recipientPubkey;
            return this;
        }

        /**
         * Boxed Long rather than the primitive long used by AtomicSendInitRequest, so a response
         * that has no amount to report can leave it null and drop the key entirely.
         */
        public Builder amount(Long amount) {
            this.amount = amount;
            return this;
        }

        public Builder keepToken(String keepToken) {
            this.keepToken = keepToken;
            return this;
        }

        public Builder keepFaceValue(Long keepFaceValue) {
            this.keepFaceValue = keepFaceValue;
            return this;
        }

        public Builder reclaimedToken(String reclaimedToken) {
            this.reclaimedToken = reclaimedToken;
            return this;
        }

        public Builder dmEventId(String dmEventId) {
            this.dmEventId = dmEventId;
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

        public Builder voucherId(String voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public Builder sentVoucherId(String sentVoucherId) {
            this.sentVoucherId = sentVoucherId;
            return this;
        }

        public Builder stateVersion(Integer stateVersion) {
            this.stateVersion = stateVersion;
            return this;
        }

        public Builder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder stateReason(String stateReason) {
            this.stateReason = stateReason;
            return this;
        }

        public Builder retryAfter(Long retryAfter) {
            this.retryAfter = retryAfter;
            return this;
        }

        public Builder nextRetryAt(Instant nextRetryAt) {
            this.nextRetryAt = nextRetryAt;
            return this;
        }

        /**
         * ProgressInfo's fields are primitive ints, so an attached progress object always
         * serializes all four of its keys, while leaving progress null omits the whole progress
         * object.
         */
        public Builder progress(ProgressInfo progress) {
            this.progress = progress;
            return this;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder completedAt(Instant completedAt) {
            this.completedAt = completedAt;
            return this;
        }

        public Builder canCancel(Boolean canCancel) {
            this.canCancel = canCancel;
            return this;
        }

        public Builder canReclaim(Boolean canReclaim) {
            this.canReclaim = canReclaim;
            return this;
        }

        public Builder sseUrl(String sseUrl) {
            this.sseUrl = sseUrl;
            return this;
        }

        public Builder isFullSend(Boolean isFullSend) {
            this.isFullSend = isFullSend;
            return this;
        }

        /**
         * No field is checked or required here; building with nothing set yields a record whose
         * JSON is only {"is_full_send":null}, since NON_NULL removes every other null component
         * and only the ALWAYS field remains.
         */
        public AtomicSendResponse build() {
            // Arguments are positional and must follow the record's component order exactly;
            // neighbouring components often share a type (sendId, status, message and
            // recipientPubkey are all String), so a swapped pair would still compile but place
            // values under the wrong JSON keys.
            return new AtomicSendResponse(
                    sendId, status, message, recipientPubkey, amount,
                    keepToken, keepFaceValue, reclaimedToken, dmEventId,
                    faceValue, faceUnit, faceDecimals, voucherId,
                    sentVoucherId, stateVersion, errorCode, stateReason,
                    retryAfter, nextRetryAt,
                    progress, createdAt, completedAt, canCancel, canReclaim, sseUrl, isFullSend
            );
        }
    }

}
