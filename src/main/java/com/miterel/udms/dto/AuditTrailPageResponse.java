/*
 * One page of table-grouped audit entries, with its paging totals.
 */
package com.miterel.udms.dto;

import java.util.List;

public record AuditTrailPageResponse(
    List<TableGroupedAuditTrailDTO> content,
    int page,
    int size,
    long totalElements,
    int totalPages
) {}
