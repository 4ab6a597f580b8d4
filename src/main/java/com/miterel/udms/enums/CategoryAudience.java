package com.miterel.udms.enums;

/** Who may request documents of a category. */
public enum CategoryAudience {
    /**
     * BOTH must count as a match for students and for admins alike.
     */
    STUDENT, ADMIN, BOTH
}
