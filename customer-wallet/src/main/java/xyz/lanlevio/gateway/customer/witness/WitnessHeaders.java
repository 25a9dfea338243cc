package xyz.lanlevio.gateway.customer.witness;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a witnesses JSON object mapping each proof's secret string to that proof's witness
 * signature strings.
 *
 * The parsed form is meant for {@link RequestScopedWitnessSigner}.
 */
public final class WitnessHeaders {

    private static final Logger LOGGER = LoggerFactory.getLogger(WitnessHeaders.class);

    /**
     * One mapper is shared by all calls and is only used for reading.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private WitnessHeaders() {
    }

    /**
     * @return the witnesses keyed by secret string, or an empty map when the input is absent or
     *     unparseable, so a bad value does not fail the request.
     */
    public static Map<String, List<String>> parse(String witnessesJson, String clientId) {
        if (witnessesJson == null || witnessesJson.isBlank()) {
            return Map.of();
        }
        try {
            // A JSON null literal gives a null map. The size call then throws, and the catch below
            // returns an empty map.
            Map<String, List<String>> parsed = JSON_MAPPER.readValue(
                    witnessesJson, new TypeReference<Map<String, List<String>>>() { });
            LOGGER.debug("witnesses_received client_id={} count={}", clientId, parsed.size());
            // Lists may be empty or hold null or blank strings. The install step skips those
            // entries.
            return parsed;
        } catch (Exception ex) {
            LOGGER.warn("witnesses_unparseable client_id={} error={} — proceeding unsigned",
                    clientId, ex.getMessage());
            return Map.of();
        }
    }
}
