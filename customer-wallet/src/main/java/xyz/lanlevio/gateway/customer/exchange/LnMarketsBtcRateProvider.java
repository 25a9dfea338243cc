package xyz.lanlevio.gateway.customer.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.port.BtcRate;
import xyz.lanlevio.gateway.api.port.BtcRateProvider;

/**
 * A {@link BtcRateProvider} backed by the public LN Markets ticker. The ticker's
 * index is in USD; any other currency is priced by converting it through a
 * {@link UsdCrossRate}.
 */
public class LnMarketsBtcRateProvider implements BtcRateProvider {

    private static final Logger log = LoggerFactory.getLogger(LnMarketsBtcRateProvider.class);

    public static final String NAME = "lnmarkets";

    private static final String USD = "USD";

    /**
     * The range a BTC price in USD is accepted in. Catches a units or parse
     * change before the price is used.
     */
    private static final double MIN_PLAUSIBLE_USD = 10_000;
    /**
     * Both bounds are inclusive. An index of 9999 or of 10000001 is refused.
     */
    private static final double MAX_PLAUSIBLE_USD = 10_000_000;

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    private final String tickerUrl;
    private final UsdCrossRate crossRate;
    private final Clock clock;

    public LnMarketsBtcRateProvider(RestTemplate restTemplate,
                                    ObjectMapper objectMapper,
                                    String tickerUrl,
                                    UsdCrossRate crossRate,
                                    Clock clock) {
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        this.tickerUrl = tickerUrl;
        this.crossRate = crossRate;
        this.clock = clock;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Optional<BtcRate> fetch(String currency) {
        String unit = currency.trim().toUpperCase(Locale.ROOT);

        // The index is read before the currency matters. A ticker that is unreachable or
        // unparseable throws for every currency, USD included.
        Optional<Double> usdPrice = usdIndex();
        if (usdPrice.isEmpty()) {
            return Optional.empty();
        }
        if (USD.equals(unit)) {
            return Optional.of(new BtcRate(usdPrice.get(), NAME, clock.instant()));
        }

        return priceThroughCrossRate(usdPrice.get(), unit);
    }

    // The index is USD already, so pricing in anything else is one lookup against
    // the cross rate. The price is tagged with the cross rate's name, so it is
    // clear which conversion produced it.
    private Optional<BtcRate> priceThroughCrossRate(double usdPrice, String currency) {
        // Anything the cross rate throws propagates to the caller. The filter applies the finite,
        // positive rule whatever UsdCrossRate is plugged in.
        Optional<Double> perDollar = crossRate.usdTo(currency)
                .filter(rate -> Double.isFinite(rate) && rate > 0);
        if (perDollar.isEmpty()) {
            // Soft: another provider can still quote this currency.
            log.warn("lnmarkets_no_cross_rate currency={}", currency);
            return Optional.empty();
        }
        // An index of 60000 at 0.9 per dollar gives 54000. The converted price is not checked
        // against the plausible range; only the USD index is. The source reads "lnmarkets+" plus
        // the cross rate's name.
        return Optional.of(new BtcRate(usdPrice * perDollar.get(), NAME + "+" + crossRate.name(), clock.instant()));
    }

    // The ticker's index is the quoted price.
    private Optional<Double> usdIndex() {
        JsonNode index = parse(fetchTicker()).path("index");
        // Unlike an unreachable or unparseable ticker, which throws, a non-numeric or out-of-range
        // index only returns empty with a warning.
        if (!index.isNumber() || !isPlausibleUsdPrice(index.doubleValue())) {
            log.warn("lnmarkets_implausible_index value={}", index);
            return Optional.empty();
        }
        return Optional.of(index.doubleValue());
    }

    private String fetchTicker() {
        String body;
        try {
            body = restTemplate.getForObject(tickerUrl, String.class);
        } catch (RestClientException e) {
            throw new IllegalStateException("LN Markets unreachable: " + e.getMessage(), e);
        }
        if (body == null || body.isBlank()) {
            throw new IllegalStateException("LN Markets returned an empty ticker");
        }
        return body;
    }

    private JsonNode parse(String body) {
        try {
            return objectMapper.readTree(body);
        } catch (Exception e) {
            throw new IllegalStateException("LN Markets returned an unparseable ticker", e);
        }
    }

    private static boolean isPlausibleUsdPrice(double price) {
        return price >= MIN_PLAUSIBLE_USD && price <= MAX_PLAUSIBLE_USD;
    }
}
