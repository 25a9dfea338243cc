/*
 * Checks that API keys declared in properties are loaded when the context starts, with the
 * database key store turned off. The enabled key can be introspected by a service caller and
 * passes on an API route. The disabled key is turned away with 401.
 */
package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * With the in-memory key store, the keys listed under {@code gateway.security.api-keys} are
 * registered at start-up: enabled ones authenticate with their scopes, disabled ones do not.
 */
@TestPropertySource(properties = {
        "gateway.api-keys.database.enabled=false",
        "gateway.security.api-keys[0].id=pos-console",
        "gateway.security.api-keys[0].key=configured-pos-console-key-0001",
        "gateway.security.api-keys[0].scopes[0]=payments:read",
        "gateway.security.api-keys[1].id=retired",
        "gateway.security.api-keys[1].key=configured-retired-key-00000001",
        "gateway.security.api-keys[1].enabled=false"
})
class ConfiguredApiKeysTest extends CoreTestBase {

    @Test
    void configuredKeysAreRegisteredAtStartup() {
        // Introspection is an internal route, so it is called with the customer-wallet service id
        // and the token the base class configures for that service. The reply carries the key's
        // client id and its scopes as permissions.
        Reply introspected = call("POST", "/internal/v1/apikeys/introspect",
                map("apiKey", "configured-pos-console-key-0001"),
                "X-Service-Id", "customer-wallet", "X-Service-Token", CUSTOMER_WALLET_TOKEN);
        assertThat(introspected.status()).isEqualTo(200);
        assertThat(introspected.json().get("clientId").asText()).isEqualTo("pos-console");
        assertThat(introspected.json().get("permissions").toString()).contains("payments:read");

        assertThat(call("GET", "/api/v1/webhooks", null, "X-API-Key", "configured-pos-console-key-0001").status())
                .isEqualTo(200);
        // The retired key is listed with enabled=false, so it must give 401 even though its key
        // text is registered.
        assertThat(call("GET", "/api/v1/webhooks", null, "X-API-Key", "configured-retired-key-00000001").status())
                .isEqualTo(401);
    }
}
