package xyz.lanlevio.gateway.customer.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

/**
 * Host allowlist for the private-relay {@code NostrGatewayService}.
 *
 * <p>Only DNS hostnames that match a configured suffix are accepted, with IP literals
 * rejected outright. Pure and framework-free.
 */
public final class PrivateRelayAllowlist {

    /**
     * Default host suffixes, used when no suffixes are configured.
     */
    public static final List<String> DEFAULT_SUFFIXES = List.of("alpha-relays.example", "beta-relays.example");

    private final List<String> suffixes;

    /**
     * @param suffixes host suffixes to allow; a null/empty list falls back to
     *                 {@link #DEFAULT_SUFFIXES}.
     */
    public PrivateRelayAllowlist(List<String> suffixes) {
        // Configured suffixes are lowercased to match the lowercased host, so matching ignores
        // case. A null entry in the list throws here.
        this.suffixes = suffixes == null || suffixes.isEmpty()
                ? DEFAULT_SUFFIXES
                : suffixes.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList();
    }

    /** The suffixes this allowlist permits (for startup logging). */
    public List<String> suffixes() {
        return suffixes;
    }

    /**
     * Returns the reason the first relay fails the check, or {@code null} when every
     * relay is acceptable. Fails closed on a null/empty list.
     */
    public String firstFailureReason(List<String> relayUrls) {
        if (relayUrls == null || relayUrls.isEmpty()) {
            return "no relays configured";
        }
        // Checks stop at the first bad URL. The order is unparsable, then IP literal, then suffix
        // mismatch.
        for (String url : relayUrls) {
            String host = hostOf(url);
            if (host == null) {
                return "invalid relay URL: " + url;
            }
            if (isIpLiteral(host)) {
                return "relay host is an IP literal (only suffix-matched DNS hosts permitted): " + host;
            }
            if (!matchesSuffix(host)) {
                return "relay host not in private allowlist: " + host;
            }
        }
        return null;
    }

    /** Extract the lowercased host from a relay URL, or {@code null} when unparsable. */
    private static String hostOf(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            // getHost returns null when there is no host, for example "relay.example" without a
            // scheme.
            String host = new URI(url).getHost();
            return host == null ? null : host.toLowerCase(Locale.ROOT);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * True for IP literals — bracketed IPv6 ({@code [::1]}) or a bare dotted-numeric
     * address — which are rejected: only suffix-matched DNS hosts are allowed.
     */
    private static boolean isIpLiteral(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        // URI.getHost keeps the brackets around IPv6 addresses.
        if (host.startsWith("[") && host.endsWith("]")) {
            return true;
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c != '.' && (c < '0' || c > '9')) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesSuffix(String host) {
        for (String suffix : suffixes) {
            // Requiring "." before the suffix means "xalpha-relays.example" does not match
            // "alpha-relays.example", but "relay.alpha-relays.example" does.
            if (host.equals(suffix) || host.endsWith("." + suffix)) {
                return true;
            }
        }
        return false;
    }
}
