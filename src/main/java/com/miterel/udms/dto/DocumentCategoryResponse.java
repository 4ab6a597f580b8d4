/*
 * Document category as sent to clients, with its flags, price and parent id.
 */
package com.miterel.udms.dto;

import java.math.BigDecimal;

public class DocumentCategoryResponse {

    private Long id;
    private String code;
    private String name;
    /**
     * Unlike the request, the flags here are primitive booleans, so each is true or false in the
     * output and never null.
     */
    private boolean active;
    private String audience;
    private boolean paymentRequired;
    /**
     * currentPrice and currency remain nullable, so a category without a price carries null in
     * both.
     */
    private BigDecimal currentPrice;
    private String currency;
    private boolean forRequest;
    private boolean forUpload;
    /**
     * The parent category is referenced by id only.
     */
    private Long parentCategoryId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public String getAudience() { return audience; }
    public void setAudience(String audience) { this.audience = audience; }
    public boolean isPaymentRequired() { return paymentRequired; }
    public void setPaymentRequired(boolean paymentRequired) { this.paymentRequired = paymentRequired; }
    public BigDecimal getCurrentPrice() { return currentPrice; }
    public void setCurrentPrice(BigDecimal currentPrice) { this.currentPrice = currentPrice; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public boolean isForRequest() { return forRequest; }
    public void setForRequest(boolean forRequest) { this.forRequest = forRequest; }
    public boolean isForUpload() { return forUpload; }
    public void setForUpload(boolean forUpload) { this.forUpload = forUpload; }
    public Long getParentCategoryId() { return parentCategoryId; }
    public void setParentCategoryId(Long parentCategoryId) { this.parentCategoryId = parentCategoryId; }
}
