/*
 * Reports one payment transaction to clients: its own ids and status, the amount and currency, the
 * checkout link and provider-side identifiers, the document and category it relates to, the user,
 * a price-history link, and timestamps. Every field is a mutable bean property with no default, so
 * anything the building code leaves unset reads null.
 */
package com.miterel.udms.dto;

import java.math.BigDecimal;
import java.time.Instant;

public class PaymentTransactionResponse {

    private Long id;
    /**
     * A String reference held apart from the numeric id; the two are set independently.
     */
    private String clientReference;
    private String status;
    /**
     * status and statusReason are free strings; nothing here restricts them or requires a reason
     * for any status.
     */
    private String statusReason;
    /**
     * Exact BigDecimal, null until set; unlike PaymentTotalsResponse there is no zero default.
     */
    private BigDecimal amount;
    private String currency;
    /**
     * Held as a plain String; no URL parsing or checks happen here.
     */
    private String checkoutUrl;
    /**
     * Three separate provider-side identifiers, all Strings; this class does not link or check
     * them against clientReference.
     */
    private String providerCheckoutId;
    private String providerTransactionId;
    private String providerClientTransId;
    /**
     * Document id, reference and title are stored as values, so they stay as set even if the
     * document later changes.
     */
    private Long documentId;
    private String documentReference;
    private String documentTitle;
    /**
     * categoryName is carried beside categoryId and is not looked up from it here.
     */
    private Long categoryId;
    private String categoryName;
    private Long userId;
    private String userName;
    /**
     * Boxed Long, so a transaction can carry no price-history id.
     */
    private Long priceHistoryId;
    /**
     * Separate from createdAt and null until set; nothing here keeps paidAt in line with status.
     */
    private Instant paidAt;
    private Instant createdAt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClientReference() {
        return clientReference;
    }

    public void setClientReference(String clientReference) {
        this.clientReference = clientReference;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCheckoutUrl() {
        return checkoutUrl;
    }

    public void setCheckoutUrl(String checkoutUrl) {
        this.checkoutUrl = checkoutUrl;
    }

    public String getProviderCheckoutId() {
        return providerCheckoutId;
    }

    public void setProviderCheckoutId(String providerCheckoutId) {
        this.providerCheckoutId = providerCheckoutId;
    }

    public String getProviderTransactionId() {
        return providerTransactionId;
    }

    public void setProviderTransactionId(String providerTransactionId) {
        this.providerTransactionId = providerTransactionId;
    }

    public String getProviderClientTransId() {
        return providerClientTransId;
    }

    public void setProviderClientTransId(String providerClientTransId) {
        this.providerClientTransId = providerClientTransId;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
    }

    public String getDocumentReference() {
        return documentReference;
    }

    public void setDocumentReference(String documentReference) {
        this.documentReference = documentReference;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getPriceHistoryId() {
        return priceHistoryId;
    }

    public void setPriceHistoryId(Long priceHistoryId) {
        this.priceHistoryId = priceHistoryId;
    }

    public Instant getPaidAt() {
        return paidAt;
    }

    public void setPaidAt(Instant paidAt) {
        this.paidAt = paidAt;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }
}
