/*
 * Mutable holder of dashboard figures for a reporting window between from and to: approval and
 * document counts, department totals, reachability and mode flags for outside services, and
 * revenue figures. It is filled through setters and read through getters. Each field keeps its
 * default until set: zero for counts, false for flags, and null for from, to and smsMode. The two
 * list setters replace null with a new empty list, so those getters never return null.
 * revenueTotal and revenueCurrency get no such guard and accept null as given.
 */
package com.miterel.udms.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class DashboardStatsResponse {

    private long pendingApprovals;
    private long documentsSecured;
    private long academicDepartments;
    private long nonAcademicDepartments;
    /**
     * Stored on its own and not derived from the academic and non-academic counts. For example,
     * setting those to 3 and 5 leaves this at 0 until setTotalDepartments is called.
     */
    private long totalDepartments;
    /**
     * Defaults to a dash instead of null, so the label always has a display value until a computed
     * one is set.
     */
    private String avgApprovalTimeLabel = "—";
    private boolean mayanReachable;
    private boolean smsLive;
    private String smsMode;
    /**
     * Start and end of the reporting window; both stay null until set, and this class does not
     * check their order.
     */
    private Instant from;
    private Instant to;
    private long approvalsCompleted;
    private long returnedApprovals;
    private long rejectedApprovals;
    private long awaitingPaymentDocuments;
    private long draftDocuments;
    private long paymentSuccessCount;
    /**
     * Starts empty, and its setter keeps it non-null.
     */
    private List<DepartmentActivityDto> departmentActivity = new ArrayList<>();
    /**
     * Defaults to false; setting it to false does not clear or reset the revenue fields, which are
     * set independently.
     */
    private boolean financeVisible;
    /**
     * Starts at BigDecimal.ZERO, but setRevenueTotal stores null as given, unlike the list
     * setters.
     */
    private BigDecimal revenueTotal = BigDecimal.ZERO;
    /**
     * Defaults to GHS, the ISO 4217 code for the Ghanaian cedi, until a caller sets another code.
     */
    private String revenueCurrency = "GHS";
    private List<RevenueByCategoryDto> revenueByCategory = new ArrayList<>();

    public long getPendingApprovals() {
        return pendingApprovals;
    }

    public void setPendingApprovals(long pendingApprovals) {
        this.pendingApprovals = pendingApprovals;
    }

    public long getDocumentsSecured() {
        return documentsSecured;
    }

    public void setDocumentsSecured(long documentsSecured) {
        this.documentsSecured = documentsSecured;
    }

    public long getAcademicDepartments() {
        return academicDepartments;
    }

    public void setAcademicDepartments(long academicDepartments) {
        this.academicDepartments = academicDepartments;
    }

    public long getNonAcademicDepartments() {
        return nonAcademicDepartments;
    }

    public void setNonAcademicDepartments(long nonAcademicDepartments) {
        this.nonAcademicDepartments = nonAcademicDepartments;
    }

    public long getTotalDepartments() {
        return totalDepartments;
    }

    public void setTotalDepartments(long totalDepartments) {
        this.totalDepartments = totalDepartments;
    }

    public String getAvgApprovalTimeLabel() {
        return avgApprovalTimeLabel;
    }

    public void setAvgApprovalTimeLabel(String avgApprovalTimeLabel) {
        this.avgApprovalTimeLabel = avgApprovalTimeLabel;
    }

    public boolean isMayanReachable() {
        return mayanReachable;
    }

    public void setMayanReachable(boolean mayanReachable) {
        this.mayanReachable = mayanReachable;
    }

    public boolean isSmsLive() {
        return smsLive;
    }

    public void setSmsLive(boolean smsLive) {
        this.smsLive = smsLive;
    }

    public String getSmsMode() {
        return smsMode;
    }

    public void setSmsMode(String smsMode) {
        this.smsMode = smsMode;
    }

    public Instant getFrom() {
        return from;
    }

    public void setFrom(Instant from) {
        this.from = from;
    }

    public Instant getTo() {
        return to;
    }

    public void setTo(Instant to) {
        this.to = to;
    }

    public long getApprovalsCompleted() {
        return approvalsCompleted;
    }

    public void setApprovalsCompleted(long approvalsCompleted) {
        this.approvalsCompleted = approvalsCompleted;
    }

    public long getReturnedApprovals() {
        return returnedApprovals;
    }

    public void setReturnedApprovals(long returnedApprovals) {
        this.returnedApprovals = returnedApprovals;
    }

    public long getRejectedApprovals() {
        return rejectedApprovals;
    }

    public void setRejectedApprovals(long rejectedApprovals) {
        this.rejectedApprovals = rejectedApprovals;
    }

    public long getAwaitingPaymentDocuments() {
        return awaitingPaymentDocuments;
    }

    public void setAwaitingPaymentDocuments(long awaitingPaymentDocuments) {
        this.awaitingPaymentDocuments = awaitingPaymentDocuments;
    }

    public long getDraftDocuments() {
        return draftDocuments;
    }

    public void setDraftDocuments(long draftDocuments) {
        this.draftDocuments = draftDocuments;
    }

    public long getPaymentSuccessCount() {
        return paymentSuccessCount;
    }

    public void setPaymentSuccessCount(long paymentSuccessCount) {
        this.paymentSuccessCount = paymentSuccessCount;
    }

    public List<DepartmentActivityDto> getDepartmentActivity() {
        return departmentActivity;
    }

    public void setDepartmentActivity(List<DepartmentActivityDto> departmentActivity) {
        // A null argument becomes a fresh empty list. A non-null list is stored by reference, so
        // later changes to that list show through the getter.
        this.departmentActivity = departmentActivity != null ? departmentActivity : new ArrayList<>();
    }

    public boolean isFinanceVisible() {
        return financeVisible;
    }

    public void setFinanceVisible(boolean financeVisible) {
        this.financeVisible = financeVisible;
    }

    public BigDecimal getRevenueTotal() {
        return revenueTotal;
    }

    public void setRevenueTotal(BigDecimal revenueTotal) {
        this.revenueTotal = revenueTotal;
    }

    public String getRevenueCurrency() {
        return revenueCurrency;
    }

    public void setRevenueCurrency(String revenueCurrency) {
        this.revenueCurrency = revenueCurrency;
    }

    public List<RevenueByCategoryDto> getRevenueByCategory() {
        return revenueByCategory;
    }

    public void setRevenueByCategory(List<RevenueByCategoryDto> revenueByCategory) {
        // Same rule as setDepartmentActivity: null becomes an empty list, and any other list is
        // kept by reference.
        this.revenueByCategory = revenueByCategory != null ? revenueByCategory : new ArrayList<>();
    }
}
