// Stand-in for Bottin, the NIP-05 record service (stubs.servers): see the README's stubs section.
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import stubs.servers.Servers.Call;
import stubs.servers.Servers.Refusal;
import stubs.servers.Servers.Reply;

/**
 * NIP-05 records in memory: {@code POST /api/v1/records} with Basic auth
 * ({@code bottin.username}/{@code bottin.password}) writes {@code {username, domain, pubkey,
 * relays}} (409 when the name is taken on that domain); {@code GET /.well-known/nostr.json?name=}
 * answers for the domain named by the Host header.
 */
final class Bottin implements Servers.Route {

    private record Record(String pubkey, List<String> relays) {
    }

    private final String credentials;
    private final Map<String, Record> records = new ConcurrentHashMap<>();

    Bottin(Properties settings) {
        this.credentials = "Basic " + Base64.getEncoder().encodeToString((settings.getProperty("bottin.username") + ":"
                + settings.getProperty("bottin.password")).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Reply handle(Call call) {
        if (call.is("POST", "/api/v1/records")) {
            if (!credentials.equals(call.header("Authorization"))) {
                throw new Refusal(401, null, "unauthorized");
            }
            JsonNode body = call.json();
            String username = body.path("username").asText("").toLowerCase();
            String domain = body.path("domain").asText("").toLowerCase();
            String pubkey = body.path("pubkey").asText("");
            if (!username.matches("[a-z0-9._-]+") || domain.isBlank() || !pubkey.matches("[0-9a-f]{64}")) {
                throw new Refusal(400, null, "username, domain and a 64-hex pubkey are required");
            }
            List<String> relays = new ArrayList<>();
            body.path("relays").forEach(relay -> relays.add(relay.asText()));
            if (records.putIfAbsent(username + "@" + domain, new Record(pubkey, relays)) != null) {
                throw new Refusal(409, null, username + "@" + domain + " is taken");
            }
            return new Reply(201, Map.of("username", username, "domain", domain, "pubkey", pubkey, "relays", relays));
        }
        if (call.is("GET", "/.well-known/nostr.json")) {
            String domain = String.valueOf(call.host()).replaceFirst(":\\d+$", "").toLowerCase();
            String name = call.param("name");
            ObjectNode out = Servers.JSON.createObjectNode();
            ObjectNode names = out.putObject("names");
            ObjectNode relays = out.putObject("relays");
            records.forEach((address, record) -> {
                String user = address.substring(0, address.lastIndexOf('@'));
                if (address.endsWith("@" + domain) && (name == null || user.equals(name.toLowerCase()))) {
                    names.put(user, record.pubkey());
                    relays.set(record.pubkey(), Servers.JSON.valueToTree(record.relays()));
                }
            });
            return Reply.ok(out);
        }
        throw Servers.notFound(call);
    }
}
