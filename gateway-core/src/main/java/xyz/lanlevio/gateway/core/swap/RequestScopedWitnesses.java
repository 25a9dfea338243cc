package xyz.lanlevio.gateway.core.swap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-local carrier for witness signatures supplied with the current
 * request, keyed by proof secret.
 *
 * <p>Callers install the map at the start of a request and must call
 * {@link #clear()} afterwards so the thread can safely be reused.
 */
public final class RequestScopedWitnesses {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestScopedWitnesses.class);
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * There is no initial value, so get() returns null until install succeeds.
     */
    private static final ThreadLocal<Map<String, List<String>>> CURRENT = new ThreadLocal<>();

    private RequestScopedWitnesses() {}

    /**
     * Install the current request's witness map. {@code witnessesJson}
     * may be {@code null} or blank — in which case the thread-local is
     * left unset and all subsequent {@link #witnessFor} lookups return
     * {@code null}. Unparseable JSON also leaves it unset.
     */
    public static void install(String witnessesJson) {
        if (witnessesJson == null || witnessesJson.isBlank()) {
            // This uses remove rather than skipping the call, so a map left by an earlier request
            // on a reused thread cannot leak into this one.
            CURRENT.remove();
            return;
        }
        try {
            Map<String, List<String>> parsed = JSON_MAPPER.readValue(
                    witnessesJson,
                    new TypeReference<Map<String, List<String>>>() {});
            CURRENT.set(parsed);
            LOGGER.debug("swap_witnesses_installed count={}", parsed.size());
        } catch (Exception e) {
            LOGGER.warn("swap_witnesses_unparseable error={} — proceeding unsigned",
                    e.getMessage());
            CURRENT.remove();
        }
    }

    /**
     * Look up the witness for a given secret. Returns the first signature
     * in the list, or {@code null} if no entry / no witness / thread-local
     * not set.
     */
    public static String witnessFor(String secret) {
        Map<String, List<String>> current = CURRENT.get();
        if (current == null || secret == null) {
            return null;
        }
        List<String> witnesses = current.get(secret);
        if (witnesses == null || witnesses.isEmpty()) {
            return null;
        }
        // Only the first witness in the list is used, and any others are ignored.
        return witnesses.get(0);
    }

    /** Did we install a non-empty map for this request? */
    public static boolean isPresent() {
        Map<String, List<String>> current = CURRENT.get();
        // An installed empty map ("{}") counts as not present, and witnessFor still returns null
        // for every secret.
        return current != null && !current.isEmpty();
    }

    /** Wipe the thread-local after the request. */
    public static void clear() {
        CURRENT.remove();
    }
}
