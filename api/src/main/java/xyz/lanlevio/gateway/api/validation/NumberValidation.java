package xyz.lanlevio.gateway.api.validation;

/**
 * Argument checks for numeric inputs shared by the value calculators.
 */
public final class NumberValidation {

    private NumberValidation() {
    }

    /**
     * Returns the value if it is finite and greater than zero.
     *
     * @throws IllegalArgumentException for NaN, infinity, zero or a negative value
     */
    public static double requirePositiveFinite(double value, String name) {
        if (!Double.isFinite(value) || value <= 0) {
            throw new IllegalArgumentException(name + " must be a positive finite number, got " + value);
        }
        return value;
    }
}
