// Stand-in for the wallet library (xyz.lanlevio.wallet.core.api.adapter): see the README's stubs section.
package xyz.lanlevio.wallet.core.api.adapter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;

import xyz.lanlevio.cashu.entities.rest.GetActiveKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.GetKeySetsResponse;
import xyz.lanlevio.cashu.entities.rest.nut03.PostSwapRequest;
import xyz.lanlevio.cashu.entities.rest.nut03.PostSwapResponse;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateRequest;
import xyz.lanlevio.cashu.entities.rest.nut07.PostCheckStateResponse;
import xyz.lanlevio.cashu.common.util.JsonUtils;
import xyz.lanlevio.wallet.core.api.MintApi;
import xyz.lanlevio.wallet.core.api.MintApiException;

/**
 * {@link MintApi} over a RestTemplate, JSON in and out as Jackson trees. Each mint URL has its own
 * Resilience4j circuit breaker ({@code cashu-mint <url>}); transport failures and server errors
 * count against it, a mint's refusal (HTTP 4xx) does not.
 */
public class CashuWalletMintApi implements MintApi {

    private static final CircuitBreakerRegistry BREAKERS = CircuitBreakerRegistry.of(CircuitBreakerConfig.custom()
            .ignoreException(e -> e instanceof MintApiException m && m.isRefusal())
            .build());
    private static final List<Consumer<CircuitBreaker>> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<String, CircuitBreaker> CREATED = new ConcurrentHashMap<>();

    private final RestTemplate restTemplate;
    private final ObjectMapper json = JsonUtils.JSON_MAPPER;

    public CashuWalletMintApi(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /** Tells {@code listener} about every breaker created from now on, and about those that exist. */
    public static void onCircuitBreakerCreated(Consumer<CircuitBreaker> listener) {
        LISTENERS.add(listener);
        CREATED.values().forEach(listener);
    }

    @Override
    public MintQuote quoteMint(String mintUrl, String unit, long amount) {
        return quote(mintUrl, "/v1/mint/quote/bolt11", unit, amount);
    }

    @Override
    public MintQuote quoteVoucherMint(String mintUrl, String unit, long amount) {
        return quote(mintUrl, "/v1/mint/quote/voucher", unit, amount);
    }

    private MintQuote quote(String mintUrl, String path, String unit, long amount) {
        ObjectNode body = json.createObjectNode().put("amount", amount).put("unit", unit);
        JsonNode response = call(mintUrl, HttpMethod.POST, path, body);
        return new MintQuote(response.path("quote").asText(), response.toString());
    }

    @Override
    public boolean mintQuotePaid(String mintUrl, String unit, String quoteId) {
        return paid(call(mintUrl, HttpMethod.GET, "/v1/mint/quote/bolt11/" + quoteId, null));
    }

    @Override
    public boolean voucherQuotePaid(String mintUrl, String unit, String quoteId) {
        return paid(call(mintUrl, HttpMethod.GET, "/v1/mint/quote/voucher/" + quoteId, null));
    }

    private static boolean paid(JsonNode quote) {
        String state = quote.path("state").asText("");
        return "PAID".equalsIgnoreCase(state) || "ISSUED".equalsIgnoreCase(state) || quote.path("paid").asBoolean(false);
    }

    @Override
    public GetActiveKeySetsResponse activeKeysets(String mintUrl) {
        return convert(call(mintUrl, HttpMethod.GET, "/v1/keysets", null), GetActiveKeySetsResponse.class);
    }

    @Override
    public GetKeySetsResponse keyset(String mintUrl, String keysetId) {
        return convert(call(mintUrl, HttpMethod.GET, "/v1/keys/" + keysetId, null), GetKeySetsResponse.class);
    }

    @Override
    public PostCheckStateResponse check(String mintUrl, PostCheckStateRequest request) {
        return convert(call(mintUrl, HttpMethod.POST, "/v1/checkstate", json.valueToTree(request)),
                PostCheckStateResponse.class);
    }

    @Override
    public PostSwapResponse swap(String mintUrl, PostSwapRequest<?> request) {
        return convert(call(mintUrl, HttpMethod.POST, "/v1/swap", json.valueToTree(request)), PostSwapResponse.class);
    }

    @Override
    public JsonNode swapProofs(String mintUrl, ArrayNode inputs, ArrayNode outputs) {
        ObjectNode body = json.createObjectNode();
        body.set("inputs", inputs);
        body.set("outputs", outputs);
        return call(mintUrl, HttpMethod.POST, "/v1/swap", body);
    }

    @Override
    public JsonNode mintProofs(String mintUrl, String quoteId, ArrayNode outputs) {
        ObjectNode body = json.createObjectNode().put("quote", quoteId);
        body.set("outputs", outputs);
        return call(mintUrl, HttpMethod.POST, "/v1/mint/bolt11", body);
    }

    @Override
    public JsonNode quoteMelt(String mintUrl, String unit, String invoice) {
        ObjectNode body = json.createObjectNode().put("request", invoice).put("unit", unit);
        return call(mintUrl, HttpMethod.POST, "/v1/melt/quote/bolt11", body);
    }

    @Override
    public JsonNode meltProofs(String mintUrl, String quoteId, ArrayNode inputs) {
        ObjectNode body = json.createObjectNode().put("quote", quoteId);
        body.set("inputs", inputs);
        return call(mintUrl, HttpMethod.POST, "/v1/melt/bolt11", body);
    }

    @Override
    public JsonNode restore(String mintUrl, ArrayNode outputs) {
        ObjectNode body = json.createObjectNode();
        body.set("outputs", outputs);
        return call(mintUrl, HttpMethod.POST, "/v1/restore", body);
    }

    private <T> T convert(JsonNode node, Class<T> type) {
        try {
            return json.treeToValue(node, type);
        } catch (JsonProcessingException e) {
            throw new MintApiException("unreadable mint response for " + type.getSimpleName() + ": "
                    + e.getOriginalMessage(), false, e);
        }
    }

    private JsonNode call(String mintUrl, HttpMethod method, String path, JsonNode body) {
        String base = mintUrl.endsWith("/") ? mintUrl.substring(0, mintUrl.length() - 1) : mintUrl;
        Supplier<JsonNode> http = () -> exchange(base + path, method, path, body);
        try {
            return breaker(base).executeSupplier(http);
        } catch (CallNotPermittedException open) {
            throw new MintApiException("mint " + base + " unavailable: circuit breaker open", false, open);
        }
    }

    private JsonNode exchange(String url, HttpMethod method, String path, JsonNode body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        try {
            JsonNode response = restTemplate.exchange(url, method, new HttpEntity<>(body, headers), JsonNode.class)
                    .getBody();
            return response == null ? json.createObjectNode() : response;
        } catch (HttpStatusCodeException e) {
            throw refusal(method + " " + path, e);
        } catch (RestClientException e) {
            throw new MintApiException("mint call " + method + " " + path + " failed: " + e.getMessage(), false, e);
        }
    }

    private MintApiException refusal(String call, HttpStatusCodeException e) {
        Integer code = null;
        String detail = e.getResponseBodyAsString();
        try {
            JsonNode error = json.readTree(detail);
            if (error != null && error.hasNonNull("code")) {
                code = error.get("code").asInt();
            }
            if (error != null && error.hasNonNull("detail")) {
                detail = error.get("detail").asText();
            }
        } catch (JsonProcessingException | RuntimeException notJson) {
            // keep the raw body as the detail
        }
        StringBuilder message = new StringBuilder("mint refused ").append(call)
                .append(": http_status=").append(e.getStatusCode().value());
        if (code != null) {
            message.append(" mint_error_code=").append(code);
        }
        message.append(" detail=").append(detail);
        if (code != null && code == 11001) {
            message.append(" (proofs already spent)");
        } else if (code != null && code == 20002) {
            message.append(" (quote has already been issued)");
        }
        return new MintApiException(message.toString(), e.getStatusCode().is4xxClientError(), e);
    }

    private static CircuitBreaker breaker(String mintUrl) {
        return CREATED.computeIfAbsent("cashu-mint " + mintUrl, name -> {
            CircuitBreaker created = BREAKERS.circuitBreaker(name);
            LISTENERS.forEach(listener -> listener.accept(created));
            return created;
        });
    }
}
