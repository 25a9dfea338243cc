// Stand-in for the wallet library (xyz.lanlevio.wallet.core.api.adapter): see the README's stubs section.
package xyz.lanlevio.wallet.core.api.adapter;

import java.time.Duration;

/** Settings of the mint's RestTemplate. */
public final class RestTemplateConfig {

    private final Duration connectTimeout;
    private final Duration readTimeout;
    private final boolean loggingEnabled;

    private RestTemplateConfig(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.loggingEnabled = builder.enableLogging;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Duration connectTimeout() {
        return connectTimeout;
    }

    public Duration readTimeout() {
        return readTimeout;
    }

    public boolean loggingEnabled() {
        return loggingEnabled;
    }

    public static final class Builder {
        private Duration connectTimeout = Duration.ofSeconds(10);
        private Duration readTimeout = Duration.ofSeconds(30);
        private boolean enableLogging;

        public Builder connectTimeout(Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder readTimeout(Duration readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Builder enableLogging(boolean enableLogging) {
            this.enableLogging = enableLogging;
            return this;
        }

        public RestTemplateConfig build() {
            return new RestTemplateConfig(this);
        }
    }
}
