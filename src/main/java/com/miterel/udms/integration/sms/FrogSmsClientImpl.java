/*
 * Sends SMS through an HTTP JSON API configured by FrogProperties, or in any non-live mode only
 * logs the message and returns a mock success. The RestTemplate and its timeouts are fixed once in
 * the constructor, which also logs a startup summary. sendSms does not throw: HTTP errors and any
 * other Exception are logged and folded into a failed SmsSendResult. A send counts as successful
 * only with a 2xx status and a body that isSuccess accepts.
 */
package com.miterel.udms.integration.sms;

import java.time.Duration;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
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
public class FrogSmsClientImpl implements FrogSmsClient {

    private static final Logger log = LoggerFactory.getLogger(FrogSmsClientImpl.class);

    private final FrogProperties properties;
    /**
     * Built once with the timeout read at construction, so later property changes do not alter it.
     */
    private final RestTemplate restTemplate;

    public FrogSmsClientImpl(FrogProperties properties, RestTemplateBuilder builder) {
        this.properties = properties;
        this.restTemplate = builder
                .setConnectTimeout(Duration.ofSeconds(properties.getTimeoutSeconds()))
                .setReadTimeout(Duration.ofSeconds(properties.getTimeoutSeconds()))
                .build();

        // Logs only the key's length and whether it starts with a bcrypt-style prefix, never the
        // key itself. A null key is logged as length 0.
        String key = properties.getApiKey() == null ? "" : properties.getApiKey();
        log.info(
                "Frog SMS ready mode={} sender={} username={} apiKeyLen={} apiKeyLooksBcrypt={}",
                properties.getMode(),
                properties.getSenderId(),
                properties.getUsername(),
                key.length(),
                key.startsWith("$2y$") || key.startsWith("$2a$")
        );
    }

    @Override
    public SmsSendResult sendSms(String phoneNumber, String message) {
        // Any mode other than "live" (case-insensitive), including null, is mock. The reference is
        // "MOCK-" plus a random UUID, and nothing is sent.
        if (!"live".equalsIgnoreCase(properties.getMode())) {
            log.info("[SMS mock] destination={} message={}", phoneNumber, message);
            return new SmsSendResult(true, "MOCK-" + UUID.randomUUID(), "SMS queued in mock mode");
        }

        // Joined as-is with no slash handling. A null part would appear as "null" in the URL.
        String url = properties.getBaseUrl() + properties.getSendPath();
        FrogSmsRequest request = new FrogSmsRequest(phoneNumber, message, properties.getSenderId());
        HttpEntity<FrogSmsRequest> entity = new HttpEntity<FrogSmsRequest>(request, buildHeaders());

        try {
            ResponseEntity<FrogApiResponse> response = restTemplate.exchange(
                    url, HttpMethod.POST, entity, FrogApiResponse.class);

            FrogApiResponse body = response.getBody();
            String providerMessage = body != null ? body.getMessage() : "No provider response body";
            String providerReference = body != null ? body.getReference() : null;
            // Requires both a 2xx status and a body that isSuccess accepts. A null body fails and
            // reports "No provider response body".
            boolean success = response.getStatusCode().is2xxSuccessful() && isSuccess(body);

            if (!success) {
                log.warn(
                        "Frog SMS non-success: status={} destination={} reference={} message={}",
                        response.getStatusCode(),
                        phoneNumber,
                        providerReference,
                        providerMessage
                );
            }
            return new SmsSendResult(success, providerReference, providerMessage);
        } catch (HttpStatusCodeException ex) {
            String body = ex.getResponseBodyAsString();
            log.error(
                    "Frog SMS HTTP {} for destination={} body={}",
                    ex.getStatusCode(),
                    phoneNumber,
                    body
            );
            // The provider's error body becomes the message, falling back to the exception message
            // when the body is blank.
            return new SmsSendResult(
                    false,
                    null,
                    body != null && !body.isBlank() ? body : ex.getMessage()
            );
        } catch (Exception ex) {
            log.error("Frog SMS failed for destination={}: {}", phoneNumber, ex.getMessage());
            return new SmsSendResult(false, null, ex.getMessage());
        }
    }

    /**
     * Each credential header is sent only when it has text.
     */
    private HttpHeaders buildHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (StringUtils.hasText(properties.getApiKey())) {
            headers.set("API-KEY", properties.getApiKey());
        }
        if (StringUtils.hasText(properties.getUsername())) {
            headers.set("USERNAME", properties.getUsername());
        }
        return headers;
    }

    /**
     * Accepts a body whose success flag is TRUE, or whose status equals "ACCEPTD" ignoring case,
     * or whose message contains "accepted" in any case. For example, success=null, status=null,
     * message "Message Accepted" returns true.
     */
    private boolean isSuccess(FrogApiResponse body) {
        if (body == null) {
            return false;
        }
        if (Boolean.TRUE.equals(body.getSuccess())) {
            return true;
        }
        if (body.getStatus() != null && body.getStatus().equalsIgnoreCase("ACCEPTD")) {
            return true;
        }
        String message = body.getMessage();
        return message != null && message.toLowerCase().contains("accepted");
    }
}
