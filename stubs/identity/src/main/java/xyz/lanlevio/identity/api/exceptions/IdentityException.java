// Stand-in for the identity library (xyz.lanlevio.identity.api.exceptions): see the README's stubs section.
package xyz.lanlevio.identity.api.exceptions;

/** Failure of an identity or bunker operation. */
public class IdentityException extends RuntimeException {

    public IdentityException(String message) {
        super(message);
    }

    public IdentityException(String message, Throwable cause) {
        super(message, cause);
    }
}
