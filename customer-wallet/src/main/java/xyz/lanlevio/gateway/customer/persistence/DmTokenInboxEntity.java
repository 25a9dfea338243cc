/*
 * Maps one inbox row per DM event and recipient, holding the status, timestamps, attempt count,
 * error details, face value and bundle placement of a delivered token. Identity is composite,
 * through DmTokenInboxId, whose field names must match the two @Id fields. Rows are inserted
 * either by JPA persist, where prePersist fills the default status and delivery time, or by the
 * repository's native insert, which sets those values itself and skips the callback. Status and
 * claim path hold the string constants from DmTokenInboxStatus.
 */
package xyz.lanlevio.gateway.customer.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * Persistent customer-gateway delivery record (DM-token inbox), keyed by
 * DM event id and recipient.
 */
@Entity(name = "dmTokenInbox")
@Table(
        name = "dm_token_inbox",
        indexes = {
                @Index(name = "idx_dm_token_inbox_recipient", columnList = "recipient_pubkey, delivered_at DESC"),
                @Index(name = "idx_dm_token_inbox_bundle", columnList = "bundle_id, bundle_part_index")
        }
)
@IdClass(DmTokenInboxId.class)
public class DmTokenInboxEntity {

    // First half of the composite key; must stay in step with DmTokenInboxId.dmEventId for
    // @IdClass to resolve.
    @Id
    @Column(name = "dm_event_id", length = 128, nullable = false)
    private String dmEventId;

    // Second half of the composite key, also the leading column of the recipient index used to
    // list a recipient's rows by delivery time.
    @Id
    @Column(name = "recipient_pubkey", length = 64, nullable = false)
    private String recipientPubkey;

    @Column(name = "gateway_send_id", length = 64)
    private String gatewaySendId;

    // Bundle id, part index and part count are all nullable; the repository fetches a recipient's
    // parts of one bundle ordered by bundlePartIndex, backed by the bundle index.
    @Column(name = "bundle_id", length = 64)
    private String bundleId;

    @Column(name = "bundle_part_index")
    private Integer bundlePartIndex;

    @Column(name = "bundle_part_count")
    private Integer bundlePartCount;

    // Not nullable in the schema, but left null here it is set to DELIVERED by prePersist before
    // insert.
    @Column(name = "status", length = 32, nullable = false)
    private String status;

    // Indexed together with recipient_pubkey in descending order, so a recipient's newest
    // deliveries are cheap to read first.
    @Column(name = "delivered_at", nullable = false)
    private Instant deliveredAt;

    @Column(name = "claimed_at")
    private Instant claimedAt;

    @Column(name = "failed_at")
    private Instant failedAt;

    @Column(name = "last_attempt_at")
    private Instant lastAttemptAt;

    // Primitive int, so a new entity starts at 0, matching the 0 the native insert writes.
    @Column(name = "attempt_count", nullable = false)
    private int attemptCount;

    // Holds one of the CLAIM_PATH constants from DmTokenInboxStatus once a claim happens.
    @Column(name = "claim_path", length = 32)
    private String claimPath;

    @Column(name = "error_code", length = 64)
    private String errorCode;

    @Column(name = "error_message", columnDefinition = "TEXT")
    private String errorMessage;

    // Boxed so a row can have no face value; the short upsert overload writes null here.
    @Column(name = "face_value")
    private Long faceValue;

    @Column(name = "face_unit", length = 16)
    private String faceUnit;

    @Column(name = "sender_pubkey", length = 128)
    private String senderPubkey;

    // Runs only when the entity goes through JPA persist, not for the native upsertDelivered
    // insert. Example: saving an entity with no status or delivery time stores DELIVERED and the
    // current instant, while values already set are kept.
    @PrePersist
    void prePersist() {
        if (deliveredAt == null) {
            deliveredAt = Instant.now();
        }
        if (status == null) {
            status = DmTokenInboxStatus.DELIVERED;
        }
    }

    public String getDmEventId() {
        return dmEventId;
    }

    public void setDmEventId(String dmEventId) {
        this.dmEventId = dmEventId;
    }

    public String getRecipientPubkey() {
        return recipientPubkey;
    }

    public void setRecipientPubkey(String recipientPubkey) {
        this.recipientPubkey = recipientPubkey;
    }

    public String getGatewaySendId() {
        return gatewaySendId;
    }

    public void setGatewaySendId(String gatewaySendId) {
        this.gatewaySendId = gatewaySendId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public Integer getBundlePartIndex() {
        return bundlePartIndex;
    }

    public void setBundlePartIndex(Integer bundlePartIndex) {
        this.bundlePartIndex = bundlePartIndex;
    }

    public Integer getBundlePartCount() {
        return bundlePartCount;
    }

    public void setBundlePartCount(Integer bundlePartCount) {
        this.bundlePartCount = bundlePartCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Instant getDeliveredAt() {
        return deliveredAt;
    }

    public void setDeliveredAt(Instant deliveredAt) {
        this.deliveredAt = deliveredAt;
    }

    public Instant getClaimedAt() {
        return claimedAt;
    }

    public void setClaimedAt(Instant claimedAt) {
        this.claimedAt = claimedAt;
    }

    public Instant getFailedAt() {
        return failedAt;
    }

    public void setFailedAt(Instant failedAt) {
        this.failedAt = failedAt;
    }

    public Instant getLastAttemptAt() {
        return lastAttemptAt;
    }

    public void setLastAttemptAt(Instant lastAttemptAt) {
        this.lastAttemptAt = lastAttemptAt;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public String getClaimPath() {
        return claimPath;
    }

    public void setClaimPath(String claimPath) {
        this.claimPath = claimPath;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Long getFaceValue() {
        return faceValue;
    }

    public void setFaceValue(Long faceValue) {
        this.faceValue = faceValue;
    }

    public String getFaceUnit() {
        return faceUnit;
    }

    public void setFaceUnit(String faceUnit) {
        this.faceUnit = faceUnit;
    }

    public String getSenderPubkey() {
        return senderPubkey;
    }

    public void setSenderPubkey(String senderPubkey) {
        this.senderPubkey = senderPubkey;
    }
}
