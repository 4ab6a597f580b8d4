/*
 * Exposes approval requests under /api/approvals, passing each call straight to ApprovalService
 * and wrapping the result in ApiResponse.success. Read endpoints need APPROVAL_REQUEST_VIEW,
 * recording a decision needs APPROVAL_ACTION_DECIDE, and resubmitting needs
 * APPROVAL_REQUEST_SUBMIT, so viewing can be granted without the right to act. The controller
 * holds no state beyond the injected service, and filtering and paging happen in the service.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.ApprovalDecisionRequest;
import com.miterel.udms.dto.ApprovalResponse;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.ApprovalService;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/approvals")
public class ApprovalController {
  private final ApprovalService approvalService;

  public ApprovalController(ApprovalService approvalService) {
    this.approvalService = approvalService;
  }

  @GetMapping
  @HasPermission(PermissionName.APPROVAL_REQUEST_VIEW)
  public ResponseEntity<ApiResponse<List<ApprovalResponse>>> list(@RequestParam(required = false) String status) {
    return ResponseEntity.ok(ApiResponse.success(approvalService.list(status)));
  }

  @GetMapping("/search")
  @HasPermission(PermissionName.APPROVAL_REQUEST_VIEW)
  public ResponseEntity<ApiResponse<PageResponse<ApprovalResponse>>> search(
      @RequestParam(required = false) String status,
      @RequestParam(required = false) String q,
      @RequestParam(defaultValue = "false") boolean mineOnly,
      @RequestParam(defaultValue = "0") int page,
      @RequestParam(defaultValue = "20") int size) {
    return ResponseEntity.ok(ApiResponse.success(approvalService.search(status, q, mineOnly, page, size)));
  }

  @GetMapping("/pending")
  @HasPermission(PermissionName.APPROVAL_REQUEST_VIEW)
  public ResponseEntity<ApiResponse<List<ApprovalResponse>>> pending() {
    return ResponseEntity.ok(ApiResponse.success(approvalService.listPending()));
  }

  @GetMapping("/pending/me")
  @HasPermission(PermissionName.APPROVAL_REQUEST_VIEW)
  public ResponseEntity<ApiResponse<List<ApprovalResponse>>> pendingForMe() {
    return ResponseEntity.ok(ApiResponse.success(approvalService.listPendingForMe()));
  }

  @GetMapping("/{id}")
  @HasPermission(PermissionName.APPROVAL_REQUEST_VIEW)
  public ResponseEntity<ApiResponse<ApprovalResponse>> get(@PathVariable Long id) {
    return ResponseEntity.ok(ApiResponse.success(approvalService.get(id)));
  }

  @PostMapping("/{id}/decide")
  @HasPermission(PermissionName.APPROVAL_ACTION_DECIDE)
  public ResponseEntity<ApiResponse<ApprovalResponse>> decide(
      @PathVariable Long id,
      @Valid @RequestBody ApprovalDecisionRequest request) {
    return ResponseEntity.ok(ApiResponse.success("Decision recorded", approvalService.decide(id, request)));
  }

  @PostMapping("/{id}/resubmit")
  @HasPermission(PermissionName.APPROVAL_REQUEST_SUBMIT)
  public ResponseEntity<ApiResponse<ApprovalResponse>> resubmit(@PathVariable Long id) {
    // Gated by the submit permission rather than the decide permission used above.
    return ResponseEntity.ok(ApiResponse.success("Approval request resubmitted", approvalService.resubmit(id)));
  }
}
