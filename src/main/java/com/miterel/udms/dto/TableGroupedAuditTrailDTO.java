/*
 * Top audit grouping level: a table name with its groups of activities by action field.
 */
package com.miterel.udms.dto;

import java.util.List;

public record TableGroupedAuditTrailDTO(
    String tableName,
    List<ActionFieldGroupedAuditTrailDTO> activities
) {}
