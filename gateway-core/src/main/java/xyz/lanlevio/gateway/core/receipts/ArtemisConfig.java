package xyz.lanlevio.gateway.core.receipts;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;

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
import org.springframework.jms.annotation.EnableJms;
import org.springframework.jms.support.converter.MappingJackson2MessageConverter;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.MessageType;

/**
 * Artemis address/queue and dead-letter routing for the
 * {@code payment-receipts} subsystem. Active only under
 * {@code @Profile("receipts")}.
 *
 * <p>The anycast address {@link #ADDRESS_NAME} is backed by the durable queue
 * {@link #QUEUE_NAME} (fully qualified as {@link #QUEUE_FQQN}).
 *
 * <p>Dead-letter policy: a message is attempted at most 5 times
 * (1 initial + 4 redeliveries), then Artemis moves it to
 * {@link #DLQ_FQQN}; both the DLQ address and its queue are declared here.
 */
@Configuration
@Profile("receipts")
@EnableJms
public class ArtemisConfig {

    /** Name of the durable queue backing the receipts address. */
    public static final String QUEUE_NAME = "payment-receipts.q";

    /**
     * The DLQ queue lives on its own address, so dead letters are kept apart from the main queue's
     * consumers.
     */
    public static final String DLQ_NAME = "payment-receipts.dlq";
    public static final String ADDRESS_NAME = "payment-receipts";
    public static final String DLQ_ADDRESS_NAME = "payment-receipts.dlq.address";

    /** Fully-qualified queue name of the queue pre-declared in the {@link ArtemisConfigurationCustomizer} below. */
    public static final String QUEUE_FQQN = ADDRESS_NAME + "::" + QUEUE_NAME;
    /**
     * Artemis fully qualified queue names take the form "address::queue".
     */
    public static final String DLQ_FQQN = DLQ_ADDRESS_NAME + "::" + DLQ_NAME;

    /**
     * UTC clock for the payment-receipts subsystem.
     */
    @Bean
    public Clock paymentReceiptClock() {
        // Receipt components that inject this Clock read time in UTC regardless of the host zone.
        return Clock.systemUTC();
    }

    /**
     * Jackson message converter that writes text messages, stores the type id in
     * the {@code _type} property and uses the application's {@link ObjectMapper}.
     */
    @Bean
    public MessageConverter paymentReceiptsJacksonMessageConverter(ObjectMapper objectMapper) {
        MappingJackson2MessageConverter converter = new MappingJackson2MessageConverter();
        // TEXT makes each message a JSON text body. Consumers must use the same "_type" property
        // name, or they cannot resolve the target class.
        converter.setTargetType(MessageType.TEXT);
        converter.setTypeIdPropertyName("_type");
        // Sharing the application ObjectMapper keeps message JSON consistent with the app's
        // Jackson modules and settings.
        converter.setObjectMapper(objectMapper);
        return converter;
    }

    /**
     * Declare the anycast address + its backing queue, the DLQ
     * address + its backing queue, and the {@link AddressSettings} that route
     * poison messages to the DLQ after 5 attempts with a 30 s initial delay
     * doubling to a 1 h ceiling.
     */
    @Bean
    public ArtemisConfigurationCustomizer paymentReceiptsArtemisCustomizer() {
        // Spring Boot applies this customizer to the embedded Artemis server configuration it
        // starts.
        return configuration -> {
            // With ANYCAST routing, each message goes to one queue and is consumed by a single
            // consumer.
            CoreAddressConfiguration mainAddress = new CoreAddressConfiguration()
                    .setName(ADDRESS_NAME)
                    .addRoutingType(RoutingType.ANYCAST)
                    .addQueueConfiguration(
                            new CoreQueueConfiguration()
                                    .setName(QUEUE_NAME)
                                    .setAddress(ADDRESS_NAME)
                                    .setRoutingType(RoutingType.ANYCAST)
                                    .setDurable(true));

            // The DLQ address is declared with a durable queue bound to it, so dead letters routed
            // there have a queue to land in. The queue is non-destructive: the listener that logs
            // and counts each dead letter does not remove it, so it stays on the DLQ for operators
            // and the depth gauge.
            CoreAddressConfiguration dlqAddress = new CoreAddressConfiguration()
                    .setName(DLQ_ADDRESS_NAME)
                    .addRoutingType(RoutingType.ANYCAST)
                    .addQueueConfiguration(
                            new CoreQueueConfiguration()
                                    .setName(DLQ_NAME)
                                    .setAddress(DLQ_ADDRESS_NAME)
                                    .setRoutingType(RoutingType.ANYCAST)
                                    .setDurable(true)
                                    .setNonDestructive(true));

            configuration.addAddressConfiguration(mainAddress);
            configuration.addAddressConfiguration(dlqAddress);

            // Five attempts means four redeliveries, with delays of about 30, 60, 120 and 240 s.
            // The 1 h ceiling is never reached under these settings.
            AddressSettings settings = new AddressSettings()
                    .setMaxDeliveryAttempts(5)
                    .setRedeliveryDelay(30_000L)
                    .setRedeliveryMultiplier(2.0)
                    .setMaxRedeliveryDelay(3_600_000L)          // 1 h ceiling
                    .setDeadLetterAddress(SimpleString.toSimpleString(DLQ_ADDRESS_NAME))
                    .setAddressFullMessagePolicy(AddressFullMessagePolicy.FAIL)
                    .setIDCacheSize(10_000)
                    .setEnableMetrics(true);

            // "#" matches zero or more words, so these settings also cover "payment-receipts"
            // itself and "payment-receipts.dlq.address".
            configuration.addAddressSetting("payment-receipts.#", settings);
        };
    }
}
