package xyz.lanlevio.gateway.customer.voucher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns quote IDs in log text into short hashed references, so a log line never carries a raw
 * quote ID.
 */
public final class LogRedaction {

    /** Three shapes quote IDs appear in -- params, JSON, URL paths. */
    private static final List<Pattern> QUOTE_ID_SHAPES = List.of(
            Pattern.compile("(quote_?[iI]d=)([^,;.\\s)\"']+)"),
            Pattern.compile("(\"quote(?:_?[iI]d)?\"\\s*:\\s*\")([^\"]+)"),
            Pattern.compile("(/quote/[^/\\s\"]+/[^/\\s\"]+/)([^\\s\"/?,;)]+)"));

    private LogRedaction() {
    }

    /**
     * A correlation handle for a quote ID in logs: {@code q:} plus the first
     * six bytes of the hash, enough to correlate and recognisably not secret.
     */
    public static String quoteRef(final String quoteId) {
        if (quoteId == null || quoteId.isEmpty()) {
            return "(none)";
        }
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(quoteId.getBytes(StandardCharsets.UTF_8));
            // Six bytes give twelve hex digits: "q:" followed by 12 hex characters. The same ID
            // always gives the same reference.
            return "q:" + HexFormat.of().formatHex(digest, 0, 6);
        } catch (final NoSuchAlgorithmException e) {
            // Logging must not fail, so a missing hash algorithm yields a fixed marker instead of
            // an exception.
            return "(hash-unavailable)";
        }
    }

    /**
     * Replaces any quote ID a message may carry with its {@link #quoteRef(String)}.
     * Null-safe.
     */
    public static String withoutQuoteIds(final String message) {
        if (message == null) {
            return null;
        }
        String redacted = message;
        // Each shape runs over the output of the previous one.
        for (Pattern shape : QUOTE_ID_SHAPES) {
            redacted = replaceValues(shape, redacted);
        }
        return redacted;
    }

    /** {@link #withoutQuoteIds(String)} plus a literal known quote ID. */
    public static String withoutQuoteId(final String message, final String quoteId) {
        final String redacted = withoutQuoteIds(message);
        // The empty check matters because String.replace with an empty target would insert the
        // reference between every character.
        if (redacted == null || quoteId == null || quoteId.isEmpty()) {
            return redacted;
        }
        // Literal replacement catches the known ID where it appears outside the three shapes.
        return redacted.replace(quoteId, quoteRef(quoteId));
    }

    /** A redacted "Class: message" line for logging a Throwable. */
    public static String describe(final Throwable error, final String quoteId) {
        // A Throwable with no message gives null here, and concatenation prints it as "null".
        return error.getClass().getSimpleName() + ": "
                + withoutQuoteId(error.getMessage(), quoteId);
    }

    private static String replaceValues(final Pattern shape, final String message) {
        final Matcher matcher = shape.matcher(message);
        final StringBuilder redacted = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement stops a '$' or '\' in the kept prefix from being read as a group
            // reference.
            matcher.appendReplacement(redacted,
                    Matcher.quoteReplacement(matcher.group(1) + quoteRef(matcher.group(2))));
        }
        matcher.appendTail(redacted);
        return redacted.toString();
    }
}
