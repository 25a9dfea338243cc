/*
 * Checks profile-related endpoints that anyone may read but only the owning pubkey may write: kind
 * 0 profiles, merchant profiles, contacts and NIP-65 relay lists. Writes go out NIP-98-signed; a
 * session cookie for another pubkey, created straight in the SessionStore, shows that cookie auth
 * does not bypass ownership. Relay lists are submitted as a full signed Nostr event, so the
 * event's own signer is checked as well as the request's.
 */
package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import xyz.lanlevio.nap.core.SessionRecord;
import xyz.lanlevio.nap.core.SessionStore;

/**
 * Profiles (kind 0), merchant profiles (kind 30078), contact lists and NIP-65 relay lists, read
 * anonymously and written by their owner.
 */
class ProfileJobsTest extends CoreTestBase {

    @Autowired
    SessionStore sessionStore;

    @Test
    void ownerWritesProfileAndMerchantProfile() {
        NostrUser owner = new NostrUser();
        String path = "/api/v1/profiles/" + owner.pubkey;
        // A pubkey that has never written a profile reads as 404.
        assertThat(call("GET", path, null).status()).isEqualTo(404);

        Map<String, Object> profile = map("name", "Corner Cafe", "about", "espresso", "lud16", "merchant@" + lnurlDomain());
        // A signature from a different user is refused with 403 before anything is stored.
        assertThat(signed(new NostrUser(), "PUT", path, profile).status()).isEqualTo(403);
        Reply updated = signed(owner, "PUT", path, profile);
        assertThat(updated.status()).as(updated.body()).isEqualTo(200);
        assertThat(call("GET", path, null).json().get("name").asText()).isEqualTo("Corner Cafe");

        // Before any merchant profile is written, the status reads false.
        assertThat(call("GET", path + "/merchant/status", null).body()).contains("false");
        // Categories, payment methods and a 30-day voucher validity make up the merchant profile.
        Reply merchant = signed(owner, "PUT", path + "/merchant", map("active", true,
                "categories", List.of("food"), "payment_methods", List.of("lightning"), "voucher_validity_days", 30));
        assertThat(merchant.status()).as(merchant.body()).isEqualTo(200);
        assertThat(call("GET", path + "/merchant", null).body()).contains("food");
        assertThat(call("GET", path + "/merchant/categories", null).body()).contains("food");
        // The payment-methods list is global, not per profile.
        assertThat(call("GET", "/api/v1/profiles/payment-methods", null).status()).isEqualTo(200);
        // Contacts answer 200 even though this owner never published a contact list.
        assertThat(call("GET", path + "/contacts", null).status()).isEqualTo(200);
    }

    @Test
    void merchantProfileIsWrittenOnlyByItsOwner() {
        NostrUser owner = new NostrUser();
        String path = "/api/v1/profiles/" + owner.pubkey + "/merchant";
        assertThat(signed(owner, "PUT", path, map("active", true, "categories", List.of("books")))
                .status()).isEqualTo(200);

        // Another user, signed in with a session cookie, can neither overwrite nor delete it.
        long now = java.time.Instant.now().getEpochSecond();
        String session = java.util.UUID.randomUUID().toString();
        // A session for an unrelated pubkey with no permissions, valid for 600 seconds.
        sessionStore.create(new SessionRecord(java.util.UUID.randomUUID().toString(), new NostrUser().pubkey, null,
                List.of("customer"), List.of(), now, now, now + 600, now + 86_400, now, null, null), session);
        // Header name/value pair passed as varargs to call.
        String[] cookie = {"Cookie", "session=" + session};
        // Either code passes, whether the cookie is rejected outright or found not to belong to
        // the owner.
        assertThat(call("PUT", path, map("active", true, "categories", List.of("toys")), cookie).status())
                .isIn(401, 403);
        assertThat(call("DELETE", path, null, cookie).status()).isIn(401, 403);
        // The earlier categories survive both refused writes.
        assertThat(call("GET", path, null).body()).contains("books");
    }

    @Test
    void ownerPublishesRelayList() {
        NostrUser owner = new NostrUser();
        String path = "/api/v1/profiles/" + owner.pubkey + "/relays";
        String relay = SERVERS.url("relay");
        // A kind 10002 event listing the test relay in an r tag, signed by the owner.
        ObjectNode event = owner.event(10002, "", List.of(List.of("r", relay)));
        // The event's fields are copied into the request shape, created_at becoming createdAt.
        Map<String, Object> signedEvent = map("id", event.get("id").asText(), "pubkey", owner.pubkey,
                "createdAt", event.get("created_at").asLong(), "kind", 10002,
                "tags", List.of(List.of("r", relay)), "content", "", "sig", event.get("sig").asText());

        // The request itself is signed by the owner too; the event goes under
        // relay_list_signed_event.
        Reply published = signed(owner, "PUT", path, map("relay_list_signed_event", signedEvent));
        assertThat(published.status()).as(published.body()).isEqualTo(200);
        assertThat(call("GET", path, null).body()).contains(relay);

        // A relay list signed by someone else is refused.
        NostrUser other = new NostrUser();
        // A validly signed event, but by another user; the owner submits it under their own path.
        ObjectNode foreign = other.event(10002, "", List.of(List.of("r", relay)));
        assertThat(signed(owner, "PUT", path, map("relay_list_signed_event", map("id", foreign.get("id").asText(),
                "pubkey", other.pubkey, "createdAt", foreign.get("created_at").asLong(), "kind", 10002,
                "tags", List.of(List.of("r", relay)), "content", "", "sig", foreign.get("sig").asText())))
                .status()).isIn(400, 403);
    }
}
