/*
 * Composite key for the inbox entity, named by @IdClass, whose field names must match the entity's
 * two @Id fields. equals and hashCode cover both fields, so lookups by id and entity identity
 * depend on the pair.
 */
package xyz.lanlevio.gateway.customer.persistence;

import java.io.Serializable;
import java.util.Objects;

public class DmTokenInboxId implements Serializable {

    private String dmEventId;
    private String recipientPubkey;

    /**
     * JPA needs a public no-argument constructor to build key instances.
     */
    public DmTokenInboxId() {
    }

    public DmTokenInboxId(String dmEventId, String recipientPubkey) {
        this.dmEventId = dmEventId;
        this.recipientPubkey = recipientPubkey;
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

    /**
     * Null-safe through Objects.equals: two keys with the same event id and both recipients null
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DmTokenInboxId other)) {
            return false;
        }
        return Objects.equals(dmEventId, other.dmEventId)
                && Objects.equals(recipientPubkey, other.recipientPubkey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dmEventId, recipientPubkey);
    }

    @Override
    public String toString() {
        // Prints both key parts in full, unlike the truncated keys in log messages elsewhere.
        return "DmTokenInboxId{dmEventId='" + dmEventId + "', recipientPubkey='" + recipientPubkey + "'}";
    }
}
