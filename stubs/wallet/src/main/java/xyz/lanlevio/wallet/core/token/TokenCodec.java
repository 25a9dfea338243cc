// Stand-in for the wallet library (xyz.lanlevio.wallet.core.token): see the README's stubs section.
package xyz.lanlevio.wallet.core.token;

/** Encodes and decodes Cashu token strings. */
public interface TokenCodec {

    String encode(TokenEnvelope envelope);

    /** @throws TokenDecodingException when the string is not a token this codec reads */
    TokenEnvelope decode(String token);
}
