/*
 * Mutable holder for the result of starting a checkout: each field has a plain getter and setter
 * with no checks, so any field stays null until set.
 */
package com.miterel.udms.integration.redde;

/** Outcome of a Redde checkout initiation (status {@code OK} when a checkout URL was issued). */
public class ReddeInitiateResult {

    /**
     * Compare with "OK" to learn whether checkoutUrl was issued; the setters do not tie the two
     * fields together.
     */
    private String status;
    private String reason;
    /**
     * checkoutId, transactionId and clientTransId are separate identifiers, each kept exactly as
     * given.
     */
    private String checkoutId;
    private String transactionId;
    private String clientTransId;
    /**
     * Meaningful when status is OK; otherwise it may be null.
     */
    private String checkoutUrl;
    private String paymentToken;
    private String brandTransactionId;

    /**
     * Getters return whatever was last set, null by default.
     */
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

    public String getCheckoutId() {
        return checkoutId;
    }

    public void setCheckoutId(String checkoutId) {
        this.checkoutId = checkoutId;
    }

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

    public String getCheckoutUrl() {
        return checkoutUrl;
    }

    public void setCheckoutUrl(String checkoutUrl) {
        this.checkoutUrl = checkoutUrl;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public void setPaymentToken(String paymentToken) {
        this.paymentToken = paymentToken;
    }

    public String getBrandTransactionId() {
        return brandTransactionId;
    }

    public void setBrandTransactionId(String brandTransactionId) {
        this.brandTransactionId = brandTransactionId;
    }
}
