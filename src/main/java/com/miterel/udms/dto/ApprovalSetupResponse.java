/*
 * Describes an approval setup for a category: its code, name, active flag and level count, plus
 * nested Level entries that each tie a level number to a department and label.
 */
package com.miterel.udms.dto;

import java.time.Instant;
import java.util.List;

public record ApprovalSetupResponse(
        Long id,
        String code,
        String name,
        Long categoryId,
        String categoryName,
        int numberOfLevels,
        boolean active,
        Instant createdAt,
        List<Level> levels) {

    public record Level(Long id, int levelNumber, Long departmentId, String departmentCode, String departmentName, String label) {}
}
