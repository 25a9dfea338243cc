// Stand-in for the nostr-java library (nostr.base): see the README's stubs section.
package nostr.base;

/** One value of a tag, after its code. */
public record ElementAttribute(String name, Object value) {
}
