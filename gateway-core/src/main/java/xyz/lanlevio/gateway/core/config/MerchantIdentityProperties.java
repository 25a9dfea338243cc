package xyz.lanlevio.gateway.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Terminal-facing identity and payment-domain defaults.
 */
@ConfigurationProperties(prefix = "merchant")
public class MerchantIdentityProperties {

    /**
     * These fields are final with no setters, so Spring binds merchant.identity.* and
     * merchant.lightning.* into these instances through the getters.
     */
    private final Identity identity = new Identity();
    private final Lightning lightning = new Lightning();

    public Identity getIdentity() {
        return identity;
    }

    public Lightning getLightning() {
        return lightning;
    }

    /**
     * Defaults apply when the merchant.identity.* properties are unset.
     */
    public static class Identity {
        /** Domain operator handles and NIP-05 names are anchored to. */
        private String nip05Domain = "marketplace.example";
        /** Base URL of the Bottin NIP-05 service. */
        private String bottinBaseUrl = "http://localhost:8085";

        public String getNip05Domain() {
            return nip05Domain;
        }

        public void setNip05Domain(String nip05Domain) {
            this.nip05Domain = nip05Domain;
        }

        public String getBottinBaseUrl() {
            return bottinBaseUrl;
        }

        public void setBottinBaseUrl(String bottinBaseUrl) {
            this.bottinBaseUrl = bottinBaseUrl;
        }
    }

    /**
     * The default applies when merchant.lightning.hosted-domain is unset.
     */
    public static class Lightning {
        /** LNURL domain for hosted Lightning addresses (`bob@<this>`). */
        private String hostedDomain = "lnbits.marketplace.example";

        public String getHostedDomain() {
            return hostedDomain;
        }

        public void setHostedDomain(String hostedDomain) {
            this.hostedDomain = hostedDomain;
        }
    }

    /**
     * Reads the nested private fields directly; as nested classes they are accessible here.
     */
    @Override
    public String toString() {
        // Identity advertisements, not secrets, so they are printed in full.
        return "MerchantIdentityProperties{"
                + "identity.nip05Domain='" + identity.nip05Domain + '\''
                + ", identity.bottinBaseUrl='" + identity.bottinBaseUrl + '\''
                + ", lightning.hostedDomain='" + lightning.hostedDomain + '\''
                + '}';
    }
}
