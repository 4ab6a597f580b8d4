/*
 * Fixed list of permission codes, with each constant pairing its name with a readable description
 * that goes through the enum constructor and is read back through the getter. The constant's name
 * serves as the code, so renaming a constant changes the code and not only its label, while adding
 * a permission needs just a new constant with a description. The enum holds no grouping or
 * hierarchy, so a MANAGE permission here does not imply the matching VIEW one.
 */
package com.miterel.udms.enums;

/** Permission catalogue; {@code PermissionLoaderService} creates a permission row for each constant. */
public enum PermissionName {
    USER_VIEW("View user accounts"),
    USER_MANAGE("Create, update and activate/deactivate user accounts"),
    STUDENT_MANAGE("Create and import student accounts"),
    STUDENT_EXPORT("Export student lists"),
    ROLE_VIEW("View roles and permissions"),
    ROLE_MANAGE("Create, update and delete roles and set their permissions"),
    DEPARTMENT_VIEW("View departments"),
    DEPARTMENT_MANAGE("Create and update departments"),
    CATEGORY_VIEW("View document categories"),
    CATEGORY_MANAGE("Create and update document categories and prices"),
    FILE_TYPE_VIEW("View allowed file types"),
    FILE_TYPE_MANAGE("Create and update allowed file types"),
    DOCUMENT_VIEW("View documents"),
    DOCUMENT_CREATE("Create document requests"),
    DOCUMENT_MANAGE("Manage all documents"),
    DOCUMENT_SHARE("Add collaborators to documents one collaborates on"),
    DOCUMENT_RECORD_VIEW("View filed records"),
    DOCUMENT_RECORD_MANAGE("File records for people"),
    RECORD_LIBRARY_VIEW("View record libraries"),
    RECORD_LIBRARY_MANAGE("Manage record libraries"),
    RECORD_LIBRARY_SHARE("Share record libraries"),
    APPROVAL_SETUP_MANAGE("Manage approval setups and levels"),
    APPROVAL_REQUEST_VIEW("View approval requests"),
    APPROVAL_REQUEST_SUBMIT("Submit and resubmit approval requests"),
    APPROVAL_ACTION_DECIDE("Approve, return or reject approval requests"),
    WORKFLOW_VIEW("View approval setups"),
    PAYMENT_VIEW("View payments"),
    PAYMENT_CONFIG("Configure payment gateway settings"),
    FINANCE_VIEW("View finance figures"),
    SETTINGS_VIEW("View and update system settings"),
    AUDIT_VIEW("View audit events and the audit trail"),
    /**
     * The semicolon after the last constant is required because a field and a constructor follow.
     */
    MAYAN_VIEW("View Mayan EDMS documents");

    private final String description;

    PermissionName(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
