package com.miterel.udms.enums;

/** State of a payment transaction. */
public enum PaymentStatus {
    /**
     * Jackson reads and writes these by name, so renaming a constant changes the API value.
     */
    PENDING, IN_PROGRESS, SUCCESS, FAILED
}
