package xyz.lanlevio.gateway.core.jms;

/**
 * Shared, escape-safe builders for JMS message selectors.
 *
 * Selector string literals are single-quoted and a literal single quote is written as a
 * doubled single quote ('').
 * <p>
 * Every caller building a selector must use {@link #escapeLiteral} or one of the composed
 * builders here -- never string-concatenate a raw value into a selector.
 */
public final class JmsSelectors {

    /** Duplicate-detection header name. */
    public static final String HDR_AMQ_DUPL_ID = "_AMQ_DUPL_ID";

    private JmsSelectors() {}

    /**
     * Escape a value for embedding inside a single-quoted selector literal.
     * Doubles single quotes; returns an empty string for null.
     */
    public static String escapeLiteral(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Build a selector matching a single message group ID.
     */
    public static String byGroup(String groupId) {
        return "JMSXGroupID = '" + escapeLiteral(groupId) + "'";
    }

    /**
     * Build a selector matching a specific duplicate ID within a message group.
     */
    public static String byDuplicateIdInGroup(String duplicateId, String groupId) {
        return HDR_AMQ_DUPL_ID + " = '" + escapeLiteral(duplicateId) + "' AND " + byGroup(groupId);
    }
}
