package xyz.lanlevio.gateway.api.dto.policy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

/**
 * Policy rule defining a capability grant or denial.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record PolicyRuleDto(
    /**
     * Rule type: ALLOW or DENY.
     */
    @NotNull(message = "Rule type is required")
    @JsonProperty("type")
    RuleType type,

    /**
     * Method name to match (lowercase letters, underscores or '*').
     */
    @Pattern(regexp = "^[a-z_*]+$", message = "Method must be lowercase with underscores or '*'")
    @JsonProperty("method")
    String method,

    /**
     * Specific event kind to allow/deny.
     */
    @Min(value = 0, message = "Event kind must be non-negative")
    @JsonProperty("event_kind")
    Integer eventKind,

    /**
     * Maximum number of times this rule can be used.
     */
    @Min(value = 1, message = "Max usage must be at least 1")
    @JsonProperty("max_usage")
    Long maxUsage,

    /**
     * Human-readable description of the rule.
     */
    @JsonProperty("description")
    String description
) {

    /**
     * Rule type enumeration.
     */
    public enum RuleType {
        /**
         * A rule carries a method, an event kind or neither; nothing here rejects setting both.
         */
        ALLOW,
        DENY
    }

    /**
     * Creates a rule that allows a method.
     */
    public static PolicyRuleDto allowMethod(String method) {
        // Usage limit and description stay null, so NON_NULL leaves them out of the JSON.
        return new PolicyRuleDto(RuleType.ALLOW, method, null, null, null);
    }

    /**
     * Creates a rule that denies a method.
     */
    public static PolicyRuleDto denyMethod(String method) {
        return new PolicyRuleDto(RuleType.DENY, method, null, null, null);
    }

    /**
     * Creates a rule that allows an event kind.
     */
    public static PolicyRuleDto allowEventKind(int eventKind) {
        // The int is boxed as is; a negative kind is only caught by @Min when validated.
        return new PolicyRuleDto(RuleType.ALLOW, null, eventKind, null, null);
    }

    /**
     * Creates a rule that denies an event kind.
     */
    public static PolicyRuleDto denyEventKind(int eventKind) {
        return new PolicyRuleDto(RuleType.DENY, null, eventKind, null, null);
    }

    /**
     * Returns a copy with a maximum usage limit.
     */
    public PolicyRuleDto withMaxUsage(long maxUsage) {
        // The parameter shadows the component, so only the usage limit changes; the original stays
        // untouched. A value below 1 is only caught by @Min when validated.
        return new PolicyRuleDto(type, method, eventKind, maxUsage, description);
    }

    /**
     * Returns a copy with a description.
     */
    public PolicyRuleDto withDescription(String description) {
        // The parameter shadows the component, so only the description changes.
        return new PolicyRuleDto(type, method, eventKind, maxUsage, description);
    }
}
