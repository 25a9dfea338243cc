// Stand-in for the exchange-rate feeds CoinGecko, Kraken, LN Markets and Frankfurter (stubs.servers): see the README's stubs section.
package stubs.servers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stubs.servers.Servers.Call;
import stubs.servers.Servers.Reply;

/**
 * The four rate feeds in their own shapes, each under its own path prefix, all answering from one
 * table of BTC prices ({@code rates=USD:100000,EUR:92000,...}): {@code /coingecko/api/v3/simple/price},
 * {@code /kraken/0/public/Ticker}, {@code /lnmarkets/v3/futures/ticker} (the USD index) and
 * {@code /frankfurter/v1/latest} (today's cross rates, from the same table).
 */
final class Feeds implements Servers.Route {

    private final Map<String, BigDecimal> btcPrice = new TreeMap<>();

    Feeds(String rates) {
        for (String rate : rates.split(",")) {
            String[] pair = rate.split(":");
            btcPrice.put(pair[0].trim().toUpperCase(Locale.ROOT), new BigDecimal(pair[1].trim()));
        }
    }

    @Override
    public Reply handle(Call call) {
        ObjectNode out = Servers.JSON.createObjectNode();
        if (call.is("GET", "/coingecko/api/v3/simple/price")) {
            // CoinGecko takes a comma-separated ids list; this stub prices only the exact value
            // bitcoin, so ids=bitcoin,ethereum gets an empty object.
            if ("bitcoin".equals(call.param("ids"))) {
                ObjectNode prices = out.putObject("bitcoin");
                for (String currency : String.valueOf(call.param("vs_currencies")).split(",")) {
                    BigDecimal price = btcPrice.get(currency.trim().toUpperCase(Locale.ROOT));
                    if (price != null) {
                        prices.put(currency.trim().toLowerCase(Locale.ROOT), price);
                    }
                }
            }
            return Reply.ok(out);
        }
        if (call.is("GET", "/kraken/0/public/Ticker")) {
            String pair = String.valueOf(call.param("pair")).toUpperCase(Locale.ROOT);
            BigDecimal price = pair.startsWith("XBT") ? btcPrice.get(pair.substring(3)) : null;
            ArrayNode errors = out.putArray("error");
            if (price == null) {
                errors.add("EQuery:Unknown asset pair");
                return Reply.ok(out);
            }
            ObjectNode ticker = out.putObject("result").putObject("XXBTZ" + pair.substring(3));
            String quote = price.setScale(5, RoundingMode.HALF_UP).toPlainString();
            // Kraken's ticker entry also holds the v, p, t, l, h and o arrays; this stub sends
            // only a, b and c, with fixed volumes.
            ticker.putArray("a").add(quote).add("1").add("1.000");
            ticker.putArray("b").add(quote).add("1").add("1.000");
            ticker.putArray("c").add(quote).add("0.001");
            return Reply.ok(out);
        }
        BigDecimal usd = btcPrice.get("USD");
        if (call.is("GET", "/lnmarkets/v3/futures/ticker") && usd != null) {
            return Reply.ok(out.put("index", usd).put("lastPrice", usd));
        }
        if (call.is("GET", "/frankfurter/v1/latest")) {
            String base = call.param("base") == null ? "EUR" : call.param("base").toUpperCase(Locale.ROOT);
            BigDecimal basePrice = btcPrice.get(base);
            if (basePrice == null) {
                return new Reply(404, Map.of("message", "not found"));
            }
            // Frankfurter dates its rates by their last publication; here the date is always today
            // in UTC.
            out.put("amount", 1.0).put("base", base).put("date", LocalDate.now(ZoneOffset.UTC).toString());
            ObjectNode rates = out.putObject("rates");
            btcPrice.forEach((currency, price) -> {
                if (!currency.equals(base)) {
                    rates.put(currency, price.divide(basePrice, 5, RoundingMode.HALF_UP));
                }
            });
            return Reply.ok(out);
        }
        throw Servers.notFound(call);
    }
}
