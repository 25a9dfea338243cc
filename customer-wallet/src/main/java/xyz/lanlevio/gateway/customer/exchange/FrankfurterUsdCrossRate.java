package xyz.lanlevio.gateway.customer.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * A {@link UsdCrossRate} backed by Frankfurter's reference-rate service. One
 * {@code USD}-based table covers every listed currency at once; the provider
 * caches it for an hour, so a run quoting several currencies costs one call.
 *
 * <p>The fetched table is checked before it is used: it must be USD-based and
 * dated within the last few days. If a refetch fails, a previously checked table
 * that is still inside that window keeps being served.
 */
public class FrankfurterUsdCrossRate implements UsdCrossRate {

    public static final String NAME = "frankfurter";

    private static final String BASE = "USD";

    /** How many days old a table's publication date may be and still be used. */
    private static final int MAX_TABLE_AGE_DAYS = 4;

    /** How long one fetched table is reused before it is fetched again. */
    private static final Duration TABLE_TTL = Duration.ofHours(1);

    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    private final String tableUrl;
    private final Clock clock;

    private final ReentrantLock fetchLock = new ReentrantLock();
    /**
     * Volatile, so the lock-free fast path in currentUsdTable sees a fully built table or none.
     */
    private volatile CheckedTable cached;

    /** A parsed table that has already passed the checks in {@code checked()}. */
    private record CheckedTable(JsonNode table, Instant fetchedAt) {}

    public FrankfurterUsdCrossRate(RestTemplate restTemplate, ObjectMapper objectMapper,
                                   String baseUrl, Clock clock) {
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        // The query is appended with "?", so baseUrl must not already carry a query string.
        this.tableUrl = baseUrl + "?base=" + BASE;
        this.clock = clock;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public Optional<Double> usdTo(String currency) {
        String quoted = currency.trim().toUpperCase(Locale.ROOT);
        // A failure with no usable table behind it throws IllegalStateException rather than
        // returning empty. This happens on a first fetch, on an interrupt, or once the held table
        // leaves the window.
        JsonNode rate = currentUsdTable().path("rates").path(quoted);
        // A currency missing from the table is not a number node, so it reads as empty, like a
        // zero, negative or non-finite rate.
        if (!rate.isNumber() || !Double.isFinite(rate.doubleValue()) || rate.doubleValue() <= 0) {
            return Optional.empty();
        }
        return Optional.of(rate.doubleValue());
    }

    // The network call happens under the lock on purpose: a second thread arriving
    // mid-fetch waits for the table rather than asking for its own.
    private JsonNode currentUsdTable() {
        CheckedTable table = cached;
        if (isFresh(table)) {
            return table.table();
        }
        lockInterruptibly();
        try {
            // Another thread may have finished the fetch while this one waited.
            if (!isFresh(cached)) {
                // A held table kept after a failed refetch keeps its old fetchedAt, so it stays
                // stale. Every later call takes the lock and tries the fetch again.
                cached = refetchedOrStillValid(cached);
            }
            return cached.table();
        } finally {
            fetchLock.unlock();
        }
    }

    private CheckedTable refetchedOrStillValid(CheckedTable previous) {
        try {
            // fetchedAt is the local fetch time, not the table's publication date. The TTL counts
            // from it.
            return new CheckedTable(checked(parse(fetchTable())), clock.instant());
        } catch (IllegalStateException refetchFailed) {
            // The table we hold was already checked; reuse it while its date is still
            // inside the window. A first fetch has nothing behind it and still fails.
            if (previous != null && isWithinWindow(publishedOn(previous.table()))) {
                return previous;
            }
            throw refetchFailed;
        }
    }

    private void lockInterruptibly() {
        try {
            fetchLock.lockInterruptibly();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // Turned into the same IllegalStateException as any failed lookup, with the interrupt
            // flag kept set.
            throw new IllegalStateException("Frankfurter lookup interrupted", interrupted);
        }
    }

    private boolean isFresh(CheckedTable table) {
        // Strictly before: at exactly fetchedAt plus the TTL the table counts as stale.
        return table != null && clock.instant().isBefore(table.fetchedAt().plus(TABLE_TTL));
    }

    private JsonNode checked(JsonNode table) {
        String base = table.path("base").asText();
        if (!BASE.equals(base)) {
            throw new IllegalStateException("Frankfurter answered with base " + base + ", not " + BASE);
        }

        LocalDate published = publishedOn(table);
        // isWithinWindow would also reject a future date. This runs first so the error names the
        // real cause.
        if (published.isAfter(today())) {
            throw new IllegalStateException("Frankfurter's table is dated in the future: " + published);
        }
        if (!isWithinWindow(published)) {
            throw new IllegalStateException("Frankfurter's table is too old: published " + published);
        }
        return table;
    }

    private boolean isWithinWindow(LocalDate published) {
        LocalDate today = today();
        // Both ends are inclusive. With MAX_TABLE_AGE_DAYS = 4 and today the 10th, tables dated
        // the 6th through the 10th pass, and the 5th fails.
        return !published.isAfter(today) && !published.isBefore(today.minusDays(MAX_TABLE_AGE_DAYS));
    }

    // UTC, so the date does not depend on the host's time zone.
    private LocalDate today() {
        return LocalDate.now(clock.withZone(ZoneOffset.UTC));
    }

    private String fetchTable() {
        String body;
        try {
            body = restTemplate.getForObject(tableUrl, String.class);
        } catch (RestClientException e) {
            throw new IllegalStateException("Frankfurter unreachable: " + e.getMessage(), e);
        }
        if (body == null || body.isBlank()) {
            throw new IllegalStateException("Frankfurter returned an empty body");
        }
        return body;
    }

    private JsonNode parse(String body) {
        try {
            return objectMapper.readTree(body);
        } catch (Exception e) {
            throw new IllegalStateException("Frankfurter returned unparseable JSON", e);
        }
    }

    private static LocalDate publishedOn(JsonNode table) {
        try {
            // A missing or malformed date fails the parse and becomes an IllegalStateException, so
            // the table is refused.
            return LocalDate.parse(table.path("date").asText());
        } catch (DateTimeParseException e) {
            throw new IllegalStateException("Frankfurter's table has no readable date", e);
        }
    }
}
