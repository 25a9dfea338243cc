// Stand-in for the Cashu library (xyz.lanlevio.cashu.voucher.domain): see the README's stubs section.
package xyz.lanlevio.cashu.voucher.domain;

/** How a voucher's face value is backed by the ecash it carries. */
public enum BackingStrategy {
    FIXED,
    MINIMAL,
    PROPORTIONAL
}
