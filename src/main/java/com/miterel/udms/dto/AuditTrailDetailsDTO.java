/*
 * One audit trail entry: the action, the affected table row by key field and value, old and new
 * values, the acting user, the time, request context, and a batch identifier.
 */
package com.miterel.udms.dto;

import java.time.Instant;

public record AuditTrailDetailsDTO(
    Long id,
    String action,
    String actionTable,
    String keyField,
    String keyValue,
    String oldValue,
    String newValue,
    String userId,
    String username,
    Instant actionTime,
    String route,
    String remoteIp,
    String userAgent,
    String other,
    String batchUuid
) {}
