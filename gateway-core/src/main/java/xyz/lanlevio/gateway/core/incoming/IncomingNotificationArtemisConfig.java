/*
 * Adds two durable ANYCAST addresses to the broker configuration, each with one durable queue: the
 * main notification queue and a dead-letter queue. Address settings tie them together, so a
 * message that keeps failing on the main address is redelivered with growing delays and is finally
 * routed to the dead-letter address. The constants give producers and consumers the address, queue
 * and fully qualified names to use.
 */
package xyz.lanlevio.gateway.core.incoming;

import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.core.config.CoreAddressConfiguration;
import org.apache.activemq.artemis.core.config.CoreQueueConfiguration;
import org.apache.activemq.artemis.core.settings.impl.AddressFullMessagePolicy;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.springframework.boot.autoconfigure.jms.artemis.ArtemisConfigurationCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Artemis setup for the incoming-notification leg.
 *
 * <p>Declares the {@code incoming-notifications.q} ANYCAST queue and its
 * DLQ, with redelivery settings for the address.
 *
 * <p>Profile-gated to {@code receipts}.
 */
@Configuration
@Profile("receipts")
public class IncomingNotificationArtemisConfig {

    /** Queue name; routing-type ANYCAST. */
    public static final String QUEUE_NAME = "incoming-notifications.q";

    /** Dead-letter queue name. */
    public static final String DLQ_NAME = "incoming-notifications.dlq";

    /** Address name a producer would target. */
    public static final String ADDRESS_NAME = "incoming-notifications";
    public static final String DLQ_ADDRESS_NAME = "incoming-notifications.dlq.address";

    /** Fully qualified queue names ({@code address::queue}). */
    public static final String QUEUE_FQQN = ADDRESS_NAME + "::" + QUEUE_NAME;
    /**
     * The fully qualified form address::queue lets a client name one exact queue on an address.
     */
    public static final String DLQ_FQQN = DLQ_ADDRESS_NAME + "::" + DLQ_NAME;

    @Bean
    public ArtemisConfigurationCustomizer incomingNotificationsArtemisCustomizer() {
        // Spring Boot applies this customizer to the Artemis configuration it builds for an
        // embedded broker.
        return (org.apache.activemq.artemis.core.config.Configuration configuration) -> {
            CoreAddressConfiguration mainAddress = new CoreAddressConfiguration()
                    .setName(ADDRESS_NAME)
                    .addRoutingType(RoutingType.ANYCAST)
                    .addQueueConfiguration(new CoreQueueConfiguration()
                            .setName(QUEUE_NAME)
                            .setAddress(ADDRESS_NAME)
                            .setRoutingType(RoutingType.ANYCAST)
                            .setDurable(true));

            CoreAddressConfiguration dlqAddress = new CoreAddressConfiguration()
                    .setName(DLQ_ADDRESS_NAME)
                    .addRoutingType(RoutingType.ANYCAST)
                    .addQueueConfiguration(new CoreQueueConfiguration()
                            .setName(DLQ_NAME)
                            .setAddress(DLQ_ADDRESS_NAME)
                            .setRoutingType(RoutingType.ANYCAST)
                            .setDurable(true));

            configuration.addAddressConfiguration(mainAddress);
            configuration.addAddressConfiguration(dlqAddress);

            // 5 attempts × 30s base × 2.0 multiplier (cap 1h).
            AddressSettings settings = new AddressSettings()
                    .setMaxDeliveryAttempts(5)
                    .setRedeliveryDelay(30_000L)
                    .setRedeliveryMultiplier(2.0)
                    .setMaxRedeliveryDelay(3_600_000L)
                    .setDeadLetterAddress(SimpleString.toSimpleString(DLQ_ADDRESS_NAME))
                    .setAddressFullMessagePolicy(AddressFullMessagePolicy.FAIL)
                    .setIDCacheSize(10_000)
                    .setEnableMetrics(true);
            // The # wildcard matches zero or more dot-separated words, so these settings cover the
            // main address and also the dead-letter address name.
            configuration.addAddressSetting(ADDRESS_NAME + ".#", settings);
        };
    }
}
