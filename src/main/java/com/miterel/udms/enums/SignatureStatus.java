package com.miterel.udms.enums;

/** State of a signature on a document. */
public enum SignatureStatus {
    /**
     * Serialized by name, so renaming a constant changes the stored and sent text.
     */
    ACTIVE, REMOVED
}
