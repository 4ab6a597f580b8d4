package com.miterel.udms.enums;

/** Whether a record library belongs to one person or is shared. */
public enum RecordLibraryScope {
    /**
     * Appears in library requests and responses, so these names are API values.
     */
    PERSONAL, GENERAL
}
