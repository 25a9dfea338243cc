// Stand-in for the NAP library (xyz.lanlevio.nap.server.acl): see the README's stubs section.
package xyz.lanlevio.nap.server.acl;

import java.util.HashSet;
import java.util.Set;

/** Checks that a registry is consistent; throws IllegalStateException when it is not. */
public final class PermissionRegistryValidator {

    private PermissionRegistryValidator() {
    }

    public static void validate(PermissionRegistry registry) {
        if (registry.appId() == null || registry.appId().isBlank()) {
            throw new IllegalStateException("Permission registry needs an app id");
        }
        Set<String> permissionIds = new HashSet<>();
        for (PermissionDefinition permission : registry.permissions()) {
            if (permission.id() == null || permission.id().isBlank() || !permissionIds.add(permission.id())) {
                throw new IllegalStateException("Blank or duplicate permission id: " + permission.id());
            }
        }
        Set<String> roleKeys = new HashSet<>();
        for (RoleDefinition role : registry.roles()) {
            if (role.key() == null || role.key().isBlank() || !roleKeys.add(role.key())) {
                throw new IllegalStateException("Blank or duplicate role key: " + role.key());
            }
            for (String permission : role.permissions()) {
                if (!permissionIds.contains(permission)) {
                    throw new IllegalStateException(
                            "Role '" + role.key() + "' names undefined permission '" + permission + "'");
                }
            }
        }
        if (!roleKeys.contains(registry.defaultRole())) {
            throw new IllegalStateException("Default role '" + registry.defaultRole() + "' is not defined");
        }
    }
}
