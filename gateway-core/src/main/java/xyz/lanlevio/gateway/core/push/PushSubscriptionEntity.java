/*
 * Stores a browser's Web Push subscription as a JPA entity named push_subscription, keyed by a
 * database-generated identity id. With the endpoint and its p256dh and auth keys, it holds three
 * per-type notification switches, all on by default, plus delivery bookkeeping. recordSuccess and
 * recordFailure track delivery outcomes through lastUsedAt and failureCount. deactivate switches
 * the subscription off and keeps the reason.
 */
package xyz.lanlevio.gateway.core.push;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.Instant;

/**
 * A browser's Web Push subscription for one Nostr pubkey: the push endpoint, its encryption
 * keys and the voucher notifications the user wants.
 */
@Entity(name = "push_subscription")
public class PushSubscriptionEntity {

    /**
     * With IDENTITY generation the database assigns the id on insert, so it is null on a new,
     * unsaved object.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 64)
    private String pubkey;

    @Column(nullable = false, length = 2048)
    private String endpoint;

    /**
     * Set only through setEndpointHash; nothing in this class computes it from the endpoint or
     * keeps the two in step.
     */
    @Column(nullable = false, length = 64)
    private String endpointHash;

    @Column(nullable = false)
    private String p256dh;

    @Column(nullable = false)
    private String auth;

    private String deviceName;

    @Column(length = 512)
    private String userAgent;

    /**
     * New subscriptions start active. Both deactivate and setActive(false) clear the flag, but
     * only deactivate also records a reason.
     */
    private boolean active = true;

    private String deactivationReason;

    private boolean notifyVoucherReceived = true;

    private boolean notifyVoucherClaimed = true;

    private boolean notifyVoucherExpired = true;

    private int failureCount;

    /**
     * Read from the clock when the object is constructed, not when it is saved, and it has no
     * setter.
     */
    @Column(nullable = false)
    private Instant createdAt = Instant.now();

    private Instant lastUsedAt;

    /** A push was delivered: the subscription is in use and its failure count restarts. */
    public void recordSuccess() {
        lastUsedAt = Instant.now();
        failureCount = 0;
    }

    /**
     * Only counts up. The count goes back to zero only through recordSuccess, and nothing in this
     * class deactivates the subscription as it grows.
     */
    public void recordFailure() {
        failureCount++;
    }

    /**
     * Clears active and stores the reason in one call; calling it again replaces the earlier
     * reason.
     */
    public void deactivate(String reason) {
        active = false;
        deactivationReason = reason;
    }

    public Long getId() {
        return id;
    }

    public void setPubkey(String pubkey) {
        this.pubkey = pubkey;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setEndpointHash(String endpointHash) {
        this.endpointHash = endpointHash;
    }

    public String getP256dh() {
        return p256dh;
    }

    public void setP256dh(String p256dh) {
        this.p256dh = p256dh;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Turning the subscription back on with setActive(true) leaves any earlier deactivationReason
     * in place.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDeactivationReason(String deactivationReason) {
        this.deactivationReason = deactivationReason;
    }

    public boolean isNotifyVoucherReceived() {
        return notifyVoucherReceived;
    }

    public void setNotifyVoucherReceived(boolean notifyVoucherReceived) {
        this.notifyVoucherReceived = notifyVoucherReceived;
    }

    public boolean isNotifyVoucherClaimed() {
        return notifyVoucherClaimed;
    }

    public void setNotifyVoucherClaimed(boolean notifyVoucherClaimed) {
        this.notifyVoucherClaimed = notifyVoucherClaimed;
    }

    public boolean isNotifyVoucherExpired() {
        return notifyVoucherExpired;
    }

    public void setNotifyVoucherExpired(boolean notifyVoucherExpired) {
        this.notifyVoucherExpired = notifyVoucherExpired;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getLastUsedAt() {
        return lastUsedAt;
    }
}
