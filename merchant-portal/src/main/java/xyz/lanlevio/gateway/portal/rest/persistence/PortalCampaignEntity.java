/*
 * Maps one row of the portal_campaign table through JPA field access, keyed by a string id and
 * tied to a merchant by merchantPubkey. The class itself checks nothing beyond its column
 * mappings: dates, defaults and timestamps are whatever the caller sets through the plain
 * accessors.
 */
package xyz.lanlevio.gateway.portal.rest.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;

/**
 * A merchant's marketing campaign, scoped by the merchant's Nostr pubkey.
 */
@Entity
@Table(name = "portal_campaign")
public class PortalCampaignEntity {

    /**
     * No generator is declared, so the id must be assigned before the entity is persisted.
     * updatable = false keeps it out of UPDATE statements.
     */
    @Id
    @Column(name = "id", nullable = false, updatable = false)
    private String id;

    /**
     * Not marked updatable = false, so unlike id and createdAt a later save can change the owning
     * pubkey.
     */
    @Column(name = "merchant_pubkey", nullable = false)
    private String merchantPubkey;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * The text column definition replaces the default varchar length in generated DDL. The column
     * may be null.
     */
    @Column(name = "description", columnDefinition = "text")
    private String description;

    @Column(name = "start_date", nullable = false)
    private LocalDate startDate;

    @Column(name = "end_date", nullable = false)
    private LocalDate endDate;

    /**
     * Both defaults are boxed so a campaign can store none: null maps to SQL NULL, where a
     * primitive would persist 0.
     */
    @Column(name = "default_face_value_minor")
    private Long defaultFaceValueMinor;

    @Column(name = "default_expiry_days")
    private Integer defaultExpiryDays;

    /**
     * Left out of UPDATE statements, so changing it on a stored campaign never reaches the
     * database. Nothing in this class sets it or updatedAt.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getMerchantPubkey() { return merchantPubkey; }
    public void setMerchantPubkey(String merchantPubkey) { this.merchantPubkey = merchantPubkey; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public LocalDate getStartDate() { return startDate; }
    public void setStartDate(LocalDate startDate) { this.startDate = startDate; }
    public LocalDate getEndDate() { return endDate; }
    public void setEndDate(LocalDate endDate) { this.endDate = endDate; }
    public Long getDefaultFaceValueMinor() { return defaultFaceValueMinor; }
    public void setDefaultFaceValueMinor(Long defaultFaceValueMinor) { this.defaultFaceValueMinor = defaultFaceValueMinor; }
    public Integer getDefaultExpiryDays() { return defaultExpiryDays; }
    public void setDefaultExpiryDays(Integer defaultExpiryDays) { this.defaultExpiryDays = defaultExpiryDays; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
    public Instant getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Instant updatedAt) { this.updatedAt = updatedAt; }
}
