package com.miterel.udms.enums;

/** System roles; each role row's code is the constant's name. */
public enum UniversityRole {
    SUPER_ADMIN, VC, PRO_VC, REGISTRAR, FINANCE, DEAN, RECORDS_OFFICER, IT_ADMIN, STUDENT;

    /** True for role codes that hold every permission (SUPER_ADMIN, VC, IT_ADMIN). */
    public static boolean isFullAccessCode(String code) {
        // Exact, case-sensitive match. A null or lower-case code returns false.
        return SUPER_ADMIN.name().equals(code) || VC.name().equals(code) || IT_ADMIN.name().equals(code);
    }
}
