// Stand-in for the NAP library (xyz.lanlevio.nap.core): see the README's stubs section.
package xyz.lanlevio.nap.core;

import java.util.List;

/** The outcome of resolving a principal's access: roles and permissions, or a denial reason. */
public record AclDecision(boolean allowed, List<String> roles, List<String> permissions, String reason) {

    public static AclDecision allowed(List<String> roles, List<String> permissions) {
        return new AclDecision(true, List.copyOf(roles), List.copyOf(permissions), null);
    }

    public static AclDecision denied(String reason) {
        return new AclDecision(false, List.of(), List.of(), reason);
    }
}
