/*
 * Carries one approval action at a numbered level: its department and assigned user by id and
 * name, the decision status and comment, who decided, and the timestamps.
 */
package com.miterel.udms.dto;

import java.time.Instant;

public record ApprovalActionResponse(
        Long id,
        int levelNumber,
        Long departmentId,
        String departmentName,
        Long assignedUserId,
        String assignedUserName,
        String status,
        String comment,
        String decidedByName,
        Instant decidedAt,
        Instant createdAt) {
}
