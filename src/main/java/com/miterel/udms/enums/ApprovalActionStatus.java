package com.miterel.udms.enums;

/** State of one level's decision on an approval request. */
public enum ApprovalActionStatus {
    /**
     * Jackson reads and writes these by name, so renaming a constant changes the API value.
     */
    PENDING, APPROVED, RETURNED, REJECTED, SUPERSEDED
}
