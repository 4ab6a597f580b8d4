package com.miterel.udms.enums;

/** Kind of university department. */
public enum DepartmentType {
    /**
     * Jackson matches constant names exactly by default, so input such as "academic" does not
     * bind.
     */
    ACADEMIC, NON_ACADEMIC
}
