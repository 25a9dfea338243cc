package xyz.lanlevio.gateway.customer.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

import xyz.lanlevio.gateway.api.port.ReceiveEscrowPort;
import xyz.lanlevio.gateway.customer.adapter.ReceiveEscrowAdapter;
import xyz.lanlevio.gateway.customer.persistence.ReceiveEscrowRepository;
import xyz.lanlevio.gateway.customer.service.ReceiveEscrowService;

/**
 * Configuration for receive escrow services and ports.
 */
@Configuration
public class ReceiveEscrowConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveEscrowConfiguration.class);

    /**
     * Receive escrow service bean.
     *
     * @param repository receive escrow repository
     * @return escrow service
     */
    @Bean
    public ReceiveEscrowService receiveEscrowService(ReceiveEscrowRepository repository) {
        LOGGER.info("receive_escrow_configuration creating_escrow_service");
        return new ReceiveEscrowService(repository);
    }

    /**
     * Receive escrow port bean.
     *
     * @param escrowService escrow service
     * @return escrow port
     */
    @Bean
    public ReceiveEscrowPort receiveEscrowPort(ReceiveEscrowService escrowService) {
        return new ReceiveEscrowAdapter(escrowService);
    }

    /**
     * Scheduled task to expire stale escrow records and reap stranded claims.
     *
     * <p>Runs every hour.
     */
    @Bean
    public ReceiveEscrowCleanupJob receiveEscrowCleanupJob(ReceiveEscrowService escrowService) {
        // Exposed as a bean so Spring finds its @Scheduled method.
        return new ReceiveEscrowCleanupJob(escrowService);
    }

    /**
     * Cleanup job for expired escrow records.
     */
    public static class ReceiveEscrowCleanupJob {
        private static final Logger LOGGER = LoggerFactory.getLogger(ReceiveEscrowCleanupJob.class);

        private final ReceiveEscrowService escrowService;

        /**
         * Package-private: instances come only from the bean method above.
         */
        ReceiveEscrowCleanupJob(ReceiveEscrowService escrowService) {
            this.escrowService = escrowService;
        }

        /**
         * Expire stale escrow records every hour and reap stranded claims.
         */
        @Scheduled(fixedDelay = 3600000) // 1 hour
        public void cleanupExpiredEscrows() {
            // Expiry and reaping each have their own try, so a failure in expiry still lets the
            // reap run. Both failures are logged with their stack trace.
            try {
                int expired = escrowService.expireStale();
                // Logged only when something expired, which keeps hourly runs that do nothing
                // quiet.
                if (expired > 0) {
                    LOGGER.info("receive_escrow_cleanup expired_count={}", expired);
                }
            } catch (Exception e) {
                LOGGER.error("receive_escrow_cleanup failed error={}", e.getMessage(), e);
            }

            // Reap stranded claims
            try {
                escrowService.reapStrandedClaims();
            } catch (Exception e) {
                LOGGER.error("receive_escrow_reap_stranded failed error={}", e.getMessage(), e);
            }
        }
    }
}
