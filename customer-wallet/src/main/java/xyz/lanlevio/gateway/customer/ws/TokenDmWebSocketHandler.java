/*
 * Pushes token DM events to connected WebSocket clients as JSON text messages. The constructor
 * starts a single daemon thread that sends a heartbeat every 30 seconds, then subscribes to the
 * port, whose callback feeds broadcastTokenReceived. The session set is shared by container
 * callbacks, the heartbeat thread and the port's callback thread. Every write locks on its session
 * so that two threads never send on one socket at once. shutdown undoes the setup: it closes the
 * subscription, stops heartbeats, then closes and clears all sessions.
 */
package xyz.lanlevio.gateway.customer.ws;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

import xyz.lanlevio.gateway.api.dto.dm.ReceivedTokenDm;
import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;

/**
 * WebSocket handler for real-time token DM events.
 * Broadcasts token received/claimed events to all connected WebSocket clients.
 */
public class TokenDmWebSocketHandler extends TextWebSocketHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenDmWebSocketHandler.class);
    private static final long HEARTBEAT_INTERVAL_MS = 30_000;
    private final TokenDmTransferPort tokenDmPort;
    private final ObjectMapper objectMapper;
    /**
     * A concurrent key set lets broadcast and heartbeat loops iterate while other threads add or
     * remove sessions, and lets those loops remove entries mid-iteration without
     * ConcurrentModificationException.
     */
    private final Set<WebSocketSession> sessions = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService heartbeatExecutor;
    /**
     * Stays null when the subscription attempt throws, which is why shutdown checks it before
     * closing.
     */
    private AutoCloseable tokenSubscription;

    /**
     * Create a handler wired to the provided port and mapper.
     *
     * @param tokenDmPort  port used to subscribe to token DM events
     * @param objectMapper serializer for JSON payloads
     */
    public TokenDmWebSocketHandler(TokenDmTransferPort tokenDmPort, ObjectMapper objectMapper) {
        this.tokenDmPort = Objects.requireNonNull(tokenDmPort, "tokenDmPort");
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");

        // The thread is a daemon so that a still-scheduled heartbeat does not keep the JVM alive
        // if shutdown is never called.
        this.heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ws-heartbeat");
            t.setDaemon(true);
            return t;
        });

        // The first heartbeat fires 30 000 ms after construction, then every 30 000 ms. If
        // sendHeartbeats ever throws, the executor silently cancels all later runs.
        heartbeatExecutor.scheduleAtFixedRate(
                this::sendHeartbeats,
                HEARTBEAT_INTERVAL_MS,
                HEARTBEAT_INTERVAL_MS,
                TimeUnit.MILLISECONDS);

        // Subscribe to token DM events
        subscribeToTokenDms();

        LOGGER.info("token_dm_ws_handler initialized");
    }

    /** Register a newly opened session and emit a connected event. */
    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        sessions.add(session);
        LOGGER.info("token_dm_ws_handler connection_established session_id={} session_count={}",
                session.getId(), sessions.size());

        // Send connection confirmation
        sendMessage(session, Map.of(
                "type", "connected",
                "session_id", session.getId(),
                "timestamp", Instant.now().toEpochMilli()
        ));
    }

    /** Handle inbound ping/subscribe messages from clients. */
    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        String payload = message.getPayload();
        LOGGER.debug("token_dm_ws_handler message_received session_id={} payload={}",
                session.getId(), payload);

        // Any parse or cast failure, such as a non-JSON payload, a JSON array, or a non-string
        // "type", lands in the catch below. It is only logged: the client gets no error reply and
        // the session stays open.
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> msg = objectMapper.readValue(payload, Map.class);
            // A missing "type" key yields null, which matches neither branch and is logged as
            // unknown.
            String type = (String) msg.get("type");

            if ("ping".equals(type)) {
                sendMessage(session, Map.of(
                        "type", "pong",
                        "timestamp", Instant.now().toEpochMilli()
                ));
            } else if ("subscribe".equals(type)) {
                // This only acknowledges the request. Every session in the set already receives
                // all broadcasts whether or not it sent "subscribe".
                sendMessage(session, Map.of(
                        "type", "subscribed",
                        "timestamp", Instant.now().toEpochMilli()
                ));
            } else {
                LOGGER.debug("token_dm_ws_handler unknown_message_type type={}", type);
            }
        } catch (Exception e) {
            LOGGER.warn("token_dm_ws_handler message_parse_error session_id={} error={}",
                    session.getId(), e.getMessage());
        }
    }

    /** Remove session on close. */
    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        sessions.remove(session);
        LOGGER.info("token_dm_ws_handler connection_closed session_id={} status={} session_count={}",
                session.getId(), status, sessions.size());
    }

    /** Drop faulty sessions when transport errors occur. */
    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        LOGGER.warn("token_dm_ws_handler transport_error session_id={} error={}",
                session.getId(), exception.getMessage());
        // The session is dropped from the set but not closed here.
        sessions.remove(session);
    }

    /**
     * Broadcast a token received event to all connected clients.
     */
    public void broadcastTokenReceived(ReceivedTokenDm tokenDm) {
        // Map.of throws NullPointerException on null values, so unit falls back to "sat" and
        // sender and memo fall back to "". For example, a DM with unit null is sent with
        // "unit":"sat". A null eventId or amount would throw before anything is broadcast.
        Map<String, Object> event = Map.of(
                "type", "token_received",
                "event_id", tokenDm.eventId(),
                "amount", tokenDm.amount(),
                "unit", tokenDm.unit() != null ? tokenDm.unit() : "sat",
                "sender", tokenDm.senderPubkey() != null ? tokenDm.senderPubkey() : "",
                "memo", tokenDm.memo() != null ? tokenDm.memo() : "",
                "timestamp", Instant.now().toEpochMilli()
        );
        broadcast(event);
    }

    /**
     * Broadcast a token claimed event to all connected clients.
     */
    public void broadcastTokenClaimed(String eventId, long amount, String unit) {
        // The same Map.of null rule applies: a null unit becomes "sat", but a null eventId throws.
        Map<String, Object> event = Map.of(
                "type", "token_claimed",
                "event_id", eventId,
                "amount", amount,
                "unit", unit != null ? unit : "sat",
                "timestamp", Instant.now().toEpochMilli()
        );
        broadcast(event);
    }

    /**
     * Broadcast a send confirmed event to all connected clients.
     */
    public void broadcastSendConfirmed(String eventId, int relaysPublished) {
        Map<String, Object> event = Map.of(
                "type", "send_confirmed",
                "event_id", eventId,
                "relays_published", relaysPublished,
                "timestamp", Instant.now().toEpochMilli()
        );
        broadcast(event);
    }

    /**
     * Get the number of active WebSocket connections.
     */
    public int getActiveSessionCount() {
        return sessions.size();
    }

    /**
     * Shutdown the handler and clean up resources.
     */
    public void shutdown() {
        LOGGER.info("token_dm_ws_handler shutting_down session_count={}", sessions.size());

        // The subscription is closed first so that no new token events start broadcasting while
        // sessions are being torn down.
        if (tokenSubscription != null) {
            try {
                tokenSubscription.close();
            } catch (Exception e) {
                LOGGER.warn("token_dm_ws_handler unsubscribe_failed error={}", e.getMessage());
            }
        }

        // This stops future heartbeat runs but lets a run already in progress finish; it does not
        // wait for that run.
        heartbeatExecutor.shutdown();

        // Close all sessions
        for (WebSocketSession session : sessions) {
            try {
                session.close(CloseStatus.GOING_AWAY);
            } catch (IOException e) {
                LOGGER.debug("token_dm_ws_handler session_close_failed session_id={}", session.getId());
            }
        }
        sessions.clear();
    }

    // Private helper methods

    private void subscribeToTokenDms() {
        try {
            // Each ReceivedTokenDm from the port goes straight to broadcastTokenReceived, on
            // whatever thread the port calls back on. If this call throws, the handler still
            // accepts connections but never receives token events.
            AutoCloseable subscription = tokenDmPort.subscribeToTokenDms(this::broadcastTokenReceived);
            this.tokenSubscription = subscription;
            LOGGER.info("token_dm_ws_handler subscribed_to_token_dms");
        } catch (Exception e) {
            LOGGER.error("token_dm_ws_handler subscription_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * The event is serialized once and the same TextMessage is sent to every open session. Closed
     * sessions are skipped here and later pruned by sendHeartbeats. An IOException on one session
     * removes it and the loop moves on to the rest.
     */
    private void broadcast(Map<String, Object> event) {
        if (sessions.isEmpty()) {
            return;
        }

        try {
            String json = objectMapper.writeValueAsString(event);
            TextMessage message = new TextMessage(json);

            int sent = 0;
            for (WebSocketSession session : sessions) {
                if (session.isOpen()) {
                    try {
                        // The lock on the session object is shared with sendMessage, so a
                        // broadcast, a heartbeat and a reply to the same client are written one
                        // after another.
                        synchronized (session) {
                            session.sendMessage(message);
                        }
                        sent++;
                    } catch (IOException e) {
                        LOGGER.warn("token_dm_ws_handler broadcast_failed session_id={} error={}",
                                session.getId(), e.getMessage());
                        sessions.remove(session);
                    }
                }
            }

            // The type is read back only for the debug log.
            String type = (String) event.get("type");
            LOGGER.debug("token_dm_ws_handler broadcast type={} sent_to={}", type, sent);
        } catch (Exception e) {
            LOGGER.error("token_dm_ws_handler broadcast_serialize_failed error={}", e.getMessage(), e);
        }
    }

    /**
     * Sends to one session and silently returns if it is closed. JsonProcessingException is an
     * IOException, so serialization errors are logged here too. Unlike broadcast, a failed send
     * does not remove the session.
     */
    private void sendMessage(WebSocketSession session, Map<String, Object> message) {
        if (!session.isOpen()) {
            return;
        }

        try {
            String json = objectMapper.writeValueAsString(message);
            synchronized (session) {
                session.sendMessage(new TextMessage(json));
            }
        } catch (IOException e) {
            LOGGER.warn("token_dm_ws_handler send_failed session_id={} error={}",
                    session.getId(), e.getMessage());
        }
    }

    private void sendHeartbeats() {
        if (sessions.isEmpty()) {
            return;
        }

        // A single map is built per run, so every session receives the same timestamp.
        Map<String, Object> heartbeat = Map.of(
                "type", "heartbeat",
                "timestamp", Instant.now().toEpochMilli()
        );

        for (WebSocketSession session : sessions) {
            if (session.isOpen()) {
                sendMessage(session, heartbeat);
            } else {
                // Sessions that closed without a close callback are removed here.
                sessions.remove(session);
            }
        }
    }
}
