package xyz.lanlevio.gateway.api.dto.voucher;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Backing strategy for voucher creation.
 *
 * <p>Defines how the token backing of a voucher is split.</p>
 */
public enum BackingStrategy {

    /**
     * Backing is not split.
     */
    FIXED,

    /**
     * Backing is split coarsely.
     */
    MINIMAL,

    /**
     * Backing is split finely, allowing flexible partial amounts.
     */
    PROPORTIONAL;

    /**
     * Returns true if this strategy should split the voucher into multiple tokens.
     *
     * @return true for MINIMAL and PROPORTIONAL, false for FIXED
     */
    public boolean isSplittable() {
        // FIXED is the only constant that does not split, so any constant added later counts as
        // splittable unless this check changes.
        return this != FIXED;
    }

    /**
     * Returns true if this strategy offers fine-grained split flexibility.
     *
     * @return true only for PROPORTIONAL
     */
    public boolean hasFineGrainedSplits() {
        return this == PROPORTIONAL;
    }

    /**
     * Returns the JSON value for this enum constant.
     *
     * @return the string value for JSON serialization
     */
    @JsonValue
    public String toValue() {
        // The JSON value is exactly the constant name, so renaming a constant changes the wire
        // format that clients send and receive.
        return name();
    }

    /**
     * Returns a description of the token split granularity.
     *
     * @return NONE, COARSE or FINE
     */
    public String getGranularity() {
        // This switch has no default branch, so adding a constant breaks compilation here until it
        // is given a granularity.
        return switch (this) {
            case FIXED -> "NONE";
            case MINIMAL -> "COARSE";
            case PROPORTIONAL -> "FINE";
        };
    }
}
