package xyz.lanlevio.gateway.customer.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import xyz.lanlevio.gateway.api.port.BtcRate;
import xyz.lanlevio.gateway.api.port.BtcRateProvider;

/**
 * A {@link BtcRateProvider} backed by the public Kraken ticker. The quote is the
 * midpoint of bid and ask, refused when the spread relative to the bid exceeds
 * {@value #MAX_SPREAD}.
 */
public class KrakenBtcRateProvider implements BtcRateProvider {

    public static final String NAME = "kraken";

    /** The error text Kraken returns for a pair it does not list. */
    private static final String UNKNOWN_PAIR = "EQuery:Unknown asset pair";

    /** The widest relative bid/ask spread for which the mid is still used as a price. */
    private static final double MAX_SPREAD = 0.01;

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    private final String tickerUrl;
    private final Clock clock;

    public KrakenBtcRateProvider(RestTemplate restTemplate,
                                 ObjectMapper objectMapper,
                                 String tickerUrl,
                                 Clock clock) {
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        this.tickerUrl = tickerUrl;
        this.clock = clock;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Optional<BtcRate> fetch(String currency) {
        String symbol = currency.trim().toUpperCase(Locale.ROOT);
        JsonNode ticker = parse(fetchTicker(symbol));

        // Errors are reported in the body. An unlisted pair is an answer (empty);
        // anything else is a fault.
        JsonNode errors = ticker.path("error");
        // A body without an "error" field has size 0 and is read as no error. The error check runs
        // before the result is read, because a refused pair carries no usable result.
        if (errors.size() > 0) {
            // Only the first reported error decides the outcome.
            return noAnswerOrFault(errors.get(0).asText(), symbol);
        }

        return midPrice(onlyPair(ticker, symbol), symbol)
                .map(mid -> new BtcRate(mid, NAME, clock.instant()));
    }

    // "Unlisted" is an outcome this provider can report. Anything else Kraken
    // complains about is a broken call.
    private Optional<BtcRate> noAnswerOrFault(String error, String symbol) {
        if (UNKNOWN_PAIR.equals(error)) {
            return Optional.empty();
        }
        throw new IllegalStateException("Kraken refused XBT" + symbol + ": " + error);
    }

    // We asked for exactly one pair, so only the first result is read.
    private static JsonNode onlyPair(JsonNode ticker, String symbol) {
        // A missing or empty "result" yields no elements and is a fault, not an empty answer.
        Iterator<JsonNode> pairs = ticker.path("result").elements();
        if (!pairs.hasNext()) {
            throw new IllegalStateException("Kraken returned no pair for XBT" + symbol);
        }
        return pairs.next();
    }

    // Index 0 of each quote side is the price. Empty when ask and bid are too far
    // apart to quote from.
    private static Optional<Double> midPrice(JsonNode pair, String symbol) {
        double ask = quote(pair.path("a").path(0), symbol);
        double bid = quote(pair.path("b").path(0), symbol);
        // A crossed book is a fault. Equal bid and ask give a spread of 0 and are quoted.
        if (bid > ask) {
            throw new IllegalStateException("Kraken quoted a crossed book for XBT" + symbol);
        }
        // bid is positive here because quote() refused anything else. Bid 100000 and ask 101000
        // give exactly 0.01, which is still quoted; a wider ask returns empty.
        if ((ask - bid) / bid > MAX_SPREAD) {
            return Optional.empty();
        }
        // Bid 100000 and ask 101000 give a mid of 100500.
        return Optional.of((ask + bid) / 2.0);
    }

    // Prices are expected as JSON strings.
    private static double quote(JsonNode quote, String symbol) {
        // A JSON number or a missing entry is not text. It becomes NaN and so fails the check
        // below.
        double price = quote.isTextual() ? parsePrice(quote.asText(), symbol) : Double.NaN;
        if (!Double.isFinite(price) || price <= 0) {
            throw new IllegalStateException("Kraken returned no usable quote for XBT" + symbol);
        }
        return price;
    }

    private static double parsePrice(String text, String symbol) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Kraken returned a price that is not a number for XBT" + symbol, e);
        }
    }

    private String fetchTicker(String symbol) {
        // The symbol is appended as is after trimming and upper-casing. tickerUrl must carry no
        // query string of its own.
        String url = tickerUrl + "?pair=XBT" + symbol;
        String body;
        try {
            body = restTemplate.getForObject(url, String.class);
        } catch (RestClientException e) {
            throw new IllegalStateException("Kraken unreachable: " + e.getMessage(), e);
        }
        if (body == null || body.isBlank()) {
            throw new IllegalStateException("Kraken returned an empty body");
        }
        return body;
    }

    private JsonNode parse(String body) {
        try {
            return objectMapper.readTree(body);
        } catch (Exception e) {
            throw new IllegalStateException("Kraken returned unparseable JSON", e);
        }
    }
}
