package xyz.lanlevio.gateway.portal.rest.service;

import java.time.Instant;

/**
 * A redemption resolved from relay events. Used by the portal dashboard to
 * include VREQ-based redemptions in merchant metrics (redeemed count, value,
 * redemption rate).
 *
 * @param amountMinor the redemption amount in minor units
 * @param unit        the currency unit
 * @param redeemedAt  when the redemption happened
 */
public record PortalRedemption(long amountMinor, String unit, Instant redeemedAt) {}
