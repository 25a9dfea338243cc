/*
 * Checks the trace-publisher settings in the Spring environment before any bean is created, and
 * only when the publisher is enabled. postProcessEnvironment asks firstFailureReason for the first
 * missing or invalid setting. The settings are checked in a fixed order: private key, redaction
 * key, redaction key id, mint URL, then relays read as indexed properties and matched against a
 * host-suffix list. On a failure it either throws, when requiredAtBoot is true, or pushes a
 * top-priority property source that turns enabled off and stores the reason for
 * TracePublisherConfig to read. Every helper is static and the class keeps no state.
 */
package xyz.lanlevio.gateway.customer.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Fail-open gate for the trace publisher configuration. When the publisher
 * is enabled but misconfigured, either refuses to boot (when
 * {@code requiredAtBoot=true}) or overrides
 * {@code cashu.trace.publisher.enabled} to {@code false} and records the
 * failure reason in {@code cashu.trace.publisher.failOpenReason}.
 */
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
public class TracePublisherEnvironmentPostProcessor
        implements EnvironmentPostProcessor {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(TracePublisherEnvironmentPostProcessor.class);

    private static final String PROP_ENABLED = "cashu.trace.publisher.enabled";
    private static final String PROP_REQUIRED = "cashu.trace.publisher.requiredAtBoot";
    private static final String PROP_PRIVATE_KEY = "cashu.trace.publisher.privateKeyHex";
    private static final String PROP_REDACTION_KEY_HEX = "cashu.trace.publisher.redactionKeyHex";
    private static final String PROP_REDACTION_KEY_ID = "cashu.trace.publisher.redactionKeyId";
    private static final String PROP_MINT_URL = "cashu.trace.publisher.mintUrl";
    /**
     * A prefix, not a full key: relays are read element by element as relays[0], relays[1] and so
     * on by readIndexedList.
     */
    private static final String PROP_RELAY_PREFIX = "cashu.trace.publisher.relays";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication app) {
        // Only intervene when the operator explicitly enabled the publisher;
        // unset or false leaves the environment untouched.
        Boolean enabled = env.getProperty(PROP_ENABLED, Boolean.class, Boolean.FALSE);
        if (!Boolean.TRUE.equals(enabled)) {
            return;
        }

        String failureReason = firstFailureReason(env);
        if (failureReason == null) {
            return; // Everything validates — let `enabled=true` drive boot.
        }

        // An unset value defaults to false, so misconfiguration falls open unless the operator
        // opts in to failing.
        boolean requiredAtBoot = env.getProperty(PROP_REQUIRED, Boolean.class, Boolean.FALSE);
        if (requiredAtBoot) {
            LOGGER.warn("[nostr][trace] requiredAtBoot=true with misconfigured producer ({})",
                    failureReason);
            // Throwing here stops startup before any bean exists; the message matches the one
            // TracePublisherConfig.failOrThrow builds.
            throw new IllegalStateException(
                    "[nostr][trace] required-at-boot failed: "
                            + failureReason + " (FR-030 / FR-031)");
        }

        // Force the publisher off so the gateway boots without it.
        // Emit ONE WARN with the failure reason.
        LOGGER.warn("[nostr][trace] FR-030 fail-open: producer misconfigured ({}) — "
                        + "disabling SDK auto-config to preserve gateway boot. "
                        + "Operator: check /actuator/health.components.trace-publisher.details.reason.",
                failureReason);

        Map<String, Object> overrides = new HashMap<>();
        overrides.put(PROP_ENABLED, "false");
        // Carry the failure reason as a property so TracePublisherConfig can
        // surface it in its InitStatus without re-running the validation.
        overrides.put("cashu.trace.publisher.failOpenReason", failureReason);
        // addFirst puts these overrides ahead of every property source present at this point, so
        // enabled=false wins over what the operator set and the Properties binding later reads
        // false.
        env.getPropertySources().addFirst(
                new MapPropertySource("spec048-fail-open-overrides", overrides));
    }

    /**
     * Returns null when every check passes, else the reason for the first failed check. Only one
     * reason is reported, so order decides it: with both the private key and the mint URL missing,
     * the result is "missing privateKeyHex".
     */
    private static String firstFailureReason(ConfigurableEnvironment env) {
        String privateKey = env.getProperty(PROP_PRIVATE_KEY);
        if (isBlank(privateKey)) {
            return "missing privateKeyHex";
        }
        String redactionKeyHex = env.getProperty(PROP_REDACTION_KEY_HEX);
        if (isBlank(redactionKeyHex)) {
            // Pseudonymization is mandatory.
            return "redactionKeyHex is required for initiatorPubkey pseudonymization (FR-028a)";
        }
        String redactionKeyId = env.getProperty(PROP_REDACTION_KEY_ID);
        if (isBlank(redactionKeyId)) {
            return "missing redactionKeyId";
        }
        String mintUrl = env.getProperty(PROP_MINT_URL);
        if (isBlank(mintUrl)) {
            return "missing mintUrl";
        }
        // A relays value given as one non-indexed property is not found here, since only bracketed
        // keys are looked up; it then reports missing relays.
        List<String> relays = readIndexedList(env, PROP_RELAY_PREFIX);
        String relayFailure = firstRelayAllowlistFailure(relays);
        if (relayFailure != null) {
            return relayFailure;
        }
        return null;
    }

    /**
     * Reads prefix[0], prefix[1] and so on, stopping at the first absent index or after 64
     * entries. If [0] and [2] are set but [1] is not, only one element is returned.
     */
    private static List<String> readIndexedList(ConfigurableEnvironment env, String prefix) {
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            String v = env.getProperty(prefix + "[" + i + "]");
            if (v == null) break;
            out.add(v);
        }
        return out;
    }

    private static String firstRelayAllowlistFailure(List<String> relays) {
        if (relays == null || relays.isEmpty()) {
            return "missing relays (FR-003 / FR-004a)";
        }
        // The suffix list is fixed in code and is not taken from the relayAllowlist property.
        List<String> allowed = List.of("relays-a.example", "relays-b.example");
        for (String url : relays) {
            String host = extractHost(url);
            if (host == null) {
                return "relay URL is malformed: " + url;
            }
            boolean ok = false;
            for (String suffix : allowed) {
                // The dot is required, so host a.relays-a.example matches while xrelays-a.example
                // does not. The comparison is case-sensitive on the host as written.
                if (host.equals(suffix) || host.endsWith("." + suffix)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                return "relay host not in private allowlist: " + host;
            }
        }
        return null;
    }

    /**
     * Returns null for null, blank or unparseable input, and also when the URI has no host. For
     * example, "relay.example" with no scheme parses as a path, so getHost gives null and it is
     * reported as malformed.
     */
    private static String extractHost(String wssUrl) {
        if (wssUrl == null || wssUrl.isBlank()) return null;
        try {
            URI uri = URI.create(wssUrl.trim());
            return uri.getHost();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
