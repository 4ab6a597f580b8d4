/*
 * Spring binds udms.frog.* into these fields, and each field keeps its initial value when its
 * property is unset.
 */
package com.miterel.udms.integration.sms;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Frog (Wigal) SMS gateway settings ({@code udms.frog.*}); any mode other than {@code live} only logs messages. */
@ConfigurationProperties(prefix = "udms.frog")
public class FrogProperties {

    /**
     * Defaults to "mock", so an unconfigured instance does not send live messages.
     */
    private String mode = "mock";
    private String baseUrl = "https://frogapi.wigal.com.gh";
    /**
     * Kept apart from baseUrl so the endpoint path can change on its own.
     */
    private String sendPath = "/api/v3/sms/send";
    /**
     * apiKey, username and senderId have no default and stay null until configured.
     */
    private String apiKey;
    private String username;
    private String senderId;
    /**
     * Whole seconds, 15 unless overridden.
     */
    private int timeoutSeconds = 15;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getSendPath() {
        return sendPath;
    }

    public void setSendPath(String sendPath) {
        this.sendPath = sendPath;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
}
