package xyz.lanlevio.gateway.portal.rest.exception;

/**
 * Raised when no authenticated identity can be read off the request.
 *
 * <p>Kept distinct from a not-found condition so that "nobody is signed in"
 * is never reported as a missing resource.</p>
 */
public class AuthenticationRequiredException extends IllegalStateException {

    /**
     * As an IllegalStateException, this is also caught by handlers for that type. The message is
     * fixed.
     */
    public AuthenticationRequiredException() {
        super("authentication required");
    }
}
