/*
 * Status snapshot for the running system: the application name, an overall status string, whether
 * Mayan is reachable and at which base URL, the SMS mode, and whether mail is enabled. It is a
 * plain bean filled through setters, so the strings stay null and the flags false until set.
 */
package com.miterel.udms.dto;

public class SystemStatusResponse {

    private String application;
    /**
     * A free string; no fixed set of values is enforced here.
     */
    private String status;
    private boolean mayanReachable;
    private String mayanBaseUrl;
    private String smsMode;
    private boolean mailEnabled;

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isMayanReachable() {
        return mayanReachable;
    }

    public void setMayanReachable(boolean mayanReachable) {
        this.mayanReachable = mayanReachable;
    }

    public String getMayanBaseUrl() {
        return mayanBaseUrl;
    }

    public void setMayanBaseUrl(String mayanBaseUrl) {
        this.mayanBaseUrl = mayanBaseUrl;
    }

    public String getSmsMode() {
        return smsMode;
    }

    public void setSmsMode(String smsMode) {
        this.smsMode = smsMode;
    }

    public boolean isMailEnabled() {
        return mailEnabled;
    }

    public void setMailEnabled(boolean mailEnabled) {
        this.mailEnabled = mailEnabled;
    }
}
