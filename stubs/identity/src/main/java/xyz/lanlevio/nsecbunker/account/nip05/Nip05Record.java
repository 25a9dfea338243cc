// Stand-in for the nsecBunker client library (xyz.lanlevio.nsecbunker.account.nip05): see the README's stubs section.
package xyz.lanlevio.nsecbunker.account.nip05;

import java.time.Instant;
import java.util.List;

/** A registry entry: username@domain, the hex pubkey and its relays. */
public record Nip05Record(String username, String domain, String pubkey, List<String> relays, Instant createdAt) {

    public Nip05Record {
        relays = relays == null ? List.of() : List.copyOf(relays);
    }

    public static Nip05Record of(String username, String domain, String pubkey) {
        return of(username, domain, pubkey, List.of());
    }

    public static Nip05Record of(String username, String domain, String pubkey, List<String> relays) {
        return new Nip05Record(username, domain, pubkey, relays, Instant.now());
    }
}
