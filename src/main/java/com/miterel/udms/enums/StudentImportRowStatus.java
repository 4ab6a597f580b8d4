package com.miterel.udms.enums;

/** State of one row of a student import: parsed, validated, then created or failed. */
public enum StudentImportRowStatus {
    /**
     * Returned by name in row responses, so a new state appears there as it is written.
     */
    PENDING, VALID, INVALID, CREATED, FAILED
}
