/*
 * Binds the payment gateway's callback body through Jackson, matching each aliased field either by
 * its own camelCase name or by the lower-case key on its alias. Keys the class does not declare
 * are dropped rather than failing deserialisation, so extra gateway fields do not break the
 * callback. All values are kept as raw strings, including the status and its date, leaving their
 * parsing and meaning to the code that reads the request.
 */
package com.miterel.udms.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Redde payment callback; the gateway sends lower-case keys (e.g. {@code clienttransid}), camelCase is accepted too. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReddeCallbackRequest {

    /**
     * Either key fills the same field and neither spelling is required, so an absent key simply
     * leaves the field null.
     */
    @JsonAlias("transactionid") private String transactionId;
    @JsonAlias("clienttransid") private String clientTransId;
    @JsonAlias("clientreference") private String clientReference;
    @JsonAlias("telcotransid") private String telcoTransId;
    /**
     * Status and reason need no alias because their camelCase and lower-case forms are the same
     * word.
     */
    private String status;
    private String reason;
    @JsonAlias("statusdate") private String statusDate;
    @JsonAlias("responsetoken") private String responseToken;
    @JsonAlias("checkouturl") private String checkoutUrl;
    /**
     * Only this multi-word field has no alias, so it binds solely from the exact key
     * callbackEventId.
     */
    private String callbackEventId;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getClientTransId() {
        return clientTransId;
    }

    public void setClientTransId(String clientTransId) {
        this.clientTransId = clientTransId;
    }

    public String getClientReference() {
        return clientReference;
    }

    public void setClientReference(String clientReference) {
        this.clientReference = clientReference;
    }

    public String getTelcoTransId() {
        return telcoTransId;
    }

    public void setTelcoTransId(String telcoTransId) {
        this.telcoTransId = telcoTransId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    public String getResponseToken() {
        return responseToken;
    }

    public void setResponseToken(String responseToken) {
        this.responseToken = responseToken;
    }

    public String getCheckoutUrl() {
        return checkoutUrl;
    }

    public void setCheckoutUrl(String checkoutUrl) {
        this.checkoutUrl = checkoutUrl;
    }

    public String getCallbackEventId() {
        return callbackEventId;
    }

    public void setCallbackEventId(String callbackEventId) {
        this.callbackEventId = callbackEventId;
    }
}
