/*
 * Maps a pubkey to permission names; NONE returns an empty list for every key.
 */
package xyz.lanlevio.gateway.security.filter;

import java.util.List;

@FunctionalInterface
public interface Nip98PermissionResolver {
    List<String> permissionsFor(String pubkey);

    Nip98PermissionResolver NONE = pubkey -> List.of();
}
