package xyz.lanlevio.gateway.customer.exchange;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.gateway.api.port.BtcRate;
import xyz.lanlevio.gateway.api.port.BtcRateProvider;
import xyz.lanlevio.gateway.api.port.ExchangeRatePort;

/**
 * Converts a voucher's {@code (faceValue, faceUnit)} into the satoshis that back it,
 * using a verified BTC reference rate.
 *
 * <p>{@link DeadlineCalls} runs calls against a deadline, {@link SourceFanOut} asks every
 * source at once, {@link RateTrust} judges one set of readings, and
 * {@link AgreementHistory} knows the agreements to judge them by. Agreed rates are
 * recorded in the {@link AgreementStore} for every replica to see.</p>
 */
public class BtcRateExchangeService implements ExchangeRatePort, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(BtcRateExchangeService.class);

    private static final BigDecimal SATS_PER_BTC = new BigDecimal("100000000");
    private static final int BTC_DECIMALS = 8;
    /** Most decimal places a face value may have. */
    private static final int MAX_FACE_DECIMALS = 18;

    /**
     * The fixed CFA-franc (XAF/XOF) peg: 1 EUR = 655.957 CFA francs, so either code prices
     * off EUR.
     */
    private static final BigDecimal CFA_PEG_PER_EUR = new BigDecimal("655.957");

    private static final String EUR = "EUR";

    /** Units already in satoshis, which need no rate. */
    private static final List<String> SAT_UNITS = List.of("SAT", "SATS");

    /** A three-letter currency code, the only shape a price can be asked for. */
    private static final Pattern CURRENCY_CODE = Pattern.compile("[A-Z]{3}");

    private final DeadlineCalls calls;
    private final SourceFanOut fanOut;
    private final AgreementHistory history;
    private final RateTrust trust;
    private final RatePolicy policy;
    private final Clock clock;

    /** The last trusted rate per currency. */
    private final Map<String, BtcRate> lastTrusted = new ConcurrentHashMap<>();
    /** When a fetch last failed to give a trusted rate, per currency; drives the backoff. */
    private final Map<String, Instant> untrustedSince = new ConcurrentHashMap<>();
    /** Serialises refreshes of one currency, so a thundering herd collapses to one fetch. */
    private final Map<String, ReentrantLock> refreshLocks = new ConcurrentHashMap<>();

    public BtcRateExchangeService(List<BtcRateProvider> providers, AgreementStore store,
            RatePolicy policy, Clock clock) {
        this.calls = new DeadlineCalls();
        this.fanOut = new SourceFanOut(providers, calls);
        this.policy = Objects.requireNonNull(policy, "policy");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.history = new AgreementHistory(store, policy.referenceMaxAge(), clock);
        this.trust = new RateTrust(policy);
        log.info("btc_rate_service_init providers={} policy={}", providerNames(), policy);
    }

    /** The sources this service consults. */
    public List<String> providerNames() {
        return fanOut.providerNames();
    }

    @Override
    public long fiatToSats(long faceValue, String faceUnit, int faceDecimals) {
        requirePriceable(faceValue, faceUnit, faceDecimals);
        // Normalised once, so " sats" and "Sat" both match the satoshi units, and the same code
        // keys the cache.
        String unit = faceUnit.trim().toUpperCase(Locale.ROOT);
        if (SAT_UNITS.contains(unit)) {
            // Already denominated in satoshis: counted out 1:1.
            return faceValue;
        }
        BtcRate rate = rateFor(unit);
        long backing = satsAt(rate, faceValue, faceDecimals);
        log.info("btc_rate_priced face_value={} face_unit={} face_decimals={} btc_price={}"
                        + " source={} rate_age_seconds={} backing_sats={}",
                faceValue, unit, faceDecimals, rate.btcPrice(), rate.source(),
                Duration.between(rate.fetchedAt(), clock.instant()).toSeconds(), backing);
        return backing;
    }

    private static void requirePriceable(long faceValue, String faceUnit, int faceDecimals) {
        if (faceUnit == null || faceUnit.isBlank()) {
            throw new IllegalArgumentException("faceUnit is required to price a voucher");
        }
        if (faceValue <= 0) {
            throw new IllegalArgumentException("faceValue must be positive: " + faceValue);
        }
        if (faceDecimals < 0 || faceDecimals > MAX_FACE_DECIMALS) {
            throw new IllegalArgumentException("faceDecimals must be between 0 and 18: " + faceDecimals);
        }
    }

    private static long satsAt(BtcRate rate, long faceValue, int faceDecimals) {
        // Keeps faceDecimals + 8 places so no digit of the face is rounded away: 1250 with 2
        // decimals is 12.50.
        BigDecimal major = BigDecimal.valueOf(faceValue)
                .divide(BigDecimal.TEN.pow(faceDecimals), faceDecimals + BTC_DECIMALS, RoundingMode.HALF_UP);
        BigDecimal sats = major
                .divide(BigDecimal.valueOf(rate.btcPrice()), BTC_DECIMALS, RoundingMode.HALF_UP)
                .multiply(SATS_PER_BTC);
        // A positive face never backs zero satoshis; longValueExact throws rather than wrapping if
        // the result exceeds a long.
        return Math.max(1L, sats.setScale(0, RoundingMode.HALF_UP).longValueExact());
    }

    /**
     * The trusted BTC/{@code currency} rate. CFA francs are priced off the euro by the fixed
     * peg; everything else is fetched from the providers and judged first.
     */
    public BtcRate rateFor(String currency) {
        String unit = currencyCode(currency);
        // CFA codes never get a cache entry of their own; each call goes through the euro's cache,
        // lock and backoff.
        if (isCfaFranc(unit)) {
            return peggedToEuro();
        }
        // Lock-free path for the common case of a fresh cached rate.
        Optional<BtcRate> fresh = freshCached(unit);
        if (fresh.isPresent()) {
            return fresh.get();
        }
        // One lock per currency, never removed; the three-letter check bounds how many can exist.
        ReentrantLock lock = refreshLocks.computeIfAbsent(unit, ignored -> new ReentrantLock());
        lock.lock();
        try {
            // Rechecked under the lock, so threads that waited take the rate the first holder
            // cached instead of fetching again.
            return freshCached(unit).orElseGet(() -> refreshAndCache(unit));
        } finally {
            lock.unlock();
        }
    }

    private Optional<BtcRate> freshCached(String unit) {
        BtcRate cached = lastTrusted.get(unit);
        boolean fresh = cached != null && !olderThan(cached, policy.cacheTtl(), clock.instant());
        return fresh ? Optional.of(cached) : Optional.empty();
    }

    private BtcRate refreshAndCache(String unit) {
        Instant now = clock.instant();
        // During backoff no source is asked at all; the request goes straight to the
        // stale-or-refuse path.
        Optional<BtcRate> trusted = inBackoff(unit, now)
                ? Optional.empty()
                : fetchTrustedArmingBackoff(unit, now);
        // Only freshly trusted rates enter the cache; a stale rate served below keeps its original
        // fetch time.
        trusted.ifPresent(rate -> lastTrusted.put(unit, rate));
        return trusted.orElseGet(() -> staleOrRefuse(unit, now));
    }

    /** Tries once, and if it fails arms the backoff so this replica stops asking for a while. */
    private Optional<BtcRate> fetchTrustedArmingBackoff(String unit, Instant now) {
        Optional<BtcRate> trusted = fetchTrustedRecordingAgreement(unit);
        if (trusted.isPresent()) {
            untrustedSince.remove(unit);
        } else {
            // The backoff runs from when this attempt started, not when it gave up.
            untrustedSince.put(unit, now);
        }
        return trusted;
    }

    /**
     * Asks the sources, reads the recent agreements, judges, and if the sources agreed
     * records the agreement, every phase against one deadline.
     */
    private Optional<BtcRate> fetchTrustedRecordingAgreement(String unit) {
        // Taken before the fan-out, so asking, reading and recording all share one budget.
        Deadline deadline = Deadline.after(policy.fetchDeadline());
        List<Future<Optional<BtcRate>>> asked = fanOut.askAll(unit);
        // Started alongside the source calls so the read's latency overlaps theirs.
        Future<RecentAgreements> recentRead = calls.start(() -> history.recent(unit));
        List<BtcRate> answers = fanOut.answersBy(asked, unit, deadline);
        // The history read gets the same deadline as the source calls; if it is late, the
        // judgement uses what this process remembers instead.
        RecentAgreements recent = calls.resultBy(recentRead, deadline,
                new DeadlineCalls.Call("agreements read", unit))
                .orElseGet(() -> history.recentAfterReadTimeout(unit));
        return switch (trust.judge(unit, answers, recent)) {
            case RateTrust.Judgement.Agreed agreed ->
                Optional.of(recordAgreement(unit, agreed.agreed(), deadline));
            // A lone reading is served but never recorded, so it never becomes an agreement for
            // others to compare against.
            case RateTrust.Judgement.Lone lone -> Optional.of(lone.rate());
            case RateTrust.Judgement.Unconfirmed unconfirmed -> {
                // The stale fallback below must not serve a cached price the sources now
                // contradict.
                dropCachedIfContradicted(unit, unconfirmed.sourcesSay());
                yield Optional.empty();
            }
            // A refusal leaves the cache untouched.
            case RateTrust.Judgement.Refused refused -> Optional.empty();
        };
    }

    private BtcRate recordAgreement(String unit, AgreedRate agreed, Deadline deadline) {
        // Held first, so this replica agrees with itself even if the store is down.
        history.rememberHere(unit, agreed);
        Future<?> recorded = calls.start(() -> history.record(unit, agreed));
        calls.awaitWithoutCancelling(recorded, deadline, new DeadlineCalls.Call("agreement record", unit));
        // Returned whether or not the store write finished; rememberHere already holds it.
        return agreed.rate();
    }

    /**
     * Drops the cached rate for the currency when the sources now put the price further
     * from it than {@link RatePolicy#maxSourceDisagreement()} allows.
     */
    private void dropCachedIfContradicted(String unit, BtcRate sourcesSay) {
        BtcRate cached = lastTrusted.get(unit);
        if (cached != null && PriceDistance.from(cached, sourcesSay) > policy.maxSourceDisagreement()) {
            // Two-argument remove drops only this rate, not one another thread cached meanwhile.
            lastTrusted.remove(unit, cached);
            log.error("btc_rate_cache_dropped currency={} cached={} sources_say={}",
                    unit, cached.btcPrice(), sourcesSay.btcPrice());
        }
    }

    private static String currencyCode(String currency) {
        // Null becomes empty and fails the pattern, so it raises IllegalArgumentException; the
        // message gives only the length, not the input.
        String unit = currency == null ? "" : currency.trim().toUpperCase(Locale.ROOT);
        if (!CURRENCY_CODE.matcher(unit).matches()) {
            throw new IllegalArgumentException(
                    "a currency code must be three letters A to Z, got " + unit.length() + " characters");
        }
        return unit;
    }

    /**
     * Prices a CFA franc off the euro: the euro rate scaled by the fixed peg, keeping the
     * euro reading's source and time.
     */
    private BtcRate peggedToEuro() {
        // Cannot recurse further, since EUR is not a CFA code.
        BtcRate eur = rateFor(EUR);
        // A euro price of 60000 gives 60000 × 655.957 = 39357420 francs per BTC.
        double pegged = BigDecimal.valueOf(eur.btcPrice())
                .multiply(CFA_PEG_PER_EUR)
                .setScale(BTC_DECIMALS, RoundingMode.HALF_UP)
                .doubleValue();
        // Keeping the euro reading's time means the pegged rate ages exactly as the euro rate
        // does.
        return new BtcRate(pegged, eur.source(), eur.fetchedAt());
    }

    /**
     * No fresh trusted reading could be had. A cached rate no older than
     * {@link RatePolicy#maxStaleAge()} is served; otherwise the request is refused.
     */
    private BtcRate staleOrRefuse(String unit, Instant now) {
        BtcRate cached = lastTrusted.get(unit);
        if (cached == null) {
            throw new RateUnavailableException(
                    "No exchange rate available for " + unit + " and nothing cached to fall back on. "
                            + "The voucher was NOT issued; please retry.");
        }
        // Strict comparison: a rate exactly maxStaleAge old is still served.
        if (olderThan(cached, policy.maxStaleAge(), now)) {
            throw new RateUnavailableException(
                    "The exchange rate for " + unit + " is stale ("
                            + Duration.between(cached.fetchedAt(), now).toSeconds()
                            + "s old) and no source could refresh it. The voucher was NOT issued; please retry.");
        }
        log.warn("btc_rate_serving_stale currency={} age_seconds={} source={}",
                unit, Duration.between(cached.fetchedAt(), now).toSeconds(), cached.source());
        return cached;
    }

    private boolean inBackoff(String unit, Instant now) {
        Instant since = untrustedSince.get(unit);
        // The backoff ends exactly at since + outageBackoff; a request at that instant fetches
        // again.
        return since != null && now.isBefore(since.plus(policy.outageBackoff()));
    }

    @Override
    public void close() {
        calls.close();
    }

    private boolean olderThan(BtcRate rate, Duration limit, Instant now) {
        return rate.fetchedAt().plus(limit).isBefore(now);
    }

    private static boolean isCfaFranc(String unit) {
        return "XAF".equals(unit) || "XOF".equals(unit);
    }

    /** Raised when no verified rate is available and there is no acceptable stale fallback. */
    public static class RateUnavailableException extends RuntimeException {
        public RateUnavailableException(String message) {
            super(message);
        }
    }
}
