package com.miterel.udms.dto;

/** A person in the filing cabinet with the number of records filed for them. */
public record DocumentPersonResponse(
        Long id,
        String username,
        String fullName,
        String email,
        String phone,
        String roleCode,
        String roleName,
        Long departmentId,
        String departmentName,
        boolean student,
        boolean active,
        long documentCount) {
}
