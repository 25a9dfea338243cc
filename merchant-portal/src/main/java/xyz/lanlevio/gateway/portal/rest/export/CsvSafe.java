package xyz.lanlevio.gateway.portal.rest.export;

/**
 * Writes one CSV field (RFC 4180) that a spreadsheet will not run as a formula.
 */
public final class CsvSafe {

    private CsvSafe() {
    }

    /**
     * Null becomes an empty field. A value starting with {@code = + - @}, a tab or a carriage
     * return gets a leading apostrophe; a value holding a comma, quote or line break is quoted,
     * with inner quotes doubled.
     */
    public static String field(String value) {
        if (value == null) {
            return "";
        }
        String safe = !value.isEmpty() && "=+-@\t\r".indexOf(value.charAt(0)) >= 0 ? "'" + value : value;
        if (safe.indexOf(',') >= 0 || safe.indexOf('"') >= 0 || safe.indexOf('\n') >= 0 || safe.indexOf('\r') >= 0) {
            return '"' + safe.replace("\"", "\"\"") + '"';
        }
        return safe;
    }
}
