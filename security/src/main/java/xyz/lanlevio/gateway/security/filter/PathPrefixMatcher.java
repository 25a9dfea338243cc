package xyz.lanlevio.gateway.security.filter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;

/**
 * Deterministic matching for the path prefixes that decide which routes the security filters
 * protect.
 */
public final class PathPrefixMatcher {

    private PathPrefixMatcher() {}

    /**
     * Decode the request URI once, for path matching only.
     *
     * <p>Path parameters (anything from ';' to the end of a segment) are removed first. Encoded
     * separators and escapes ({@code %2F}, {@code %5C}, {@code %25}, {@code %2E}) are refused
     * before decoding. After decoding, trailing slashes are removed and the result is refused
     * when it still contains '%', a NUL, "..", "//", a "." segment or a control character.
     *
     * @param rawUri request URI, e.g. from {@code HttpServletRequest#getRequestURI()}
     * @return decoded path, {@code "/"} for a null or empty input
     * @throws IllegalArgumentException when the path must not be interpreted
     */
    public static String securityPath(String rawUri) {
        if (rawUri == null || rawUri.isEmpty()) {
            return "/";
        }

        // Strip path parameters from every segment, keeping the separators.
        StringBuilder sb = new StringBuilder(rawUri.length());
        String[] segments = rawUri.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            int semi = segment.indexOf(';');
            sb.append(semi >= 0 ? segment.substring(0, semi) : segment);
            if (i < segments.length - 1) {
                sb.append('/');
            }
        }
        String stripped = sb.toString();

        String upper = stripped.toUpperCase(Locale.ROOT);
        if (upper.contains("%2F") || upper.contains("%5C") || upper.contains("%25") || upper.contains("%2E")) {
            throw new IllegalArgumentException("encoded separator or encoded escape in path");
        }

        // '+' is escaped first: URLDecoder would otherwise turn a literal '+' into a space.
        String decoded;
        try {
            decoded = URLDecoder.decode(stripped.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("malformed percent-encoding in path");
        }

        while (decoded.length() > 1 && decoded.endsWith("/")) {
            decoded = decoded.substring(0, decoded.length() - 1);
        }

        if (decoded.indexOf('%') >= 0 || decoded.indexOf('\u0000') >= 0 || decoded.contains("..")
                || decoded.contains("//")) {
            throw new IllegalArgumentException("ambiguous or unsafe path");
        }

        for (String segment : decoded.split("/", -1)) {
            if (".".equals(segment)) {
                throw new IllegalArgumentException("dot segment in path");
            }
        }

        for (int i = 0; i < decoded.length(); i++) {
            char c = decoded.charAt(i);
            if (c < 0x20 || c == 0x7F) {
                throw new IllegalArgumentException("control character in path");
            }
        }

        return decoded.isEmpty() ? "/" : decoded;
    }

    /**
     * Whether {@code path} is covered by {@code prefix}.
     *
     * <p>A request belongs to a protected area only when it is that exact path or a child segment.
     * Trailing slashes on the prefix are ignored.
     *
     * @param path    decoded request path, e.g. {@code /wallets/entry/invoice/3}
     * @param prefix  path prefix, optional trailing slash, e.g. {@code /wallets/entry}
     */
    public static boolean matches(String path, String prefix) {
        if (path == null || prefix == null || prefix.isBlank()) {
            return false;
        }
        String normalised = prefix.strip();
        // Trim every trailing slash, keeping a bare root.
        while (normalised.length() > 1 && normalised.endsWith("/")) {
            normalised = normalised.substring(0, normalised.length() - 1);
        }
        if (normalised.isEmpty()) {
            normalised = "/";
        }
        if (path.equals(normalised)) {
            return true;
        }
        if ("/".equals(normalised)) {
            // startsWith(normalised + "/") would build "//" for the root.
            return path.startsWith("/");
        }
        return path.startsWith(normalised + "/");
    }

    /**
     * Whether any of {@code prefixes} covers {@code path}.
     */
    public static boolean matchesAny(String path, Collection<String> prefixes) {
        return prefixes.stream().anyMatch(prefix -> matches(path, prefix));
    }

    /**
     * Whether a configured prefix is nothing but slashes — the spellings of {@link #matches}' root form.
     */
    public static boolean isWildcard(String prefix) {
        if (prefix == null) {
            return false;
        }
        String stripped = prefix.strip();
        return !stripped.isEmpty() && stripped.chars().allMatch(c -> c == '/');
    }

    /**
     * Whether {@code method} can change server state.
     *
     * <p>Null and unknown verbs are treated as state changing.
     */
    public static boolean isStateChangingMethod(String method) {
        if (method == null) {
            return true;
        }
        return switch (method.toUpperCase(Locale.ROOT)) {
            case "GET", "HEAD", "OPTIONS" -> false;
            default -> true;
        };
    }
}
