package xyz.lanlevio.gateway.api.dto;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Shared safe-metadata sizing rules. */
public final class MetadataBudget {

    public static final int MAX_BYTES = 1024;
    public static final int MAX_ENTRIES = 32;
    public static final int MAX_KEY_LENGTH = 64;
    public static final int MAX_DEPTH = 4;

    private MetadataBudget() {
    }

    /**
     * Validates that metadata is safe, nonblank, and within the shared byte budget.
     *
     * @param field public field name used in validation errors
     * @param metadata optional metadata object
     * @return a detached map, or null when absent
     * @throws IllegalArgumentException when there are too many entries, any key is blank/too long,
     *         any value nests too deeply, or the combined UTF-8 key/value payload exceeds 1 KiB
     */
    public static Map<String, Object> checked(String field, Map<String, Object> metadata) {
        // A null map means no metadata and is passed through as null. An empty map passes every
        // check and comes back as an empty copy.
        if (metadata == null) {
            return null;
        }
        // The entry count is checked before any key or value, so an oversized map fails on count
        // alone.
        if (metadata.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException(field + " may contain at most " + MAX_ENTRIES + " entries");
        }
        long bytes = 0;
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) {
                throw new IllegalArgumentException(field + " keys must not be blank");
            }
            // The key limit counts Java chars (UTF-16 units), while the byte budget below counts
            // UTF-8 bytes.
            if (key.length() > MAX_KEY_LENGTH) {
                throw new IllegalArgumentException(field + " keys must not exceed " + MAX_KEY_LENGTH + " characters");
            }
            if (entry.getValue() == null) {
                throw new IllegalArgumentException(field + " values must not be null");
            }
            depthCheck(field, entry.getValue(), 1);
            // Values are sized by their String.valueOf form, so a nested map or list counts as its
            // toString text.
            bytes += key.getBytes(StandardCharsets.UTF_8).length
                    + String.valueOf(entry.getValue()).getBytes(StandardCharsets.UTF_8).length;
            // This is a running total, so the first entry that pushes it past 1024 bytes fails and
            // later entries are not checked.
            if (bytes > MAX_BYTES) {
                throw new IllegalArgumentException(field + " exceeds " + MAX_BYTES + " bytes");
            }
        }
        // Map.copyOf returns an unmodifiable copy and rejects null keys or values.
        return Map.copyOf(metadata);
    }

    private static void depthCheck(String field, Object value, int depth) {
        // A top-level value is depth 1. In {"a":[[[x]]]}, x sits at depth 4 and passes. One more
        // list around x puts it at depth 5 and fails.
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException(field + " must not nest deeper than " + MAX_DEPTH + " levels");
        }
        // Only the values of nested maps are walked. Their keys are neither depth-checked nor
        // blank-checked.
        if (value instanceof Map<?, ?> map) {
            for (Object nested : map.values()) {
                depthCheck(field, nested, depth + 1);
            }
        } else if (value instanceof Iterable<?> iterable) {
            for (Object nested : iterable) {
                depthCheck(field, nested, depth + 1);
            }
        }
    }
}
