// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

/** The mint and unit a wallet operation runs against, and the mint URL stamped into tokens. */
public record WalletConfig(String mintUrl, String unit, String publicMintUrl) {

    public WalletConfig(String mintUrl, String unit) {
        this(mintUrl, unit, mintUrl);
    }
}
