/*
 * Aggregates payment counts and amounts split into successful, failed and pending, plus a
 * per-category breakdown. Unlike the other responses here, its amounts start at BigDecimal.ZERO,
 * its currency at a fixed code and its category list at an empty ArrayList, so an untouched
 * instance reads as zero totals with no nulls.
 */
package com.miterel.udms.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PaymentTotalsResponse {

    /**
     * Set on its own; nothing here checks that it equals the sum of the success, failed and
     * pending counts.
     */
    private long totalCount;
    private long successCount;
    private BigDecimal successAmount = BigDecimal.ZERO;
    private long failedCount;
    private BigDecimal failedAmount = BigDecimal.ZERO;
    private long pendingCount;
    private BigDecimal pendingAmount = BigDecimal.ZERO;
    /**
     * Defaults to the literal shown; one currency field covers every amount in this object.
     */
    private String currency = "GHS";
    /**
     * Starts as a mutable empty list, so callers may add to it directly; setByCategory replaces it
     * by reference and can also set it to null.
     */
    private List<RevenueByCategoryDto> byCategory = new ArrayList<>();

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public BigDecimal getSuccessAmount() {
        return successAmount;
    }

    public void setSuccessAmount(BigDecimal successAmount) {
        this.successAmount = successAmount;
    }

    public long getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(long failedCount) {
        this.failedCount = failedCount;
    }

    public BigDecimal getFailedAmount() {
        return failedAmount;
    }

    public void setFailedAmount(BigDecimal failedAmount) {
        this.failedAmount = failedAmount;
    }

    public long getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(long pendingCount) {
        this.pendingCount = pendingCount;
    }

    public BigDecimal getPendingAmount() {
        return pendingAmount;
    }

    public void setPendingAmount(BigDecimal pendingAmount) {
        this.pendingAmount = pendingAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public List<RevenueByCategoryDto> getByCategory() {
        return byCategory;
    }

    public void setByCategory(List<RevenueByCategoryDto> byCategory) {
        this.byCategory = byCategory;
    }
}
