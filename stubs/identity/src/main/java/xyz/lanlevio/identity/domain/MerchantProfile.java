// Stand-in for the identity library (xyz.lanlevio.identity.domain): see the README's stubs section.
package xyz.lanlevio.identity.domain;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/** A merchant's stall declaration (the content of its kind-30078 d=imani:merchant event). */
public record MerchantProfile(boolean active, List<String> categories, String storeDescription, String location,
                              String operatingHours, Set<PaymentMethod> paymentMethods, String voucherUnit,
                              Integer denominationCents, Integer voucherValidityDays) {

    public MerchantProfile {
        categories = categories == null ? List.of() : List.copyOf(categories);
        paymentMethods = paymentMethods == null ? Set.of() : Set.copyOf(paymentMethods);
    }

    public boolean isActive() {
        return active;
    }

    public Optional<String> getStoreDescription() {
        return Optional.ofNullable(storeDescription);
    }

    public Optional<String> getLocation() {
        return Optional.ofNullable(location);
    }

    public Optional<String> getOperatingHours() {
        return Optional.ofNullable(operatingHours);
    }

    public Optional<String> getVoucherUnit() {
        return Optional.ofNullable(voucherUnit);
    }

    public Optional<Integer> getDenominationCents() {
        return Optional.ofNullable(denominationCents);
    }

    public Optional<Integer> getVoucherValidityDays() {
        return Optional.ofNullable(voucherValidityDays);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean active;
        private List<String> categories;
        private String storeDescription;
        private String location;
        private String operatingHours;
        private Set<PaymentMethod> paymentMethods;
        private String voucherUnit;
        private Integer denominationCents;
        private Integer voucherValidityDays;

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public Builder categories(List<String> categories) {
            this.categories = categories;
            return this;
        }

        public Builder storeDescription(String storeDescription) {
            this.storeDescription = storeDescription;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder operatingHours(String operatingHours) {
            this.operatingHours = operatingHours;
            return this;
        }

        public Builder paymentMethods(Set<PaymentMethod> paymentMethods) {
            this.paymentMethods = paymentMethods;
            return this;
        }

        public Builder voucherUnit(String voucherUnit) {
            this.voucherUnit = voucherUnit;
            return this;
        }

        public Builder denominationCents(Integer denominationCents) {
            this.denominationCents = denominationCents;
            return this;
        }

        public Builder voucherValidityDays(Integer voucherValidityDays) {
            this.voucherValidityDays = voucherValidityDays;
            return this;
        }

        public MerchantProfile build() {
            return new MerchantProfile(active, categories, storeDescription, location, operatingHours, paymentMethods,
                    voucherUnit, denominationCents, voucherValidityDays);
        }
    }
}
