// Stand-in for the NAP library (xyz.lanlevio.nap.server.acl): see the README's stubs section.
package xyz.lanlevio.nap.server.acl;

import java.util.List;

/** An app's permissions, its roles, and the role a new principal gets. */
public record PermissionRegistry(String appId, List<PermissionDefinition> permissions, List<RoleDefinition> roles,
                                 String defaultRole) {

    public static PermissionRegistry of(String appId, List<PermissionDefinition> permissions,
                                        List<RoleDefinition> roles, String defaultRole) {
        return new PermissionRegistry(appId, List.copyOf(permissions), List.copyOf(roles), defaultRole);
    }
}
