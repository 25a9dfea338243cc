// Stand-in for the wallet library (xyz.lanlevio.wallet.core): see the README's stubs section.
package xyz.lanlevio.wallet.core;

/** A melt: pay {@code invoice} from the wallet, or with a null invoice burn {@code amount}. */
public record MeltRequestContext(long amount, String unit, String invoice, String mintUrl) {
}
