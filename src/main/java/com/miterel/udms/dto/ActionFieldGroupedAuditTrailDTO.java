/*
 * Groups audit detail rows that share one action field, and sits inside a table-level audit group.
 */
package com.miterel.udms.dto;

import java.util.List;

public record ActionFieldGroupedAuditTrailDTO(
    String actionField,
    List<AuditTrailDetailsDTO> details
) {}
