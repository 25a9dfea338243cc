/*
 * Asks Gateway Core over HTTP which permissions a merchant pubkey holds and reduces every outcome
 * to an Optional list. Only a body with a list gives a present value.
 */
package xyz.lanlevio.gateway.portal.rest.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * HTTP client for Gateway Core's merchant permissions, called as the {@code merchant-portal}
 * service caller ({@code X-Service-Id} / {@code X-Service-Token}).
 */
@Component
public class GatewayCoreClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayCoreClient.class);

    private final RestTemplate restTemplate;
    private final String baseUrl;
    private final String serviceId;
    private final String serviceToken;

    public GatewayCoreClient(
            @Value("${gateway.core.base-url:http://localhost:8080}") String baseUrl,
            @Value("${gateway.core.service-id:merchant-portal}") String serviceId,
            @Value("${gateway.core.service-token:}") String serviceToken) {
        // This is a plain template with no interceptors; the service headers are set per call
        // instead.
        this.restTemplate = new RestTemplate();
        this.baseUrl = baseUrl;
        this.serviceId = serviceId;
        this.serviceToken = serviceToken;
        // Logs only whether a token is configured, never the token itself.
        LOGGER.info("gateway_core_client_initialized base_url={} service_id={} credentialled={}",
                baseUrl, serviceId, !serviceToken.isBlank());
    }

    /**
     * The permissions Core grants the pubkey (for a merchant, {@code coupon:issue} among them),
     * or empty when Core denies the pubkey or cannot be asked.
     */
    public Optional<List<String>> merchantPermissions(String pubkey) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        headers.set("X-Service-Id", serviceId);
        // Sent even when the token is blank, as an empty header value.
        headers.set("X-Service-Token", serviceToken);
        try {
            MerchantPermissionsResponse body = restTemplate.exchange(
                    baseUrl + "/internal/v1/merchants/{pubkey}/permissions",
                    HttpMethod.GET,
                    new HttpEntity<>(headers),
                    MerchantPermissionsResponse.class,
                    pubkey).getBody();
            // A null body or null list gives empty, like a denial. An empty list from Core stays
            // present as an empty list.
            return body == null || body.permissions() == null ? Optional.empty() : Optional.of(body.permissions());
        } catch (RestClientException ex) {
            // Default error handling throws for 4xx and 5xx, so a refusal such as 403 lands here
            // and also returns empty.
            LOGGER.warn("gateway_core_merchant_permissions_failed reason={} base_url={}", ex.getMessage(), baseUrl);
            return Optional.empty();
        }
    }

    /**
     * Unknown fields in Core's reply are ignored, so extra response fields don't fail
     * deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record MerchantPermissionsResponse(String pubkey, List<String> permissions) {}
}
