/*
 * Immutable pairing of a user's identity, role and department with the reason that user is tied to
 * a document. All six values are fixed by the constructor and exposed through getters only.
 */
package com.miterel.udms.dto;

/** A user involved in a document; reason says how (OWNER, COLLABORATOR, DEPARTMENT, APPROVER, RECIPIENT, ...). */
public class StakeholderResponse {

    private final Long id;
    private final String username;
    private final String fullName;
    private final String role;
    private final String departmentName;
    private final String reason;

    /**
     * Arguments are stored as given without checks, so any of them, the id included, may be null.
     */
    public StakeholderResponse(Long id, String username, String fullName, String role, String departmentName, String reason) {
        this.id = id;
        this.username = username;
        this.fullName = fullName;
        this.role = role;
        this.departmentName = departmentName;
        this.reason = reason;
    }

    public Long getId() { return id; }
    public String getUsername() { return username; }
    public String getFullName() { return fullName; }
    public String getRole() { return role; }
    public String getDepartmentName() { return departmentName; }
    public String getReason() { return reason; }
}
