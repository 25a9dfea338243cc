// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

import java.util.Arrays;
import java.util.Optional;

/** Ways a merchant takes payment. */
public enum PaymentMethod {
    LIGHTNING("lightning", "Lightning"),
    CASHU("cashu", "Cashu ecash"),
    ONCHAIN("onchain", "Bitcoin on-chain"),
    CASH("cash", "Cash");

    private final String code;
    private final String displayName;

    PaymentMethod(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The method with this code, ignoring case. */
    public static Optional<PaymentMethod> fromCode(String code) {
        return Arrays.stream(values()).filter(m -> m.code.equalsIgnoreCase(code)).findFirst();
    }
}
