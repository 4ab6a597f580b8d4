/*
 * Input for editing a user: the full name must be non-blank, and the email must be well-formed
 * when one is given. The username cannot be changed through this type because it has no such
 * field. Role and department each come as an id field and a code field, and any choice between the
 * two is left to the code that reads the request.
 */
package com.miterel.udms.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;

/** Role and department may be given by id or by code; left unchanged when neither is given. */
public class UserUpdateRequest {

    @NotBlank
    private String fullName;
    @Email
    private String email;
    private String phone;
    private Long roleId;
    private String roleCode;
    private Long departmentId;
    private String departmentCode;

    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public Long getRoleId() { return roleId; }
    public void setRoleId(Long roleId) { this.roleId = roleId; }
    public String getRoleCode() { return roleCode; }
    public void setRoleCode(String roleCode) { this.roleCode = roleCode; }
    public Long getDepartmentId() { return departmentId; }
    public void setDepartmentId(Long departmentId) { this.departmentId = departmentId; }
    public String getDepartmentCode() { return departmentCode; }
    public void setDepartmentCode(String departmentCode) { this.departmentCode = departmentCode; }
}
