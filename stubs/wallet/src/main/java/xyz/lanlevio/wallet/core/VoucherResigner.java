// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

/** Re-signs a signed locked voucher secret (JSON) before the wallet re-spends it. */
@FunctionalInterface
public interface VoucherResigner {

    String resign(String secretJson);
}
