package com.miterel.udms.integration.mayan;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Mayan EDMS settings ({@code udms.mayan.*}). A token, when set, is sent as {@code Authorization: Token ...};
 * otherwise username and password are sent as basic auth. Documents whose type label Mayan does not know
 * are filed under {@code default-document-type}.
 */
@ConfigurationProperties(prefix = "udms.mayan")
public class MayanProperties {

    /**
     * MayanClient strips trailing slashes before using this as the root URI.
     */
    private String baseUrl = "http://localhost:8081";
    private String username;
    private String password;
    /**
     * When this has text it takes precedence over username and password.
     */
    private String token;
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private int timeoutSeconds = 10;
    /**
     * Matched case-insensitively against Mayan type labels. If Mayan has no type with this label,
     * registering a document with an unknown label fails.
     */
    private String defaultDocumentType = "Default";

    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public int getTimeoutSeconds() { return timeoutSeconds; }
    public void setTimeoutSeconds(int timeoutSeconds) { this.timeoutSeconds = timeoutSeconds; }
    public String getDefaultDocumentType() { return defaultDocumentType; }
    public void setDefaultDocumentType(String defaultDocumentType) { this.defaultDocumentType = defaultDocumentType; }
}
