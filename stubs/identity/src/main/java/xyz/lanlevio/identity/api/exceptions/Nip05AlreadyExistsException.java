// Stand-in for the identity library (xyz.lanlevio.identity.api.exceptions): see the README's stubs section.
package xyz.lanlevio.identity.api.exceptions;

/** The NIP-05 identifier is already registered. */
public class Nip05AlreadyExistsException extends IdentityException {

    public Nip05AlreadyExistsException(String nip05) {
        super("NIP-05 '" + nip05 + "' already exists");
    }
}
