// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

import java.util.Optional;

/** One rule of a signing policy: allow or deny a NIP-46 method, or signing one event kind. */
public final class PolicyRule {

    public enum RuleType {
        ALLOW,
        DENY
    }

    private final RuleType type;
    private final String method;
    private final Integer eventKind;
    private final Long maxUsage;
    private final String description;

    private PolicyRule(RuleType type, String method, Integer eventKind, Long maxUsage, String description) {
        this.type = type;
        this.method = method;
        this.eventKind = eventKind;
        this.maxUsage = maxUsage;
        this.description = description;
    }

    public static PolicyRule allowMethod(String method) {
        return new PolicyRule(RuleType.ALLOW, method, null, null, null);
    }

    public static PolicyRule denyMethod(String method) {
        return new PolicyRule(RuleType.DENY, method, null, null, null);
    }

    public static PolicyRule allowEventKind(int eventKind) {
        return new PolicyRule(RuleType.ALLOW, null, eventKind, null, null);
    }

    public static PolicyRule denyEventKind(int eventKind) {
        return new PolicyRule(RuleType.DENY, null, eventKind, null, null);
    }

    public PolicyRule withMaxUsage(long maxUsage) {
        return new PolicyRule(type, method, eventKind, maxUsage, description);
    }

    public PolicyRule withDescription(String description) {
        return new PolicyRule(type, method, eventKind, maxUsage, description);
    }

    public RuleType getType() {
        return type;
    }

    public Optional<String> getMethod() {
        return Optional.ofNullable(method);
    }

    public Optional<Integer> getEventKind() {
        return Optional.ofNullable(eventKind);
    }

    public Optional<Long> getMaxUsage() {
        return Optional.ofNullable(maxUsage);
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }
}
