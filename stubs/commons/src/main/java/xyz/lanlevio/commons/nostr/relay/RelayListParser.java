// Stand-in for the commons library (xyz.lanlevio.commons.nostr.relay): see the README's stubs section.
package xyz.lanlevio.commons.nostr.relay;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the "r" tags of a NIP-65 relay list (kind 10002): ["r", url] is a read and write relay,
 * ["r", url, "read"] read only, ["r", url, "write"] write only. Other tags, blank urls and
 * unknown markers are skipped; a url is listed once, in first-seen order.
 */
public class RelayListParser {

    public RelayListMetadata parse(List<List<String>> tags) {
        Set<String> read = new LinkedHashSet<>();
        Set<String> write = new LinkedHashSet<>();
        if (tags != null) {
            for (List<String> tag : tags) {
                if (tag == null || tag.size() < 2 || !"r".equals(tag.get(0))
                        || tag.get(1) == null || tag.get(1).isBlank()) {
                    continue;
                }
                String url = tag.get(1).trim();
                String marker = tag.size() > 2 ? tag.get(2) : null;
                if (marker == null || marker.isEmpty()) {
                    read.add(url);
                    write.add(url);
                } else if ("read".equals(marker)) {
                    read.add(url);
                } else if ("write".equals(marker)) {
                    write.add(url);
                }
            }
        }
        return new RelayListMetadata(List.copyOf(read), List.copyOf(write));
    }
}
