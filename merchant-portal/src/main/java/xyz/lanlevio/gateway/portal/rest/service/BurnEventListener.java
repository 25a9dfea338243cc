/*
 * Spring calls onVoucherBurned for each VoucherBurnEvent published in the application context, and
 * the handler only writes an INFO log line of key=value fields with burn id, voucher id, status
 * and merchant, changing no state.
 */
package xyz.lanlevio.gateway.portal.rest.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import xyz.lanlevio.messaging.messages.burn.VoucherBurnEvent;

/**
 * Consumes {@link VoucherBurnEvent}s and logs them at INFO.
 */
@Component
public class BurnEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(BurnEventListener.class);

    @EventListener
    public void onVoucherBurned(VoucherBurnEvent event) {
        LOGGER.info("burn_event_received burn_id={} voucher_id={} status={} merchant={}",
                event.burnId(), event.voucherId(), event.status(), event.merchantPubkey());
    }
}
