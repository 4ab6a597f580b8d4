package com.miterel.udms.enums;

/** Confidentiality of a document. */
public enum ConfidentialityLevel {
    /**
     * compareTo and ordinal follow the declared order, PUBLIC to HIGHLY_RESTRICTED. Insert new
     * levels in their place in that order.
     */
    PUBLIC, INTERNAL, CONFIDENTIAL, HIGHLY_RESTRICTED
}
