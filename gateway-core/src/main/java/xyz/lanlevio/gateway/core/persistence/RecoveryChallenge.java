/*
 * Mutable record of one account-recovery challenge, identified by a NIP-05 name and a hex pubkey.
 * Two factories fill it for one of two methods. The lightning factory sets the lightning address,
 * bolt11, payment hash and amount. The signature factory sets a challenge message and leaves the
 * lightning fields null. Both set method, expiry and request IP, and leave id, createdAt,
 * verifiedAt and lastAttemptAt null for a later writer. status starts as "pending" and
 * attemptCount as 0; the setters accept any value without checks.
 */
package xyz.lanlevio.gateway.core.persistence;

import java.time.Instant;
import java.util.UUID;

/**
 * Entity representing a recovery challenge.
 */
public class RecoveryChallenge {

    /**
     * Not set by either factory, so a freshly built challenge has a null id until a caller assigns
     * one.
     */
    private UUID id;
    private String nip05;
    private String pubkeyHex;
    private String challengeId;
    /**
     * The factories store exactly "lightning" or "signature"; setMethod accepts any string.
     */
    private String method; // "lightning" or "signature"
    /**
     * This field and the three below are filled only by the lightning factory and stay null for
     * signature challenges.
     */
    private String lightningAddress;
    private String bolt11;
    private String paymentHash;
    /**
     * Boxed Integer so a signature challenge can leave it null; the lightning factory always
     * supplies a value.
     */
    private Integer amountSats;
    /**
     * Filled only by the signature factory; null for lightning challenges.
     */
    private String challengeMessage;
    /**
     * Starts as "pending" on every new instance, including factory-built ones, since neither
     * factory changes it.
     */
    private String status = "pending";
    /**
     * Neither factory sets this; it stays null until assigned.
     */
    private Instant createdAt;
    private Instant expiresAt;
    private Instant verifiedAt;
    /**
     * Starts at 0, and nothing here increments it; setAttemptCount and setLastAttemptAt replace
     * the stored values.
     */
    private int attemptCount = 0;
    private Instant lastAttemptAt;
    private String requestIp;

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

    /**
     * Creates a Lightning challenge.
     */
    public static RecoveryChallenge lightning(
            String nip05,
            String pubkeyHex,
            String challengeId,
            String lightningAddress,
            String bolt11,
            String paymentHash,
            int amountSats,
            Instant expiresAt,
            String requestIp) {

        RecoveryChallenge challenge = new RecoveryChallenge();
        challenge.setNip05(nip05);
        challenge.setPubkeyHex(pubkeyHex);
        challenge.setChallengeId(challengeId);
        challenge.setMethod("lightning");
        challenge.setLightningAddress(lightningAddress);
        challenge.setBolt11(bolt11);
        challenge.setPaymentHash(paymentHash);
        // The int argument is boxed here, so a lightning challenge never carries a null amount.
        challenge.setAmountSats(amountSats);
        challenge.setExpiresAt(expiresAt);
        challenge.setRequestIp(requestIp);
        return challenge;
    }

    /**
     * Creates a signature challenge.
     */
    public static RecoveryChallenge signature(
            String nip05,
            String pubkeyHex,
            String challengeId,
            String challengeMessage,
            Instant expiresAt,
            String requestIp) {

        // Only the shared fields plus the message are set, so lightningAddress, bolt11,
        // paymentHash and amountSats remain null.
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
