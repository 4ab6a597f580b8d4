/*
 * Immutable result of one SMS send, built once by the constructor: a success flag, an optional
 * provider reference and a provider or error message for logging or display.
 */
package com.miterel.udms.integration.sms;

public class SmsSendResult {

    private final boolean success;
    /**
     * Null when the send threw or the body had no reference. In mock mode it is "MOCK-" plus a
     * UUID.
     */
    private final String providerReference;
    private final String providerMessage;

    public SmsSendResult(boolean success, String providerReference, String providerMessage) {
        this.success = success;
        this.providerReference = providerReference;
        this.providerMessage = providerMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getProviderReference() {
        return providerReference;
    }

    public String getProviderMessage() {
        return providerMessage;
    }
}
