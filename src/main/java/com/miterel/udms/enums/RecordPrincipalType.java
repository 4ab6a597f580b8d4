package com.miterel.udms.enums;

/** Whether a collaborator entry names a user or a role. */
public enum RecordPrincipalType {
    /**
     * These names are the JSON values clients send; renaming one breaks them.
     */
    USER, ROLE
}
