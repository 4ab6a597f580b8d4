package com.miterel.udms.enums;

/** How a signature was made. */
public enum SignatureType {
    /**
     * Serialized by name, so renaming a constant changes the sent value.
     */
    TYPED, DRAWN
}
