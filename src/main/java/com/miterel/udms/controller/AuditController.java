/*
 * Serves the most recent audit events to users with AUDIT_VIEW, reading them straight from
 * AuditEventRepo and mapping them to response objects.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.AuditEventResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.repo.AuditEventRepo;
import com.miterel.udms.security.HasPermission;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/audit")
public class AuditController {
  private final AuditEventRepo auditEventRepo;

  public AuditController(AuditEventRepo auditEventRepo) {
    this.auditEventRepo = auditEventRepo;
  }

  @GetMapping
  @HasPermission(PermissionName.AUDIT_VIEW)
  public ResponseEntity<ApiResponse<List<AuditEventResponse>>> list() {
    // The derived query returns at most 50 events, newest first by createdAt. Each entity is
    // copied field by field into an AuditEventResponse, so only these five fields reach the
    // client.
    List<AuditEventResponse> items = auditEventRepo.findTop50ByOrderByCreatedAtDesc().stream().map(e -> {
      AuditEventResponse r = new AuditEventResponse();
      r.setId(e.getId());
      r.setAction(e.getAction());
      r.setActorUsername(e.getActorUsername());
      r.setDetail(e.getDetail());
      r.setCreatedAt(e.getCreatedAt());
      return r;
    }).toList();
    return ResponseEntity.ok(ApiResponse.success(items));
  }
}
