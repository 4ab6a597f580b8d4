/*
 * One row of revenue totals for a category, held in a plain bean. The amount begins at zero rather
 * than null, so a category with no payments can be summed or shown without a null check.
 */
package com.miterel.udms.dto;

import java.math.BigDecimal;

public class RevenueByCategoryDto {

    private Long categoryId;
    private String categoryName;
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Primitive long, so it reads 0 until set.
     */
    private long paymentCount;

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

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public long getPaymentCount() {
        return paymentCount;
    }

    public void setPaymentCount(long paymentCount) {
        this.paymentCount = paymentCount;
    }
}
