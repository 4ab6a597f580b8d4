/*
 * Request body for creating or updating a document category, including whether it is offered for
 * requests or uploads and whether it carries a price.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.NotBlank;

import java.math.BigDecimal;

/** Null flags and fields leave the category's value unchanged on update (defaults apply on create). */
public class DocumentCategoryRequest {

    /**
     * code and name are required on every call, updates included.
     */
    @NotBlank
    private String code;
    @NotBlank
    private String name;
    /**
     * audience is a free string, and the flags are boxed so that an omitted flag arrives as null.
     */
    private Boolean active;
    private String audience;
    private Boolean forRequest;
    private Boolean forUpload;
    /**
     * paymentRequired, currentPrice and currency are independent here; this bean does not require
     * a price or currency when payment is required.
     */
    private Boolean paymentRequired;
    /**
     * BigDecimal keeps the price exact; for example, 12.50 stays 12.50 instead of becoming a
     * binary approximation.
     */
    private BigDecimal currentPrice;
    private String currency;
    /**
     * The parent category is given by id and is not validated here.
     */
    private Long parentCategoryId;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    public String getAudience() { return audience; }
    public void setAudience(String audience) { this.audience = audience; }
    public Boolean getForRequest() { return forRequest; }
    public void setForRequest(Boolean forRequest) { this.forRequest = forRequest; }
    public Boolean getForUpload() { return forUpload; }
    public void setForUpload(Boolean forUpload) { this.forUpload = forUpload; }
    public Boolean getPaymentRequired() { return paymentRequired; }
    public void setPaymentRequired(Boolean paymentRequired) { this.paymentRequired = paymentRequired; }
    public BigDecimal getCurrentPrice() { return currentPrice; }
    public void setCurrentPrice(BigDecimal currentPrice) { this.currentPrice = currentPrice; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public Long getParentCategoryId() { return parentCategoryId; }
    public void setParentCategoryId(Long parentCategoryId) { this.parentCategoryId = parentCategoryId; }
}
