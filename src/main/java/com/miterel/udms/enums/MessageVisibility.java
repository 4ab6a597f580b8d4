package com.miterel.udms.enums;

/** Audience of a document message. */
public enum MessageVisibility {
    /**
     * DIRECT is the only value here other than PUBLIC.
     */
    PUBLIC, DIRECT
}
