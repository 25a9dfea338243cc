/*
 * Exercises the account, NIP-05 and token-recovery endpoints over HTTP through the inherited call
 * and signed helpers, and reads stored rows directly through a JdbcTemplate. The account test
 * registers names, detects duplicates, checks that each account can be looked up and can start
 * recovery, and races six sign-ups of one name. The NIP-05 test covers the raw-pubkey and key-name
 * registration modes and the check, lookup and resolve endpoints. The recovery test walks from
 * init through a signature challenge to a token, then checks that the challenge cannot be used
 * twice.
 */
package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nostr.crypto.bech32.Bech32;
import nostr.crypto.bech32.Bech32Prefix;
import nostr.crypto.schnorr.Schnorr;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Accounts (register, username check, lookup), NIP-05 records in Bottin (create, check, lookup),
 * NIP-05 resolution, and token recovery by signing the recovery challenge with the NIP-05's key.
 */
class AccountJobsTest extends CoreTestBase {

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Builds "u" followed by the first 10 hex digits of a random UUID with its dashes removed,
     * which gives an 11-character name. Separate calls therefore practically never clash, within
     * one run or with rows left by earlier runs.
     */
    private static String username() {
        return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    @Test
    void registerCheckAndLookUpAccounts() {
        String user = username();
        // Before registration the name must be reported as available.
        assertThat(call("GET", "/api/v1/accounts/check-username?username=" + user, null)
                .json().get("available").asBoolean()).isTrue();

        // Registration goes without an API key, and the body returned with 201 carries at least
        // username and hex_pubkey, which the lookups below compare against.
        Reply registered = call("POST", "/api/v1/accounts/register",
                map("username", user, "passphrase", "a long enough passphrase"));
        assertThat(registered.status()).as(registered.body()).isEqualTo(201);
        assertThat(registered.json().toString()).contains(user);
        assertThat(call("GET", "/api/v1/accounts/check-username?username=" + user, null)
                .json().get("available").asBoolean()).isFalse();
        // A second registration of the same name is a conflict, 409, and not a new account.
        assertThat(call("POST", "/api/v1/accounts/register",
                map("username", user, "passphrase", "a long enough passphrase")).status()).isEqualTo(409);

        // Each registered account is written to Bottin: lookup gives its own key and recovery can start.
        String other = username();
        Reply second = call("POST", "/api/v1/accounts/register",
                map("username", other, "passphrase", "another long passphrase"));
        // The account lookups here are sent with a client API key, whereas check-username and
        // register are sent without one.
        String key = apiKey("client-accounts");
        for (Reply account : List.of(registered, second)) {
            // The name is read back from each registration reply, so both accounts go through the
            // same checks.
            String name = account.json().get("username").asText();
            Reply found = call("GET", "/api/v1/accounts/" + name, null, "X-API-Key", key);
            assertThat(found.status()).as(found.body()).isEqualTo(200);
            // The pubkey returned by the lookup has to equal the one that registration returned
            // for the same account.
            assertThat(found.json().get("hex_pubkey").asText()).isEqualTo(account.json().get("hex_pubkey").asText());
            // Recovery is started with name@localhost, which shows that each account also has a
            // NIP-05 record under the localhost domain.
            assertThat(call("POST", "/api/v1/accounts/recovery/init", map("nip05", name + "@localhost"))
                    .status()).isEqualTo(200);
        }

        // Several sign-ups of one name at once: one gets the account, and the others' failures
        // leave its key in place.
        String contested = username();
        List<CompletableFuture<Reply>> attempts = new ArrayList<>();
        // Six tasks run on a six-thread pool. Closing the ExecutorService at the end of the try
        // block waits for every submitted task, so all futures have finished before they are
        // joined.
        try (ExecutorService pool = Executors.newFixedThreadPool(6)) {
            for (int i = 0; i < 6; i++) {
                attempts.add(CompletableFuture.supplyAsync(() -> call("POST", "/api/v1/accounts/register",
                        map("username", contested, "passphrase", "a long enough passphrase")), pool));
            }
        }
        // Each attempt's reply is joined, and only the 201 answers are kept as winners.
        List<Reply> winners = attempts.stream().map(CompletableFuture::join)
                .filter(reply -> reply.status() == 201).toList();
        assertThat(winners).hasSize(1);
        // The bunker identity named "account-" plus the name must still hold the winner's pubkey.
        // A loser that had replaced it would make this comparison fail.
        Reply winnerKey = call("GET", "/api/v1/identities/account-" + contested, null);
        assertThat(winnerKey.status()).as(winnerKey.body()).isEqualTo(200);
        assertThat(winnerKey.json().get("pubkey_hex").asText())
                .isEqualTo(winners.get(0).json().get("hex_pubkey").asText());
    }

    @Test
    void nip05RecordsAndResolution() {
        // This client key is used later both for the key import and for the account lookup.
        String key = apiKey("client-nip05");
        NostrUser owner = new NostrUser();
        String user = username();
        String nip05 = user + "@localhost";

        assertThat(call("GET", "/api/v1/nip05/check?nip05=" + nip05, null).json().get("available").asBoolean())
                .isTrue();
        // Raw-pubkey mode: the NIP-98 caller registers its own pubkey, never someone else's.
        assertThat(signed(owner, "POST", "/api/v1/nip05", map("username", user, "pubkey", new NostrUser().pubkey))
                .status()).isEqualTo(403);
        // Registration succeeds when the signer names its own pubkey, and the relay list takes the
        // relay server's URL from SERVERS.
        Reply created = signed(owner, "POST", "/api/v1/nip05",
                map("username", user, "pubkey", owner.pubkey, "relays", List.of(SERVERS.url("relay"))));
        assertThat(created.status()).as(created.body()).isEqualTo(201);

        assertThat(call("GET", "/api/v1/nip05/check?nip05=" + nip05, null).json().get("available").asBoolean())
                .isFalse();
        // The same pubkey must be visible through the signed lookup, the unsigned resolve and the
        // API-key account lookup by username.
        assertThat(signed(owner, "GET", "/api/v1/nip05/lookup?nip05=" + nip05, null).body()).contains(owner.pubkey);
        assertThat(call("GET", "/api/v1/resolve/" + nip05, null).body()).contains(owner.pubkey);
        assertThat(call("GET", "/api/v1/accounts/" + user, null, "X-API-Key", key).body()).contains(owner.pubkey);
        // A name that was never registered resolves to 404.
        assertThat(call("GET", "/api/v1/resolve/" + username() + "@localhost", null).status()).isEqualTo(404);

        // Key-name mode with no domain: the caller's bunker key is written under the default domain.
        String keyName = username();
        // The owner's secret key is imported as a bech32 nsec under keyName and protected by a
        // passphrase, so key-name mode has a bunker key to point at.
        assertThat(call("POST", "/api/v1/identities/import", map("name", keyName, "nsec",
                Bech32.toBech32(Bech32Prefix.NSEC, owner.nsecHex()), "passphrase", "pass-phrase-1"),
                "X-API-Key", key).status()).isEqualTo(201);
        String byKey = username();
        // The body names the imported key instead of a pubkey and gives no domain. The record is
        // then found at byKey@localhost with the owner's pubkey.
        Reply keyed = signed(owner, "POST", "/api/v1/nip05", map("username", byKey, "key_name", keyName));
        assertThat(keyed.status()).as(keyed.body()).isEqualTo(201);
        assertThat(signed(owner, "GET", "/api/v1/nip05/lookup?nip05=" + byKey + "@localhost", null).body())
                .contains(owner.pubkey);
        assertThat(call("GET", "/api/v1/nip05/check?nip05=" + byKey + "@localhost", null)
                .json().get("available").asBoolean()).isFalse();
    }

    @Test
    void tokenRecoveryBySignature() throws Exception {
        String key = apiKey("client-recovery");
        NostrUser owner = new NostrUser();
        String user = username();
        // The account's bunker key is named like the NIP-05 user, and the NIP-05 points at its pubkey.
        assertThat(call("POST", "/api/v1/identities/import", map("name", user,
                "nsec", Bech32.toBech32(Bech32Prefix.NSEC, owner.nsecHex()), "passphrase", "pass-phrase-1"),
                "X-API-Key", key).status()).isEqualTo(201);
        // The NIP-05 record uses the same username as the imported key and points at the owner's
        // pubkey, which ties the record to the signing key.
        assertThat(signed(owner, "POST", "/api/v1/nip05", map("username", user, "pubkey", owner.pubkey)).status())
                .isEqualTo(201);
        String nip05 = user + "@localhost";

        assertThat(call("POST", "/api/v1/accounts/recovery/init", map("nip05", nip05)).status()).isEqualTo(200);
        // With no trusted proxy configured, a forwarding header is not taken as the client's address.
        assertThat(call("POST", "/api/v1/accounts/recovery/init", map("nip05", nip05),
                "X-Forwarded-For", "192.168.1.20").status()).isEqualTo(200);
        // Two inits were sent, one with a forwarding header and one without. A single distinct
        // address in the audit log, and not the header's value, shows that both were logged with
        // the connection's own address.
        assertThat(jdbc.queryForList("SELECT DISTINCT ip_address FROM recovery_audit_log WHERE nip05 = ?",
                String.class, nip05)).hasSize(1).doesNotContain("192.168.1.20");
        // The challenge reply carries a challenge_id and the message that is to be signed.
        JsonNode challenge = call("POST", "/api/v1/accounts/recovery/challenge/signature", map("nip05", nip05))
                .json();
        String challengeId = challenge.get("challenge_id").asText();
        // The SHA-256 digest of the message's UTF-8 bytes is what both signatures below sign.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(challenge.get("message").asText().getBytes(StandardCharsets.UTF_8));

        // The message is signed with a freshly generated user's key instead of the owner's, and
        // verification must refuse it with 400.
        String forged = HexFormat.of().formatHex(Schnorr.sign(digest, new NostrUser().secretKey, new byte[32]));
        assertThat(call("POST", "/api/v1/accounts/recovery/verify/signature",
                map("challenge_id", challengeId, "signature", forged)).status()).isEqualTo(400);

        // The owner's Schnorr signature over the same digest is accepted and yields a non-blank
        // access_token.
        String signature = HexFormat.of().formatHex(Schnorr.sign(digest, owner.secretKey, new byte[32]));
        Reply recovered = call("POST", "/api/v1/accounts/recovery/verify/signature",
                map("challenge_id", challengeId, "signature", signature));
        assertThat(recovered.status()).as(recovered.body()).isEqualTo(200);
        assertThat(recovered.json().get("access_token").asText()).isNotBlank();
        // The challenge is spent.
        assertThat(call("POST", "/api/v1/accounts/recovery/verify/signature",
                map("challenge_id", challengeId, "signature", signature)).status()).isEqualTo(409);
        // Recovery for a NIP-05 that was never registered answers 404.
        assertThat(call("POST", "/api/v1/accounts/recovery/init", map("nip05", username() + "@localhost"))
                .status()).isEqualTo(404);
    }
}
