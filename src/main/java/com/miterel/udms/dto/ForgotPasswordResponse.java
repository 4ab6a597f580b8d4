/*
 * Reports the outcome of a forgot-password request: a sent flag, a masked destination, a channel
 * hint, and a validity period in seconds. It is a plain bean filled through setters.
 */
package com.miterel.udms.dto;

public class ForgotPasswordResponse {

    /**
     * The primitive fields read false and 0 until their setters run, and the two strings stay
     * null.
     */
    private boolean sent;
    private String maskedDestination;
    private String channelHint;
    private int expiresInSeconds;

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getMaskedDestination() {
        return maskedDestination;
    }

    public void setMaskedDestination(String maskedDestination) {
        this.maskedDestination = maskedDestination;
    }

    public String getChannelHint() {
        return channelHint;
    }

    public void setChannelHint(String channelHint) {
        this.channelHint = channelHint;
    }

    public int getExpiresInSeconds() {
        return expiresInSeconds;
    }

    public void setExpiresInSeconds(int expiresInSeconds) {
        this.expiresInSeconds = expiresInSeconds;
    }
}
