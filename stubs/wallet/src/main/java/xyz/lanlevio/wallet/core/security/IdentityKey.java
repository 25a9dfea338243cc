// Stand-in for the wallet library (xyz.lanlevio.wallet.core.security): see the README's stubs section.
package xyz.lanlevio.wallet.core.security;

/**
 * A secp256k1 key pair: the 64-hex x-only (Nostr) public key and the 32-byte secret.
 */
public record IdentityKey(String publicKeyHex, byte[] privateKeyEncoded) {
}
