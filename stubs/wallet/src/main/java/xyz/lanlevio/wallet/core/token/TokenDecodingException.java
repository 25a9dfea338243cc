// Stand-in for the wallet library (xyz.lanlevio.wallet.core.token): see the README's stubs section.
package xyz.lanlevio.wallet.core.token;

/** A token string that could not be decoded. */
public class TokenDecodingException extends RuntimeException {

    public TokenDecodingException(String message) {
        super(message);
    }

    public TokenDecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
