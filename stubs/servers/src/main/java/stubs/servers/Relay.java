// Stand-in for a Nostr relay (stubs.servers): see the README's stubs section.
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.undertow.Handlers;
import io.undertow.server.HttpHandler;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nostr.crypto.schnorr.Schnorr;

/**
 * A NIP-01 relay over WebSocket with its events in memory: EVENT (id and BIP-340 signature
 * checked, answered with OK; replaceable and addressable events keep only their latest,
 * ephemeral ones are only passed on), REQ with filters (ids, authors, kinds, #tags, since,
 * until, limit; stored matches, then EOSE, then live events), CLOSE.
 */
final class Relay {

    private static final HexFormat HEX = HexFormat.of();

    private final List<JsonNode> events = new ArrayList<>();
    private final Map<WebSocketChannel, Map<String, JsonNode>> subscriptions = new ConcurrentHashMap<>();

    HttpHandler handler() {
        return Handlers.websocket((exchange, channel) -> {
            subscriptions.put(channel, new ConcurrentHashMap<>());
            channel.addCloseTask(closed -> subscriptions.remove(closed));
            channel.getReceiveSetter().set(new AbstractReceiveListener() {
                @Override
                protected void onFullTextMessage(WebSocketChannel from, BufferedTextMessage message) {
                    receive(from, message.getData());
                }
            });
            channel.resumeReceives();
        });
    }

    private void receive(WebSocketChannel channel, String text) {
        JsonNode message;
        try {
            message = Servers.JSON.readTree(text);
        } catch (Exception e) {
            send(channel, "NOTICE", "error: message is not JSON");
            return;
        }
        String type = message.path(0).asText();
        Map<String, JsonNode> subs = subscriptions.get(channel);
        switch (type) {
            case "EVENT" -> publish(channel, message.path(1));
            case "REQ" -> {
                String id = message.path(1).asText();
                ArrayNode filters = Servers.JSON.createArrayNode();
                for (int i = 2; i < message.size(); i++) {
                    filters.add(message.get(i));
                }
                subs.put(id, filters);
                for (JsonNode event : stored(filters)) {
                    send(channel, "EVENT", id, event);
                }
                send(channel, "EOSE", id);
            }
            case "CLOSE" -> subs.remove(message.path(1).asText());
            default -> send(channel, "NOTICE", "error: unsupported message " + type);
        }
    }

    private void publish(WebSocketChannel channel, JsonNode event) {
        String id = event.path("id").asText();
        String problem = problem(event);
        if (problem != null) {
            send(channel, "OK", id, false, "invalid: " + problem);
            return;
        }
        int kind = event.path("kind").asInt();
        synchronized (events) {
            if (events.stream().anyMatch(e -> e.path("id").asText().equals(id))) {
                send(channel, "OK", id, true, "duplicate: already have this event");
                return;
            }
            boolean ephemeral = kind >= 20000 && kind < 30000;
            if (!ephemeral) {
                JsonNode older = events.stream().filter(e -> replaces(event, e)).findFirst().orElse(null);
                // An event with the same created_at as the stored version replaces it here, while
                // NIP-01 keeps whichever of the two has the lowest id.
                if (older != null && older.path("created_at").asLong() > event.path("created_at").asLong()) {
                    send(channel, "OK", id, true, "duplicate: have a newer version");
                    return;
                }
                events.remove(older);
                events.add(event);
            }
        }
        send(channel, "OK", id, true, "");
        subscriptions.forEach((listener, subs) -> subs.forEach((subId, filters) -> {
            if (matchesAny(filters, event)) {
                send(listener, "EVENT", subId, event);
            }
        }));
    }

    /** Whether {@code event} takes the place of {@code other}: same author and replaceable kind (and d tag). */
    private static boolean replaces(JsonNode event, JsonNode other) {
        int kind = event.path("kind").asInt();
        boolean replaceable = kind == 0 || kind == 3 || (kind >= 10000 && kind < 20000);
        boolean addressable = kind >= 30000 && kind < 40000;
        return (replaceable || addressable) && kind == other.path("kind").asInt()
                && event.path("pubkey").asText().equals(other.path("pubkey").asText())
                && (!addressable || tagValue(event, "d").equals(tagValue(other, "d")));
    }

    private static String tagValue(JsonNode event, String name) {
        for (JsonNode tag : event.path("tags")) {
            if (name.equals(tag.path(0).asText())) {
                return tag.path(1).asText();
            }
        }
        return "";
    }

    /** Null for a well-formed event whose id and signature check out, else the reason. */
    private static String problem(JsonNode event) {
        try {
            ArrayNode serial = Servers.JSON.createArrayNode().add(0).add(event.get("pubkey").textValue())
                    .add(event.get("created_at").longValue()).add(event.get("kind").intValue());
            serial.add(event.get("tags")).add(event.get("content").textValue());
            byte[] id = Lightning.sha256(Servers.JSON.writeValueAsString(serial).getBytes(StandardCharsets.UTF_8));
            if (!HEX.formatHex(id).equals(event.path("id").asText())) {
                return "event id does not match";
            }
            return Schnorr.verify(id, HEX.parseHex(event.get("pubkey").textValue()), HEX.parseHex(event.get("sig").textValue()))
                    ? null : "bad signature";
        } catch (Exception e) {
            return "malformed event (" + e.getMessage() + ")";
        }
    }

    private List<JsonNode> stored(JsonNode filters) {
        List<JsonNode> out = new ArrayList<>();
        synchronized (events) {
            for (JsonNode filter : filters) {
                events.stream().filter(e -> matches(filter, e))
                        .sorted(Comparator.comparingLong((JsonNode e) -> e.path("created_at").asLong()).reversed())
                        .limit(filter.has("limit") ? filter.get("limit").asLong() : Long.MAX_VALUE)
                        .filter(e -> !out.contains(e)).forEach(out::add);
            }
        }
        return out;
    }

    private static boolean matchesAny(JsonNode filters, JsonNode event) {
        for (JsonNode filter : filters) {
            if (matches(filter, event)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(JsonNode filter, JsonNode event) {
        long createdAt = event.path("created_at").asLong();
        if (!in(filter.get("ids"), event.path("id").asText()) || !in(filter.get("authors"), event.path("pubkey").asText())
                || !in(filter.get("kinds"), event.path("kind").asText())
                || (filter.has("since") && createdAt < filter.get("since").asLong())
                || (filter.has("until") && createdAt > filter.get("until").asLong())) {
            return false;
        }
        for (Map.Entry<String, JsonNode> field : filter.properties()) {
            // Any tag name after the # is matched here, while NIP-01 defines tag filters only for
            // single-letter tag names.
            if (field.getKey().startsWith("#")) {
                String name = field.getKey().substring(1);
                boolean any = false;
                for (JsonNode tag : event.path("tags")) {
                    any |= name.equals(tag.path(0).asText()) && in(field.getValue(), tag.path(1).asText());
                }
                if (!any) {
                    return false;
                }
            }
        }
        return true;
    }

    /** True when there is no such filter field, or one of its values equals the event's. */
    private static boolean in(JsonNode values, String value) {
        if (values == null) {
            return true;
        }
        for (JsonNode v : values) {
            if (v.asText().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void send(WebSocketChannel channel, Object... message) {
        try {
            WebSockets.sendText(Servers.JSON.writeValueAsString(message), channel, null);
        } catch (Exception e) {
            // the client went away
        }
    }
}
