/*
 * Registers the token DM WebSocket handler at /ws/dm/tokens, accepting connections from any
 * origin, and only loads when a TokenDmTransferPort bean exists. The handler is built from the
 * injected port and ObjectMapper and is itself exposed as a bean.
 */
package xyz.lanlevio.gateway.customer.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

import xyz.lanlevio.gateway.api.port.TokenDmTransferPort;
import xyz.lanlevio.gateway.customer.ws.TokenDmWebSocketHandler;

/**
 * Spring WebSocket configuration for DM-based token transfer notifications.
 * Active when TokenDmTransferPort is available.
 *
 * <p>Registers the token DM WebSocket handler.</p>
 */
@Configuration
@EnableWebSocket
@ConditionalOnBean(TokenDmTransferPort.class)
public class WebSocketConfiguration implements WebSocketConfigurer {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketConfiguration.class);

    /**
     * Kept only to construct the handler in tokenDmWebSocketHandler.
     */
    private final TokenDmTransferPort tokenDmPort;
    private final ObjectMapper objectMapper;

    public WebSocketConfiguration(TokenDmTransferPort tokenDmPort, ObjectMapper objectMapper) {
        this.tokenDmPort = tokenDmPort;
        this.objectMapper = objectMapper;
        LOGGER.info("websocket_configuration initialized");
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        LOGGER.info("websocket_configuration registering_handler path=/ws/dm/tokens");
        // Calling the @Bean method here goes through Spring's configuration proxy, so the registry
        // gets the same singleton the context holds rather than a second handler.
        registry.addHandler(tokenDmWebSocketHandler(), "/ws/dm/tokens")
                .setAllowedOrigins("*");
    }

    @Bean
    public TokenDmWebSocketHandler tokenDmWebSocketHandler() {
        return new TokenDmWebSocketHandler(tokenDmPort, objectMapper);
    }
}
