/*
 * Maps agreement rows to AgreedRate values and back through one repository, so every replica reads
 * the same table. Recording inserts first and then prunes rows older than the anchor horizon, and
 * only the insert can fail the call.
 */
package xyz.lanlevio.gateway.customer.exchange;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.port.BtcRate;
import xyz.lanlevio.gateway.customer.persistence.BtcRateAgreementEntity;
import xyz.lanlevio.gateway.customer.persistence.BtcRateAgreementRepository;

/** Keeps agreed reference rates in the database, so every replica sees the others'. */
public final class DatabaseAgreementStore implements AgreementStore {

    private static final Logger log = LoggerFactory.getLogger(DatabaseAgreementStore.class);

    /** How long agreements are kept: the anchor horizon, so no anchor is pruned too soon. */
    static final Duration KEPT_FOR = RatePolicy.ANCHOR_HORIZON;

    private final BtcRateAgreementRepository agreements;

    public DatabaseAgreementStore(BtcRateAgreementRepository agreements) {
        this.agreements = Objects.requireNonNull(agreements, "agreements");
    }

    @Override
    public List<AgreedRate> agreedSince(String currency, Instant since) {
        // Under Spring Data's derived-query naming, the bound is inclusive ("on or after") and the
        // rows come back newest first.
        return agreements.findByCurrencyAndFetchedAtGreaterThanEqualOrderByFetchedAtDesc(currency, since)
                .stream().map(DatabaseAgreementStore::agreedRate).toList();
    }

    @Override
    public Optional<AgreedRate> anchor(String currency, Instant horizonStart) {
        // Passes the three-source threshold and the horizon start to the repository's anchor
        // query, which picks the row.
        return agreements.findAnchor(currency, AgreedRate.ENOUGH_TO_CONFIRM_ANY_MOVE, horizonStart)
                .map(DatabaseAgreementStore::agreedRate);
    }

    @Override
    public void recordAgreed(String currency, AgreedRate agreed) {
        BtcRate rate = agreed.rate();
        // A failed insert is thrown to the caller, so AgreementHistory keeps the agreement in its
        // not-yet-recorded list.
        agreements.record(currency, rate.btcPrice(), rate.source(), agreed.sourceCount(), rate.fetchedAt());
        // The retention goes to the repository as whole seconds of the anchor horizon.
        try {
            // Best effort: a failed prune only leaves old agreements behind.
            agreements.deleteOlderThan(currency, KEPT_FOR.toSeconds());
        } catch (RuntimeException pruneFailed) {
            log.warn("btc_rate_agreements_prune_failed currency={} error={}", currency, pruneFailed.getMessage());
        }
    }

    private static AgreedRate agreedRate(BtcRateAgreementEntity row) {
        // Each row passes through AgreedRate's constructor, so a stored count below two throws
        // here and fails the whole read.
        return new AgreedRate(
                new BtcRate(row.getBtcPrice(), row.getSource(), row.getFetchedAt()),
                row.getSourceCount());
    }
}
