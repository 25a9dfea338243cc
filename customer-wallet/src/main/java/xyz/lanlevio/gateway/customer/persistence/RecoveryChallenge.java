/*
 * Mutable holder for one recovery challenge, filled either by the lightning or signature factory
 * or field by field when read back from storage. The method string decides which optional group
 * matters: lightning challenges carry an address, an invoice, a payment hash and an amount, while
 * signature challenges carry a message. New objects start with status "pending", zero attempts,
 * and no id or createdAt; the repository fills in id and createdAt on save.
 */
package xyz.lanlevio.gateway.customer.persistence;

import java.time.Instant;
import java.util.UUID;

/**
 * Represents a recovery challenge issued for NIP-05 identity recovery.
 */
public class RecoveryChallenge {

    /**
     * Database-assigned key, null until saved; the repository's update matches rows by this value.
     */
    private UUID id;
    private String nip05;
    private String pubkeyHex;
    /**
     * A separate string identifier from id, used for lookups by findByChallengeId.
     */
    private String challengeId;

    // Method: "lightning" or "signature"
    private String method;

    // Lightning-specific fields
    private String lightningAddress;
    private String bolt11;
    private String paymentHash;
    /**
     * Boxed, so it can stay null for signature challenges and be stored as SQL NULL; the lightning
     * factory takes an int, so it is always set on that path.
     */
    private Integer amountSats;

    // Signature-specific fields
    private String challengeMessage;

    // State management
    private String status = "pending";
    /**
     * Set from the database on save or load, never by the factories.
     */
    private Instant createdAt;
    private Instant expiresAt;
    private Instant verifiedAt;
    /**
     * Written back by update together with status, verifiedAt and lastAttemptAt; a freshly built
     * challenge has 0.
     */
    private int attemptCount = 0;
    private Instant lastAttemptAt;

    private String requestIp;

    /**
     * The no-argument constructor is what mapResultSet and both factories use before filling
     * fields through the setters.
     */
    public RecoveryChallenge() {}

    // Getters and setters

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getNip05() {
        return nip05;
    }

    public void setNip05(String nip05) {
        this.nip05 = nip05;
    }

    public String getPubkeyHex() {
        return pubkeyHex;
    }

    public void setPubkeyHex(String pubkeyHex) {
        this.pubkeyHex = pubkeyHex;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getLightningAddress() {
        return lightningAddress;
    }

    public void setLightningAddress(String lightningAddress) {
        this.lightningAddress = lightningAddress;
    }

    public String getBolt11() {
        return bolt11;
    }

    public void setBolt11(String bolt11) {
        this.bolt11 = bolt11;
    }

    public String getPaymentHash() {
        return paymentHash;
    }

    public void setPaymentHash(String paymentHash) {
        this.paymentHash = paymentHash;
    }

    public Integer getAmountSats() {
        return amountSats;
    }

    public void setAmountSats(Integer amountSats) {
        this.amountSats = amountSats;
    }

    public String getChallengeMessage() {
        return challengeMessage;
    }

    public void setChallengeMessage(String challengeMessage) {
        this.challengeMessage = challengeMessage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Instant expiresAt) {
        this.expiresAt = expiresAt;
    }

    public Instant getVerifiedAt() {
        return verifiedAt;
    }

    public void setVerifiedAt(Instant verifiedAt) {
        this.verifiedAt = verifiedAt;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    public Instant getLastAttemptAt() {
        return lastAttemptAt;
    }

    public void setLastAttemptAt(Instant lastAttemptAt) {
        this.lastAttemptAt = lastAttemptAt;
    }

    public String getRequestIp() {
        return requestIp;
    }

    public void setRequestIp(String requestIp) {
        this.requestIp = requestIp;
    }

    // Factory methods

    public static RecoveryChallenge lightning(String nip05, String pubkeyHex, String challengeId,
                                               String lightningAddress, String bolt11, String paymentHash,
                                               int amountSats, Instant expiresAt, String requestIp) {
        // Builds a lightning challenge; challengeMessage stays null, and status keeps its
        // "pending" default because no factory sets it.
        RecoveryChallenge challenge = new RecoveryChallenge();
        challenge.setNip05(nip05);
        challenge.setPubkeyHex(pubkeyHex);
        challenge.setChallengeId(challengeId);
        // This literal is stored verbatim in the method column.
        challenge.setMethod("lightning");
        challenge.setLightningAddress(lightningAddress);
        challenge.setBolt11(bolt11);
        challenge.setPaymentHash(paymentHash);
        challenge.setAmountSats(amountSats);
        challenge.setExpiresAt(expiresAt);
        challenge.setRequestIp(requestIp);
        return challenge;
    }

    /**
     * Builds a signature challenge. The lightning fields and amountSats stay null, which the
     * repository writes as SQL NULLs.
     */
    public static RecoveryChallenge signature(String nip05, String pubkeyHex, String challengeId,
                                               String challengeMessage, Instant expiresAt, String requestIp) {
        RecoveryChallenge challenge = new RecoveryChallenge();
        challenge.setNip05(nip05);
        challenge.setPubkeyHex(pubkeyHex);
        challenge.setChallengeId(challengeId);
        challenge.setMethod("signature");
        challenge.setChallengeMessage(challengeMessage);
        challenge.setExpiresAt(expiresAt);
        challenge.setRequestIp(requestIp);
        return challenge;
    }
}
