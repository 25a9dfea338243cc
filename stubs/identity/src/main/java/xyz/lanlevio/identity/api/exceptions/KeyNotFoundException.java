// Stand-in for the identity library (xyz.lanlevio.identity.api.exceptions): see the README's stubs section.
package xyz.lanlevio.identity.api.exceptions;

/**
 * No bunker key under the given name. Not an {@link IdentityException}: error handlers read the
 * name back from the message "Key '&lt;name&gt;' not found".
 */
public class KeyNotFoundException extends RuntimeException {

    public KeyNotFoundException(String keyName) {
        super("Key '" + keyName + "' not found");
    }
}
