/*
 * Mutable holder for a checkout status answer: each field has a plain getter and setter with no
 * validation, and all fields start null.
 */
package com.miterel.udms.integration.redde;

/** Redde checkout status (status e.g. {@code PAID}, {@code FAILED}, {@code PENDING}). */
public class ReddeStatusResult {

    /**
     * A free string, not an enum, so values other than PAID, FAILED or PENDING pass through
     * unchanged; compare with equals and expect null.
     */
    private String status;
    private String reason;
    private String transactionId;
    private String clientTransId;
    private String clientReference;
    /**
     * Kept as a String, so no date parsing or format check happens here; callers parse it if they
     * need a time.
     */
    private String statusDate;
    /**
     * providerTransactionId and brandTransactionId are held separately from transactionId; none of
     * them is filled in automatically.
     */
    private String providerTransactionId;
    private String brandTransactionId;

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

    public String getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    public String getProviderTransactionId() {
        return providerTransactionId;
    }

    public void setProviderTransactionId(String providerTransactionId) {
        this.providerTransactionId = providerTransactionId;
    }

    public String getBrandTransactionId() {
        return brandTransactionId;
    }

    public void setBrandTransactionId(String brandTransactionId) {
        this.brandTransactionId = brandTransactionId;
    }
}
