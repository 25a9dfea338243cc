// Stand-in for the NAP library (xyz.lanlevio.nap.server.acl): see the README's stubs section.
package xyz.lanlevio.nap.server.acl;

import java.util.Set;

/** A role and the permissions it carries. */
public record RoleDefinition(String key, String description, Set<String> permissions) {

    public RoleDefinition {
        permissions = Set.copyOf(permissions);
    }
}
