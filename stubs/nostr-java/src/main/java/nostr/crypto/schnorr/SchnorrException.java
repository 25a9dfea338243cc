// Stand-in for the nostr-java library (nostr.crypto.schnorr): see the README's stubs section.
package nostr.crypto.schnorr;

public class SchnorrException extends Exception {
    public SchnorrException(String message) {
        super(message);
    }
}
