/*
 * Serves the grouped audit trail under /api/audit-trail with optional filters and paging, plus the
 * list of distinct table names for filter choices. Filter strings are normalised before they reach
 * AuditTrailService: blank values become null, text filters are trimmed and lower-cased, and time
 * bounds are parsed into Instants.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.AuditTrailPageResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.AuditTrailService;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/audit-trail")
public class AuditTrailController {
  private final AuditTrailService auditTrailService;

  public AuditTrailController(AuditTrailService auditTrailService) {
    this.auditTrailService = auditTrailService;
  }

  @GetMapping
  @HasPermission(PermissionName.AUDIT_VIEW)
  public ResponseEntity<ApiResponse<AuditTrailPageResponse>> list(
      @RequestParam(required = false) String tableName,
      @RequestParam(required = false) String fieldName,
      @RequestParam(required = false) String action,
      @RequestParam(required = false) String userId,
      @RequestParam(required = false) String startTime,
      @RequestParam(required = false) String endTime,
      @RequestParam(defaultValue = "0") int page,
      @RequestParam(defaultValue = "50") int size) {
    // page defaults to 0 and size to 50. userId is only trimmed and blank-checked, not lower-cased
    // like the other text filters.
    return ResponseEntity.ok(ApiResponse.success(auditTrailService.getGroupedAuditTrail(
        lower(tableName), lower(fieldName), lower(action), blankToNull(userId),
        parse(startTime), parse(endTime), page, size)));
  }

  @GetMapping("/table-names")
  @HasPermission(PermissionName.AUDIT_VIEW)
  public ResponseEntity<ApiResponse<List<String>>> tableNames() {
    return ResponseEntity.ok(ApiResponse.success(auditTrailService.getDistinctTableNames()));
  }

  private String lower(String v) {
    // Locale.ROOT keeps case folding independent of the server locale, so " Users " becomes
    // "users".
    return v == null || v.isBlank() ? null : v.trim().toLowerCase(Locale.ROOT);
  }

  private String blankToNull(String v) {
    return v == null || v.isBlank() ? null : v.trim();
  }

  /**
   * Accepts either an ISO instant ending in Z or an ISO local date-time without a zone, which is
   * read as UTC. Anything else raises a 400 INVALID_DATE error that quotes the original, untrimmed
   * text.
   */
  private Instant parse(String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    // Replacing spaces with T lets a date, a space and a time parse as ISO; blank input has
    // already returned null above.
    String v = value.trim().replace(' ', 'T');
    try {
      return Instant.parse(v);
    } catch (DateTimeParseException ignored) {
      // Fall back to a local date-time, read as UTC.
    }
    try {
      return LocalDateTime.parse(v).toInstant(ZoneOffset.UTC);
    } catch (DateTimeParseException ex) {
      throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_DATE",
          "Invalid date/time: " + value);
    }
  }
}
