// Stand-in for the identity library (xyz.lanlevio.identity.api.exceptions): see the README's stubs section.
package xyz.lanlevio.identity.api.exceptions;

/** No identity under the given name. */
public class IdentityNotFoundException extends IdentityException {

    public IdentityNotFoundException(String message) {
        super(message);
    }
}
