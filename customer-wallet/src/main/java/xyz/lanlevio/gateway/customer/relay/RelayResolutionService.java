package xyz.lanlevio.gateway.customer.relay;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import xyz.lanlevio.gateway.api.dto.profile.RelayListDto;
import xyz.lanlevio.gateway.api.dto.profile.RelayListResponse;

/**
 * Per-pubkey relay-set resolver with caller-preferred fallback.
 *
 * <p>For a given pubkey the relay set is chosen by this fallback chain:
 *
 * <ol>
 *   <li>If core advertises a non-empty kind-10002 relay list with a
 *       non-empty bag on the requested side (write or read), use it.</li>
 *   <li>Else if the caller passed an explicit {@code relayUrls} hint,
 *       use that.</li>
 *   <li>Else if core returned a default-relay set, use that.</li>
 *   <li>Else empty.</li>
 * </ol>
 *
 * <p>Peer relay lookups additionally keep only {@code ws}/{@code wss}
 * URLs, cap the peer's advertised relays at {@value #MAX_PEER_RELAYS},
 * and merge them after the caller's own hint.
 *
 * <p>The service is a thin orchestration layer. All fetch logic
 * lives in {@link CoreRelayListClient}; this class focuses on policy.
 */
@Service
public class RelayResolutionService {

    /**
     * This cap applies only to relays taken from the peer's resolution. The caller's hint is never
     * capped or scheme-filtered.
     */
    private static final int MAX_PEER_RELAYS = 8;
    private static final Logger LOGGER = LoggerFactory.getLogger(RelayResolutionService.class);
    private final CoreRelayListClient relayListClient;

    public RelayResolutionService(CoreRelayListClient relayListClient) {
        this.relayListClient = relayListClient;
    }

    /**
     * Resolves the peer's WRITE relay set, merged after the caller's hint.
     *
     * @param pubkey          peer pubkey (64-char hex). The
     *                        caller must have already validated this.
     * @param requestRelayUrls caller-supplied relay hint.
     *                        May be {@code null} or empty.
     * @return A non-null, non-aliased list. Empty if every tier
     *         degrades.
     */
    public List<String> resolvePeerWriteRelays(String pubkey, List<String> requestRelayUrls) {
        // The hint comes first. The LinkedHashSet keeps the first occurrence, so when choose falls
        // back to the hint itself, those entries collapse into the first part.
        return union(
                sanitize(requestRelayUrls),
                boundPeerRelays(choose(pubkey, requestRelayUrls, true), pubkey));
    }

    /**
     * Resolves the peer's READ relay set, merged after the caller's hint.
     *
     * @param pubkey peer pubkey (64-char hex).
     * @param requestRelayUrls optional relay hint supplied by the caller.
     * @return a non-null, non-aliased relay set.
     */
    public List<String> resolvePeerReadRelays(String pubkey, List<String> requestRelayUrls) {
        return union(
                sanitize(requestRelayUrls),
                boundPeerRelays(choose(pubkey, requestRelayUrls, false), pubkey));
    }

    /**
     * Own relays skip the cap, the ws/wss filter and the union with the hint.
     */
    public List<String> resolveOwnWriteRelays(String pubkey, List<String> requestRelayUrls) {
        return choose(pubkey, requestRelayUrls, true);
    }

    private List<String> union(List<String> first, List<String> second) {
        Set<String> merged = new LinkedHashSet<>(first);
        merged.addAll(second);
        return List.copyOf(merged);
    }

    private List<String> boundPeerRelays(List<String> peerRelays, String pubkey) {
        List<String> usable = new ArrayList<>();
        for (String relayUrl : peerRelays) {
            // The cap is checked before validity, so entries after the 8th usable one are neither
            // checked nor logged. For example, 12 valid URLs give honoured=8 and advertised=12.
            if (usable.size() == MAX_PEER_RELAYS) {
                break;
            }
            if (isRelayUrl(relayUrl)) {
                usable.add(relayUrl);
            } else {
                LOGGER.warn("relay_resolution_rejected_peer_relay pubkey={} relay={} "
                        + "reason=not_a_websocket_url", truncate(pubkey), relayUrl);
            }
        }
        // This logs whenever anything was dropped, whether by the cap or by rejection.
        if (peerRelays.size() > usable.size()) {
            LOGGER.info("relay_resolution_peer_relays_bounded pubkey={} advertised={} "
                            + "honoured={} cap={}", truncate(pubkey), peerRelays.size(),
                    usable.size(), MAX_PEER_RELAYS);
        }
        return List.copyOf(usable);
    }

    private boolean isRelayUrl(String relayUrl) {
        try {
            // URI.create throws IllegalArgumentException on malformed input, which is treated as
            // not a relay. The host check rejects URIs without a host. The scheme match ignores
            // case.
            URI uri = URI.create(relayUrl);
            String scheme = uri.getScheme();
            return uri.getHost() != null
                    && scheme != null
                    && (scheme.equalsIgnoreCase("ws") || scheme.equalsIgnoreCase("wss"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String truncate(String pubkey) {
        // Values under 12 characters are returned whole, so 8 to 11 character values are not
        // shortened.
        if (pubkey == null || pubkey.length() < 12) {
            return pubkey;
        }
        return pubkey.substring(0, 8) + "...";
    }

    private List<String> choose(String pubkey, List<String> requestRelayUrls, boolean writeSide) {
        List<String> requestRelays = sanitize(requestRelayUrls);

        Optional<RelayListResponse> response =
                relayListClient.fetchRelayList(pubkey);
        if (response.isPresent()) {
            RelayListResponse relayListResponse = response.get();
            RelayListDto relayList = relayListResponse.relayList();
            // A missing relay list is treated the same as an empty bag on the requested side.
            List<String> resolved = writeSide
                    ? relayList == null ? List.of() : sanitize(relayList.write())
                    : relayList == null ? List.of() : sanitize(relayList.read());
            if (!resolved.isEmpty()) {
                return resolved;
            }
            List<String> defaults = sanitize(relayListResponse.defaultRelays());
            // The caller's hint takes precedence over core's default relays. Defaults are used
            // only when the hint is empty.
            if (!requestRelays.isEmpty()) {
                return requestRelays;
            }
            if (!defaults.isEmpty()) {
                return defaults;
            }
        }
        // Reached when core returned nothing or every tier was empty. The result is the sanitized
        // hint, possibly empty.
        return requestRelays;
    }

    private List<String> sanitize(List<String> relayUrls) {
        if (relayUrls == null || relayUrls.isEmpty()) {
            return List.of();
        }
        Set<String> deduplicated = new LinkedHashSet<>();
        for (String relayUrl : relayUrls) {
            if (relayUrl != null && !relayUrl.isBlank()) {
                deduplicated.add(relayUrl.trim());
            }
        }
        return List.copyOf(deduplicated);
    }
}
