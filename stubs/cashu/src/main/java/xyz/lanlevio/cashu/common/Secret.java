// Stand-in for the Cashu library (xyz.lanlevio.cashu.common): see the README's stubs section.
package xyz.lanlevio.cashu.common;

/** A proof secret; {@code toString()} is the exact secret string that the mint hashes to Y. */
public interface Secret {
}
