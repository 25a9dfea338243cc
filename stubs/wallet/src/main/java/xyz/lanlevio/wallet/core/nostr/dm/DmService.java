// Stand-in for the wallet library (xyz.lanlevio.wallet.core.nostr.dm): see the README's stubs section.
package xyz.lanlevio.wallet.core.nostr.dm;

import java.util.List;

/** Private direct messages under one identity. */
public interface DmService {

    DmSendResult send(DmSendRequest request);

    /** The decrypted messages to this identity, most recent first. */
    List<DmMessage> list(DmQuery query);

    record DmQuery(int limit) {
        public static DmQuery recent(int limit) {
            return new DmQuery(limit);
        }
    }
}
