package com.miterel.udms.enums;

/** Lifecycle of a document request and its approval request. */
public enum ApprovalStatus {
    /**
     * Shared by document requests and approval requests, so a new constant affects both.
     */
    DRAFT, PENDING, AWAITING_PAYMENT, RETURNED, APPROVED, REJECTED
}
