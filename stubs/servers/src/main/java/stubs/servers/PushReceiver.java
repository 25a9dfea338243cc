// Stand-in for a browser's Web Push service (stubs.servers): see the README's stubs section.
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.servers.Servers.Call;
import stubs.servers.Servers.Refusal;
import stubs.servers.Servers.Reply;

/**
 * Receives pushes (RFC 8030) at any {@code /push/<id>} endpoint, after checking the VAPID token
 * (RFC 8292: {@code Authorization: vapid t=<ES256 JWT>, k=<key>}, audience this origin, not
 * expired), and records what arrived: {@code GET /push/<id>} lists it (headers and the still
 * encrypted body, base64). {@code DELETE /push/<id>} ends the subscription: later pushes get 410.
 */
final class PushReceiver implements Servers.Route {

    private final Map<String, List<Map<String, Object>>> received = new HashMap<>();
    private final Set<String> gone = new HashSet<>();

    @Override
    public synchronized Reply handle(Call call) throws Exception {
        if (!call.is(call.method(), "/push/*")) {
            throw Servers.notFound(call);
        }
        String id = call.last();
        switch (call.method()) {
            case "GET" -> {
                return Reply.ok(received.getOrDefault(id, List.of()));
            }
            case "DELETE" -> {
                gone.add(id);
                return new Reply(204, null);
            }
            case "POST" -> {
                if (gone.contains(id)) {
                    return new Reply(410, Map.of("reason", "subscription expired or unsubscribed"));
                }
                checkVapid(call);
                Map<String, Object> push = new LinkedHashMap<>();
                push.put("receivedAt", Instant.now().toString());
                for (String header : List.of("TTL", "Urgency", "Topic", "Content-Encoding", "Authorization")) {
                    if (call.header(header) != null) {
                        push.put(header, call.header(header));
                    }
                }
                push.put("body", Base64.getEncoder().encodeToString(call.raw()));
                // Pushes are kept in memory until the process ends, whatever their TTL header
                // says, where RFC 8030 has a push service drop a message whose TTL runs out before
                // delivery.
                received.computeIfAbsent(id, k -> new ArrayList<>()).add(push);
                // The reply is a bare 201, without the Location header that RFC 8030 requires a
                // push service to return for the created push message resource.
                return new Reply(201, null);
            }
            default -> throw Servers.notFound(call);
        }
    }

    private static void checkVapid(Call call) throws Exception {
        String auth = String.valueOf(call.header("Authorization"));
        Map<String, String> params = new LinkedHashMap<>();
        if (auth.startsWith("vapid ")) {
            for (String part : auth.substring(6).split(",")) {
                String[] kv = part.trim().split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        String[] jwt = params.getOrDefault("t", "").split("\\.");
        if (jwt.length != 3 || params.get("k") == null) {
            throw new Refusal(401, null, "missing VAPID authorization (vapid t=..., k=...)");
        }
        Base64.Decoder b64 = Base64.getUrlDecoder();
        byte[] key = b64.decode(params.get("k"));
        AlgorithmParameters p256 = AlgorithmParameters.getInstance("EC");
        p256.init(new ECGenParameterSpec("secp256r1"));
        ECPublicKey publicKey = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, Arrays.copyOfRange(key, 1, 33)), new BigInteger(1, Arrays.copyOfRange(key, 33, 65))),
                p256.getParameterSpec(ECParameterSpec.class)));
        Signature es256 = Signature.getInstance("SHA256withECDSAinP1363Format");
        es256.initVerify(publicKey);
        es256.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        if (!es256.verify(b64.decode(jwt[2]))) {
            throw new Refusal(403, null, "VAPID signature does not verify");
        }
        JsonNode claims = Servers.JSON.readTree(b64.decode(jwt[1]));
        if (!("http://" + call.host()).equals(claims.path("aud").asText())
                || claims.path("exp").asLong() < Instant.now().getEpochSecond()) {
            throw new Refusal(403, null, "VAPID token has a wrong audience or has expired");
        }
    }
}
