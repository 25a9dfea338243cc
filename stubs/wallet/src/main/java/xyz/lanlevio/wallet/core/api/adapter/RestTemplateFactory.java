// Stand-in for the wallet library (xyz.lanlevio.wallet.core.api.adapter): see the README's stubs section.
package xyz.lanlevio.wallet.core.api.adapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/** Builds the mint's RestTemplate: timeouts and, when enabled, one log line per call. */
public final class RestTemplateFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestTemplateFactory.class);

    private RestTemplateFactory() {
    }

    public static RestTemplate create(RestTemplateConfig config) {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout((int) config.connectTimeout().toMillis());
        factory.setReadTimeout((int) config.readTimeout().toMillis());
        RestTemplate restTemplate = new RestTemplate(factory);
        if (config.loggingEnabled()) {
            restTemplate.getInterceptors().add((request, body, execution) -> {
                long start = System.nanoTime();
                ClientHttpResponse response = execution.execute(request, body);
                LOGGER.info("mint_http method={} uri={} status={} request_bytes={} ms={}", request.getMethod(),
                        request.getURI(), response.getStatusCode().value(), body.length,
                        (System.nanoTime() - start) / 1_000_000);
                return response;
            });
        }
        return restTemplate;
    }
}
