// Stand-in for the NAP library (xyz.lanlevio.nap.server.acl): see the README's stubs section.
package xyz.lanlevio.nap.server.acl;

/** A permission an app grants through its roles. */
public record PermissionDefinition(String id, String description, boolean requiresStepUp) {
}
