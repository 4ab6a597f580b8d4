package com.miterel.udms.integration.mail;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Outgoing mail switch ({@code udms.mail.*}); the SMTP server itself is {@code spring.mail.*}. */
@ConfigurationProperties(prefix = "udms.mail")
public class MailProperties {

    /**
     * Off by default. Mail is sent only when udms.mail.enabled is set to true.
     */
    private boolean enabled = false;
    /**
     * Blank or null means no From is set on outgoing mail.
     */
    private String from;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
