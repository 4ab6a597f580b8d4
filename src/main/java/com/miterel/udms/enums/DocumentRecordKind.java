package com.miterel.udms.enums;

/** Whether a document is a routed request or a filed upload. */
public enum DocumentRecordKind {
    /**
     * A document is exactly one of the two kinds.
     */
    REQUEST, UPLOAD
}
