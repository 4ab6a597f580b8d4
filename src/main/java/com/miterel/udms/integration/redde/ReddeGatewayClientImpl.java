/*
 * Starts hosted checkouts on the Redde payment gateway and looks up their status over HTTP.
 * Settings come from AppSettingsService on every call. When the effective config is not live, both
 * public methods skip validation and HTTP and return made-up results derived from the client
 * reference's hash. In live mode each call validates credentials, builds a RestTemplate with the
 * configured timeout, sends JSON with apikey/appid headers and maps the loosely typed response map
 * through getString. An HTTP error status becomes a FAILED result when initiating, but an
 * exception when querying status.
 */
package com.miterel.udms.integration.redde;

import com.miterel.udms.service.AppSettingsService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@Component
public class ReddeGatewayClientImpl implements ReddeGatewayClient {

    private static final Logger log = LoggerFactory.getLogger(ReddeGatewayClientImpl.class);

    private final AppSettingsService appSettingsService;
    private final RestTemplateBuilder restTemplateBuilder;

    public ReddeGatewayClientImpl(AppSettingsService appSettingsService, RestTemplateBuilder restTemplateBuilder) {
        this.appSettingsService = appSettingsService;
        this.restTemplateBuilder = restTemplateBuilder;
    }

    @Override
    public ReddeInitiateResult initiateCheckout(String clientReference, BigDecimal amount, String description) {
        // The config is fetched per call rather than held in a field, so the live flag,
        // credentials and URLs reflect the current effective settings.
        AppSettingsService.EffectiveReddeConfig cfg = appSettingsService.effectiveRedde();
        // Test mode calls clientReference.hashCode(), so a null reference throws
        // NullPointerException here, even though live mode never reads it before the request.
        if (!cfg.isLive()) {
            return testCheckoutInitiate(clientReference);
        }
        validate(cfg);
        // The same clientTransId goes into the payload and into the FAILED result below, so
        // callers can correlate either outcome.
        String clientTransId = ReddePaymentSupport.newClientTransId(clientReference);

        // A LinkedHashMap keeps insertion order, so the JSON fields are written in the order they
        // are put.
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        // Rounds to two decimals HALF_UP, for example 10.005 becomes 10.01 and 7 becomes 7.00. A
        // null amount throws NullPointerException.
        payload.put("amount", amount.setScale(2, RoundingMode.HALF_UP));
        payload.put("apikey", cfg.getApiKey());
        payload.put("appid", cfg.getAppId());
        payload.put("clienttransid", clientTransId);
        payload.put("description", description);
        payload.put("merchantname", cfg.getMerchantName());
        // An unset logo link is sent as an empty string rather than JSON null.
        payload.put("logolink", cfg.getLogoLink() != null ? cfg.getLogoLink() : "");
        payload.put("successcallback", cfg.getSuccessCallbackUrl());
        payload.put("failurecallback", cfg.getFailureCallbackUrl());

        String url = trimSlash(cfg.getBaseUrl()) + cfg.getCheckoutPath();
        try {
            ResponseEntity<Map<String, Object>> response = rest(cfg).exchange(
                    url, HttpMethod.POST, new HttpEntity<Map<String, Object>>(payload, headers(cfg)),
                    new ParameterizedTypeReference<Map<String, Object>>() {}
            );
            // A null body still maps: the status defaults to FAILED and the clientTransId
            // generated above is kept.
            return mapInitiate(response.getBody(), clientTransId, clientReference);
        } catch (HttpStatusCodeException ex) {
            log.error("Redde checkout failed for {}: {}", clientReference, ex.getResponseBodyAsString());
            ReddeInitiateResult failed = new ReddeInitiateResult();
            failed.setStatus("FAILED");
            failed.setReason("Redde checkout failed: " + ex.getStatusCode());
            failed.setClientTransId(clientTransId);
            return failed;
        }
    }

    @Override
    public ReddeStatusResult queryCheckoutStatus(String clientReference, String checkoutTransId) {
        AppSettingsService.EffectiveReddeConfig cfg = appSettingsService.effectiveRedde();
        // Test mode always reports PAID and does not require checkoutTransId.
        if (!cfg.isLive()) {
            return testStatus(clientReference);
        }
        // Checked before validate, so a blank id fails with IllegalArgumentException even when
        // credentials are also missing.
        if (!StringUtils.hasText(checkoutTransId)) {
            throw new IllegalArgumentException("checkoutTransId required");
        }
        validate(cfg);
        // The id is trimmed and appended as a final path segment after the status path.
        String url = trimSlash(cfg.getBaseUrl()) + cfg.getCheckoutStatusPath() + "/" + checkoutTransId.trim();
        try {
            ResponseEntity<Map<String, Object>> response = rest(cfg).exchange(
                    url, HttpMethod.GET, new HttpEntity<Void>(headers(cfg)),
                    new ParameterizedTypeReference<Map<String, Object>>() {}
            );
            return mapStatus(response.getBody(), clientReference);
        } catch (HttpStatusCodeException ex) {
            log.error("Redde status failed for {}: {}", checkoutTransId, ex.getResponseBodyAsString());
            // Unlike initiateCheckout, an HTTP error here throws instead of returning a result.
            throw new IllegalStateException("Redde status check failed: " + ex.getStatusCode());
        }
    }

    /**
     * A new RestTemplate is built on each call from the shared builder, so the current timeout
     * setting applies. The same value is used for connect and read.
     */
    private RestTemplate rest(AppSettingsService.EffectiveReddeConfig cfg) {
        return restTemplateBuilder
                .connectTimeout(Duration.ofSeconds(cfg.getTimeoutSeconds()))
                .readTimeout(Duration.ofSeconds(cfg.getTimeoutSeconds()))
                .build();
    }

    /**
     * JSON with a UTF-8 charset. The apikey header is always set, even when blank in test paths;
     * the appid header is trimmed and left out when blank.
     */
    private HttpHeaders headers(AppSettingsService.EffectiveReddeConfig cfg) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8));
        headers.set("apikey", cfg.getApiKey());
        if (StringUtils.hasText(cfg.getAppId())) {
            headers.set("appid", cfg.getAppId().trim());
        }
        return headers;
    }

    /**
     * Only the API key, app id and success callback URL are required here. The base URL, paths and
     * failure callback are not checked.
     */
    private void validate(AppSettingsService.EffectiveReddeConfig cfg) {
        if (!StringUtils.hasText(cfg.getApiKey())) {
            throw new IllegalStateException("Redde API key is not configured");
        }
        if (!StringUtils.hasText(cfg.getAppId())) {
            throw new IllegalStateException("Redde app id is not configured");
        }
        if (!StringUtils.hasText(cfg.getSuccessCallbackUrl())) {
            throw new IllegalStateException("Redde success callback URL is not configured");
        }
    }

    /**
     * The status defaults to FAILED when absent. The checkout transaction id fills both checkoutId
     * and transactionId. A gateway referenceid overrides the locally generated clientTransId, and
     * brandTransactionId carries the caller's clientReference.
     */
    private ReddeInitiateResult mapInitiate(Map<String, Object> body, String clientTransId, String clientReference) {
        ReddeInitiateResult result = new ReddeInitiateResult();
        result.setStatus(orDefault(getString(body, "status"), "FAILED"));
        result.setReason(getString(body, "reason"));
        String checkoutTransId = getString(body, "checkouttransid", "checkoutTransId");
        result.setCheckoutId(checkoutTransId);
        result.setTransactionId(checkoutTransId);
        result.setCheckoutUrl(getString(body, "checkouturl", "checkoutUrl"));
        result.setPaymentToken(getString(body, "responsetoken", "responseToken"));
        String referenceId = getString(body, "referenceid", "referenceId");
        result.setClientTransId(referenceId != null ? referenceId : clientTransId);
        result.setBrandTransactionId(clientReference);
        return result;
    }

    /**
     * No status default here, so a missing status leaves it null. The transaction id tries
     * transactionid, then checkouttransid. The client reference falls back to the caller's value
     * when the body lacks one.
     */
    private ReddeStatusResult mapStatus(Map<String, Object> body, String fallbackRef) {
        ReddeStatusResult result = new ReddeStatusResult();
        result.setStatus(getString(body, "status"));
        result.setReason(getString(body, "reason"));
        result.setTransactionId(getString(body, "transactionid", "transactionId", "checkouttransid", "checkoutTransId"));
        result.setClientTransId(getString(body, "clienttransid", "clientTransId"));
        String clientRef = getString(body, "clientreference", "clientReference");
        result.setClientReference(clientRef != null ? clientRef : fallbackRef);
        result.setStatusDate(getString(body, "statusdate", "statusDate"));
        result.setProviderTransactionId(getString(body, "telcotransid", "telcoTransId"));
        result.setBrandTransactionId(getString(body, "brandtransid", "brandTransId"));
        return result;
    }

    /**
     * The results are deterministic per reference, so repeated calls with the same reference
     * return the same ids, URL and token.
     */
    private ReddeInitiateResult testCheckoutInitiate(String clientReference) {
        ReddeInitiateResult result = new ReddeInitiateResult();
        result.setStatus("OK");
        result.setReason("Checkout Initiation accepted (test mode)");
        // This is |hash % 1_000_000| + 50, in the range 50 to 1_000_049. For example, hash
        // -1234567 gives remainder -234567, absolute value 234567, so the id is "234617".
        String checkoutTransId = String.valueOf(Math.abs(clientReference.hashCode() % 1_000_000) + 50);
        result.setCheckoutId(checkoutTransId);
        result.setTransactionId(checkoutTransId);
        result.setClientTransId(ReddePaymentSupport.newClientTransId(clientReference));
        result.setCheckoutUrl("https://checkout.reddeonline.com?token=TEST-" + Math.abs(clientReference.hashCode()));
        result.setPaymentToken("TEST-TOKEN-" + Math.abs(clientReference.hashCode()));
        return result;
    }

    private ReddeStatusResult testStatus(String clientReference) {
        ReddeStatusResult result = new ReddeStatusResult();
        result.setClientReference(clientReference);
        result.setStatus("PAID");
        result.setReason("Successfully processed transaction (test mode).");
        // This is |hash % 1_000_000| + 100_000, in the range 100000 to 1099999. Fields such as
        // statusDate and clientTransId stay null.
        result.setTransactionId(String.valueOf(Math.abs(clientReference.hashCode() % 1_000_000) + 100_000));
        return result;
    }

    private static String trimSlash(String baseUrl) {
        if (baseUrl == null) {
            return "";
        }
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    private static String orDefault(String value, String fallback) {
        return value != null ? value : fallback;
    }

    /**
     * Tries keys in order, returning the first usable value. Each key is looked up exactly, then
     * by a case-insensitive scan that takes the first match in map iteration order. Values are
     * converted with toString and trimmed, so the number 123 yields "123". Empty text and the
     * literal "null" count as missing, and the next key is tried. Returns null for a null body or
     * when no key yields a value.
     */
    private String getString(Map<String, Object> body, String... keys) {
        if (body == null) return null;
        for (String key : keys) {
            Object value = body.get(key);
            if (value == null) {
                // fall back to a case-insensitive key match
                for (Map.Entry<String, Object> e : body.entrySet()) {
                    if (e.getKey() != null && e.getKey().equalsIgnoreCase(key)) {
                        value = e.getValue();
                        break;
                    }
                }
            }
            if (value != null) {
                String txt = value.toString().trim();
                if (!txt.isEmpty() && !"null".equalsIgnoreCase(txt)) {
                    return txt;
                }
            }
        }
        return null;
    }
}
