// Stand-in for the commons library (xyz.lanlevio.commons.nostr.relay): see the README's stubs section.
package xyz.lanlevio.commons.nostr.relay;

import java.util.List;

/** A NIP-65 relay list: the relays an author reads from and writes to. */
public record RelayListMetadata(List<String> read, List<String> write) {

    public RelayListMetadata {
        read = List.copyOf(read);
        write = List.copyOf(write);
    }

    public boolean isEmpty() {
        return read.isEmpty() && write.isEmpty();
    }
}
