/*
 * Maps burn states to lowercase wire strings: Jackson writes each constant through getValue, and
 * fromString reads any casing back.
 */
package xyz.lanlevio.gateway.api.dto.burn;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Burn status enum.
 */
public enum BurnStatus {
    NONE("none"),
    PENDING("pending"),
    COMPLETED("completed"),
    FAILED("failed");

    private final String value;

    BurnStatus(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    public static BurnStatus fromString(String status) {
        if (status == null) {
            return NONE;
        }
        // Upper-casing makes matching case-insensitive, so "pending" and "Pending" both give
        // PENDING, while null or unrecognized text falls to NONE.
        return switch (status.toUpperCase()) {
            case "PENDING" -> PENDING;
            case "COMPLETED" -> COMPLETED;
            case "FAILED" -> FAILED;
            default -> NONE;
        };
    }
}
