// Stand-in for the nostr-java library (nostr.event): see the README's stubs section.
package nostr.event;

/** A NIP-01 tag: its code followed by values. */
public abstract class BaseTag {

    public abstract String getCode();
}
