/*
 * Holds the student dashboard: four request counts and two DocumentResponse lists, filled through
 * setters. The counts read 0 until set. Both lists start empty, and their setters turn null into a
 * new empty list, so the list getters never return null.
 */
package com.miterel.udms.dto;

import java.util.ArrayList;
import java.util.List;

public class StudentDashboardStatsResponse {

    /**
     * Stored as given, not derived from the pending, approved and returned counts; for example,
     * setting those to 2, 3 and 1 leaves this at 0 until set.
     */
    private long totalRequests;
    private long pendingRequests;
    private long approvedDocuments;
    /**
     * A single combined figure; this class keeps no separate returned and rejected counts.
     */
    private long returnedOrRejected;
    private List<DocumentResponse> approvedDocumentsList = new ArrayList<>();
    private List<DocumentResponse> recentRequests = new ArrayList<>();

    public long getTotalRequests() {
        return totalRequests;
    }

    public void setTotalRequests(long totalRequests) {
        this.totalRequests = totalRequests;
    }

    public long getPendingRequests() {
        return pendingRequests;
    }

    public void setPendingRequests(long pendingRequests) {
        this.pendingRequests = pendingRequests;
    }

    public long getApprovedDocuments() {
        return approvedDocuments;
    }

    public void setApprovedDocuments(long approvedDocuments) {
        this.approvedDocuments = approvedDocuments;
    }

    public long getReturnedOrRejected() {
        return returnedOrRejected;
    }

    public void setReturnedOrRejected(long returnedOrRejected) {
        this.returnedOrRejected = returnedOrRejected;
    }

    public List<DocumentResponse> getApprovedDocumentsList() {
        return approvedDocumentsList;
    }

    public void setApprovedDocumentsList(List<DocumentResponse> approvedDocumentsList) {
        // A null argument becomes a new empty list, and a non-null list is kept by reference, not
        // copied.
        this.approvedDocumentsList = approvedDocumentsList != null ? approvedDocumentsList : new ArrayList<>();
    }

    public List<DocumentResponse> getRecentRequests() {
        return recentRequests;
    }

    public void setRecentRequests(List<DocumentResponse> recentRequests) {
        // Same null-to-empty rule as setApprovedDocumentsList.
        this.recentRequests = recentRequests != null ? recentRequests : new ArrayList<>();
    }
}
