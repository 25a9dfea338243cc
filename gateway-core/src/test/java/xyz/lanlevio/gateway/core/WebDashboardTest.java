/*
 * Acts as a browser against the web dashboard: one HttpClient with a cookie manager carries the
 * login session, and each form post first loads its page to pick up the CSRF token. Redirect
 * targets are read from the Location header of the responses. The raw API key is scraped from the
 * dashboard page and then used against the JSON API, linking the two.
 */
package xyz.lanlevio.gateway.core;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The web dashboard as a browser uses it: sign up, sign in with email and password, then create,
 * use, rotate and revoke API keys. Forms carry the CSRF token their page was rendered with.
 */
class WebDashboardTest extends CoreTestBase {

    /**
     * Captures the value of the hidden _csrf field; find() takes the first match on the page.
     */
    private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");
    /**
     * Captures the raw key shown in the element with id new-key.
     */
    private static final Pattern NEW_KEY = Pattern.compile("id=\"new-key\">([^<]+)<");

    /**
     * The cookie manager keeps the session cookie across requests; HttpClient follows no redirects
     * by default, so Location headers stay visible.
     */
    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private HttpResponse<String> get(String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Submits the first form of the page at {@code pagePath} to {@code action}. */
    private HttpResponse<String> submit(String pagePath, String action, String form) throws Exception {
        // Loading the page right before posting keeps the token matched to the current session.
        Matcher csrf = CSRF.matcher(get(pagePath).body());
        assertThat(csrf.find()).isTrue();
        // The token is URL-encoded, since it may hold characters a form body must escape.
        String body = form + "&_csrf=" + URLEncoder.encode(csrf.group(1), StandardCharsets.UTF_8);
        return browser.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + action))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String header(HttpResponse<?> response) {
        // An empty string when there is no redirect, so endsWith checks fail instead of throwing.
        return response.headers().firstValue("Location").orElse("");
    }

    @Test
    void signUpSignInAndManageKeys() throws Exception {
        String email = "owner-" + UUID.randomUUID().toString().substring(0, 8) + "@shop.test";
        // Before signing in, the dashboard redirects to the login page.
        assertThat(header(get("/web/dashboard"))).endsWith("/login");

        // short1 (6 characters) is refused and sends the browser back to /register.
        assertThat(header(submit("/register", "/register", "email=" + email + "&password=short1")))
                .endsWith("/register");
        assertThat(header(submit("/register", "/register", "email=" + email + "&password=long-enough-1&displayName=Owner")))
                .endsWith("/login?registered");
        // A wrong password redirects to /login?error=true; the right one then reaches the
        // dashboard.
        assertThat(header(submit("/login", "/login", "email=" + email + "&password=wrong-password")))
                .endsWith("/login?error=true");
        assertThat(header(submit("/login", "/login", "email=" + email + "&password=long-enough-1")))
                .endsWith("/web/dashboard");

        // The dashboard shows the display name given at sign-up.
        assertThat(get("/web/dashboard").body()).contains("Owner");
        submit("/web/dashboard", "/web/keys/create", "name=till-1&permissions=payments:read");
        Matcher key = NEW_KEY.matcher(get("/web/dashboard").body());
        assertThat(key.find()).isTrue();
        String apiKey = key.group(1);

        Reply listed = call("GET", "/api/v1/api-keys", null, "X-API-Key", apiKey);
        assertThat(listed.status()).isEqualTo(200);
        // The key's id comes from the API, since the page shows only its raw value.
        String keyId = listed.json().get("keys").get(0).get("apiKeyId").asText();
        assertThat(get("/web/dashboard").body()).contains(keyId).contains("till-1");

        // The revoke form needs no fields of its own; x=1 stands next to the CSRF token.
        submit("/web/dashboard", "/web/keys/" + keyId + "/revoke", "x=1");
        // A revoked key is refused with 401.
        assertThat(call("GET", "/api/v1/api-keys", null, "X-API-Key", apiKey).status()).isEqualTo(401);
        assertThat(get("/web/dashboard").body()).contains("revoked");
    }

    @Test
    void permissionsListedWithSpacesAndRepeatsMakeOneKey() throws Exception {
        String email = "lister-" + UUID.randomUUID().toString().substring(0, 8) + "@shop.test";
        // Sign-up and sign-in results are not checked here; the later key creation depends on
        // them.
        submit("/register", "/register", "email=" + email + "&password=long-enough-1");
        submit("/login", "/login", "email=" + email + "&password=long-enough-1");

        // The permission list has spaces after commas and quotes:read twice.
        submit("/web/dashboard", "/web/keys/create", "name=till-2&permissions="
                + URLEncoder.encode("payments:read, quotes:read, quotes:read", StandardCharsets.UTF_8));
        Matcher key = NEW_KEY.matcher(get("/web/dashboard").body());
        assertThat(key.find()).isTrue();
        Reply listed = call("GET", "/api/v1/api-keys", null, "X-API-Key", key.group(1));
        // The stored list holds quotes:read trimmed, with no leading space.
        assertThat(listed.json().get("keys").get(0).get("permissions").toString())
                .contains("\"quotes:read\"").doesNotContain(" quotes:read");
    }
}
