/*
 * Runs the identity endpoints end to end. An API-key client creates or imports named identities
 * and manages their access tokens. Signing, encryption and co-signing are reached by NIP-98
 * requests from the identity's own key. Names get a random suffix because the database persists
 * across the tests sharing a context. The output capture lets the last test read the log line of a
 * refused co-sign.
 */
package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;
import nostr.crypto.schnorr.Schnorr;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Bunker identities (create, import, list, get, unlock, delete), their access tokens, and signing,
 * encryption and payment co-signing by the identity's owner (NIP-98).
 */
@ExtendWith(OutputCaptureExtension.class)
class IdentityJobsTest extends CoreTestBase {

    /**
     * For example, alice-1a2b3c4d: the prefix plus the first eight characters of a UUID.
     */
    private static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void identitiesAndAccessTokens() {
        String key = apiKey("client-identities");
        String name = unique("alice");

        // Creating returns 201 with a Bech32 npub, and a second create under the same name must
        // give 409.
        Reply created = call("POST", "/api/v1/identities",
                map("name", name, "passphrase", "correct horse battery", "description", "shop"), "X-API-Key", key);
        assertThat(created.status()).as(created.body()).isEqualTo(201);
        assertThat(created.json().get("npub").asText()).startsWith("npub1");
        assertThat(call("POST", "/api/v1/identities", map("name", name, "passphrase", "correct horse battery"),
                "X-API-Key", key).status()).isEqualTo(409);

        assertThat(call("GET", "/api/v1/identities?page_size=100", null, "X-API-Key", key).body()).contains(name);
        // The read is sent with no API key and still succeeds. Its pubkey must match the one
        // returned at creation.
        assertThat(call("GET", "/api/v1/identities/" + name, null).json().get("pubkey_hex").asText())
                .isEqualTo(created.json().get("pubkey_hex").asText());
        assertThat(call("POST", "/api/v1/identities/" + name + "/unlock",
                map("passphrase", "correct horse battery"), "X-API-Key", key).status()).isEqualTo(200);

        // The token is issued for 3600 seconds. Its id is then looked for in the identity's token
        // list and used to revoke it.
        Reply token = call("POST", "/api/v1/identities/" + name + "/tokens",
                map("identity_name", name, "client_name", "pos-terminal", "expires_in_seconds", 3600), "X-API-Key", key);
        assertThat(token.status()).as(token.body()).isEqualTo(201);
        String tokenId = token.json().get("id").asText();
        assertThat(token.json().get("connection_string").asText()).isNotBlank();
        assertThat(call("GET", "/api/v1/identities/" + name + "/tokens", null, "X-API-Key", key).body())
                .contains(tokenId);
        assertThat(call("POST", "/api/v1/tokens/" + tokenId + "/revoke", null, "X-API-Key", key)
                .json().get("revoked").asBoolean()).isTrue();
        assertThat(call("GET", "/api/v1/identities/" + unique("nobody"), null).status()).isEqualTo(404);

        // Deleting twice is not idempotent in status: the first call gives 204, and the second
        // gives 404, like the read in between.
        assertThat(call("DELETE", "/api/v1/identities/" + name, null, "X-API-Key", key).status()).isEqualTo(204);
        assertThat(call("GET", "/api/v1/identities/" + name, null).status()).isEqualTo(404);
        assertThat(call("DELETE", "/api/v1/identities/" + name, null, "X-API-Key", key).status()).isEqualTo(404);
    }

    @Test
    void ownerSignsAndEncryptsWithImportedIdentity() throws Exception {
        String key = apiKey("client-signing");
        NostrUser owner = new NostrUser();
        NostrUser peer = new NostrUser();
        String name = unique("bob");
        // The owner's hex secret is Bech32-encoded as an nsec, so the imported identity must
        // report the owner's own pubkey.
        String nsec = Bech32.toBech32(Bech32Prefix.NSEC, owner.nsecHex());
        Reply imported = call("POST", "/api/v1/identities/import",
                map("name", name, "nsec", nsec, "passphrase", "pass-phrase-1"), "X-API-Key", key);
        assertThat(imported.status()).as(imported.body()).isEqualTo(201);
        assertThat(imported.json().get("pubkey_hex").asText()).isEqualTo(owner.pubkey);

        // No API key is sent; the request is authorized only by the owner's NIP-98 header. The
        // returned signature is then checked against the event id with the owner's key.
        Reply signed = signed(owner, "POST", "/api/v1/signing/sign-event",
                map("identity_name", name, "event", map("kind", 1, "content", "hello", "tags", List.of())));
        assertThat(signed.status()).as(signed.body()).isEqualTo(200);
        JsonNode event = signed.json().get("event");
        assertThat(event.get("pubkey").asText()).isEqualTo(owner.pubkey);
        assertThat(Schnorr.verify(HexFormat.of().parseHex(event.get("id").asText()),
                HexFormat.of().parseHex(owner.pubkey), HexFormat.of().parseHex(event.get("sig").asText()))).isTrue();

        // Only the status is checked for the NIP-44 message to the peer.
        Reply encrypted = signed(owner, "POST", "/api/v1/signing/encrypt", map("identity_name", name,
                "recipient_pubkey", peer.pubkey, "plaintext", "for your eyes", "algorithm", "NIP44"));
        assertThat(encrypted.status()).as(encrypted.body()).isEqualTo(200);
        // Decrypting a message to itself (sender = own key) gives the plaintext back.
        Reply selfEncrypted = signed(owner, "POST", "/api/v1/signing/encrypt", map("identity_name", name,
                "recipient_pubkey", owner.pubkey, "plaintext", "note to self", "algorithm", "NIP04"));
        Reply decrypted = signed(owner, "POST", "/api/v1/signing/decrypt", map("identity_name", name,
                "sender_pubkey", owner.pubkey, "ciphertext", selfEncrypted.json().get("ciphertext").asText(),
                "algorithm", "NIP04"));
        assertThat(decrypted.json().get("plaintext").asText()).isEqualTo("note to self");

        // Someone else's NIP-98 key cannot use the identity; without NIP-98 the path is refused.
        assertThat(signed(peer, "POST", "/api/v1/signing/sign-event",
                map("identity_name", name, "event", map("kind", 1, "content", "x"))).status()).isEqualTo(404);
        // With only an API key and no NIP-98 header, the request is refused with 401.
        assertThat(call("POST", "/api/v1/signing/sign-event",
                map("identity_name", name, "event", map("kind", 1, "content", "x")), "X-API-Key", key)
                .status()).isEqualTo(401);
    }

    @Test
    void ownerCoSignsLargePayments(CapturedOutput output) throws Exception {
        // The threshold is 10000. An amount of 20000 is above it and needs a co-signature; an
        // amount of 5 is below it and does not.
        assertThat(call("GET", "/api/v1/signing/payment-threshold", null).json().toString()).contains("10000");
        assertThat(call("GET", "/api/v1/signing/requires-cosign?amount=20000", null).body()).contains("true");
        assertThat(call("GET", "/api/v1/signing/requires-cosign?amount=5", null).body()).contains("false");

        NostrUser owner = new NostrUser();
        String name = unique("payer");
        assertThat(call("POST", "/api/v1/identities/import", map("name", name, "nsec",
                Bech32.toBech32(Bech32Prefix.NSEC, owner.nsecHex()), "passphrase", "pass-phrase-1"),
                "X-API-Key", apiKey("client-cosign")).status()).isEqualTo(201);
        // The zap request's amount tag is in millisats: 20000000 millisats is the 20000 sats sent
        // as amountSats.
        String event = JSON.writeValueAsString(map("kind", 9734, "content", "zap", "pubkey", owner.pubkey,
                "tags", List.of(List.of("amount", "20000000"))));
        Object request = map("keyName", name, "accessToken", "session-token", "eventJson", event, "amountSats", 20000);

        Reply cosigned = signed(owner, "POST", "/api/v1/signing/co-sign", request);
        assertThat(cosigned.status()).as(cosigned.body()).isEqualTo(200);
        // The co-sign reply carries the event id and a signature that must verify under the
        // owner's key.
        assertThat(Schnorr.verify(HexFormat.of().parseHex(cosigned.json().get("eventId").asText()),
                HexFormat.of().parseHex(owner.pubkey),
                HexFormat.of().parseHex(cosigned.json().get("signature").asText()))).isTrue();
        // A NIP-98 key other than the owner's gets 404 for the same request.
        assertThat(signed(new NostrUser(), "POST", "/api/v1/signing/co-sign", request).status()).isEqualTo(404);
        // Below the threshold the port's refusal reaches the handler's own failure path.
        signed(owner, "POST", "/api/v1/signing/co-sign", map("keyName", name, "accessToken", "session-token",
                "eventJson", event, "amountSats", 5));
        // The status of the small request is not checked. Instead, the log line must carry the key
        // name, the amount and the BELOW_THRESHOLD reason.
        assertThat(output).contains("key_name=" + name + " amount_sats=5 reason=BELOW_THRESHOLD");
    }
}
