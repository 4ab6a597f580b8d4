/*
 * Immutable record of one parsed import row, holding its position in the file, its status and,
 * where set, the id of the user created from it.
 */
package com.miterel.udms.dto;

import com.miterel.udms.enums.StudentImportRowStatus;

public record StudentImportRowResponse(
        Long id,
        Long batchId,
        int rowNumber,
        String username,
        String fullName,
        String email,
        String phone,
        String departmentCode,
        StudentImportRowStatus status,
        String message,
        Long createdUserId) {
}
