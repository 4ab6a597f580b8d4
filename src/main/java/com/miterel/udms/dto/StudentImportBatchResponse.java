package com.miterel.udms.dto;

import java.time.Instant;

/** A student import batch with its row counts per status. */
public record StudentImportBatchResponse(
        Long id,
        String originalFilename,
        String status,
        String message,
        int totalRows,
        long pendingRows,
        long validRows,
        long invalidRows,
        long createdRows,
        long failedRows,
        String uploadedBy,
        Instant createdAt,
        Instant updatedAt) {
}
