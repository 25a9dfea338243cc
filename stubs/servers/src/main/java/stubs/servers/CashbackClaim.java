// Stand-in for the cashback-claim holding store (stubs.servers): see the README's stubs section.
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.servers.Servers.Call;
import stubs.servers.Servers.Refusal;
import stubs.servers.Servers.Reply;

/**
 * Holds encrypted cashback tokens until the customer claims them: {@code POST /v1/deposit}
 * (409 with the held claim when its idempotency key was seen), {@code GET /v1/claim/{ref}/status},
 * {@code POST /v1/claim/{ref}/revoke} (409 once claimed), and the claim URL
 * {@code GET /claim/{ref}} that hands the ciphertext out once. With {@code cashback.api-token}
 * set, every {@code /v1} call needs {@code Authorization: Bearer <token>}.
 */
final class CashbackClaim implements Servers.Route {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Claim {
        final String ref;
        final String url;
        final String idempotencyKey;
        final JsonNode deposit;
        final Instant expiresAt;
        Instant claimedAt;
        Instant revokedAt;

        Claim(String ref, String url, String idempotencyKey, JsonNode deposit, Instant expiresAt) {
            this.ref = ref;
            this.url = url;
            this.idempotencyKey = idempotencyKey;
            this.deposit = deposit;
            this.expiresAt = expiresAt;
        }

        String status() {
            return claimedAt != null ? "claimed" : revokedAt != null ? "revoked"
                    : Instant.now().isAfter(expiresAt) ? "expired" : "unclaimed";
        }
    }

    private final String apiToken;
    private final Map<String, Claim> claims = new ConcurrentHashMap<>();

    CashbackClaim(String apiToken) {
        this.apiToken = apiToken;
    }

    @Override
    public synchronized Reply handle(Call call) {
        if (call.is("GET", "/claim/*")) {
            Claim claim = claim(call.last());
            if (!"unclaimed".equals(claim.status())) {
                throw new Refusal(409, null, "claim is " + claim.status());
            }
            claim.claimedAt = Instant.now();
            return Reply.ok(Map.of("ciphertext", claim.deposit.path("ciphertext").asText(), "iv", claim.deposit.path("iv").asText()));
        }
        if (!apiToken.isBlank() && !("Bearer " + apiToken).equals(call.header("Authorization"))) {
            throw new Refusal(401, null, "bad api token");
        }
        if (call.is("POST", "/v1/deposit")) {
            JsonNode body = call.json();
            String key = body.path("metadata").path("idempotencyKey").asText("");
            JsonNode expiry = body.path("expiresAt");
            if (body.path("ciphertext").asText("").isBlank() || body.path("iv").asText("").isBlank()
                    || key.isBlank() || expiry.isMissingNode() || expiry.isNull()) {
                throw new Refusal(400, null, "ciphertext, iv, expiresAt and metadata.idempotencyKey are required");
            }
            for (Claim held : claims.values()) {
                if (held.idempotencyKey.equals(key)) {
                    return new Reply(409, view(held));
                }
            }
            byte[] id = new byte[16];
            RANDOM.nextBytes(id);
            String ref = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
            Instant expiresAt = expiry.isNumber() ? Instant.ofEpochMilli((long) (expiry.asDouble() * 1000))
                    : Instant.parse(expiry.asText());
            Claim claim = new Claim(ref, "http://" + call.host() + "/claim/" + ref, key, body, expiresAt);
            claims.put(ref, claim);
            return new Reply(201, view(claim));
        }
        if (call.is("GET", "/v1/claim/*/status")) {
            return Reply.ok(view(claim(call.segment(2))));
        }
        if (call.is("POST", "/v1/claim/*/revoke")) {
            Claim claim = claim(call.segment(2));
            if (claim.claimedAt != null) {
                throw new Refusal(409, null, "already claimed");
            }
            if (claim.revokedAt == null) {
                claim.revokedAt = Instant.now();
            }
            return Reply.ok(view(claim));
        }
        throw Servers.notFound(call);
    }

    private Claim claim(String ref) {
        Claim claim = claims.get(ref);
        if (claim == null) {
            throw new Refusal(404, null, "unknown claim ref");
        }
        return claim;
    }

    private static ObjectNode view(Claim claim) {
        ObjectNode view = Servers.JSON.createObjectNode().put("claimRef", claim.ref).put("claimUrl", claim.url)
                .put("status", claim.status()).put("expiresAt", claim.expiresAt.toString());
        if (claim.claimedAt != null) {
            view.put("claimedAt", claim.claimedAt.toString());
        }
        if (claim.revokedAt != null) {
            view.put("revokedAt", claim.revokedAt.toString());
        }
        return view;
    }
}
