/*
 * Provides endpoints under /api/approval-setups to list, read, create, update and deactivate
 * approval setups and to replace a setup's levels, each delegating to ApprovalSetupService. Reads
 * need WORKFLOW_VIEW and every change needs APPROVAL_SETUP_MANAGE. Request bodies are checked with
 * @Valid before the service is called, so invalid input never reaches it.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.ApprovalLevelsRequest;
import com.miterel.udms.dto.ApprovalSetupRequest;
import com.miterel.udms.dto.ApprovalSetupResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.ApprovalSetupService;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/approval-setups")
public class ApprovalSetupController {
  private final ApprovalSetupService setupService;

  public ApprovalSetupController(ApprovalSetupService setupService) {
    this.setupService = setupService;
  }

  @GetMapping
  @HasPermission(PermissionName.WORKFLOW_VIEW)
  public ResponseEntity<ApiResponse<List<ApprovalSetupResponse>>> list(
      @RequestParam(defaultValue = "false") boolean includeInactive) {
    // includeInactive defaults to false when the parameter is omitted and is passed straight to
    // list.
    return ResponseEntity.ok(ApiResponse.success(setupService.list(includeInactive)));
  }

  @GetMapping("/{id}")
  @HasPermission(PermissionName.WORKFLOW_VIEW)
  public ResponseEntity<ApiResponse<ApprovalSetupResponse>> get(@PathVariable Long id) {
    return ResponseEntity.ok(ApiResponse.success(setupService.get(id)));
  }

  @PostMapping
  @HasPermission(PermissionName.APPROVAL_SETUP_MANAGE)
  public ResponseEntity<ApiResponse<ApprovalSetupResponse>> create(@Valid @RequestBody ApprovalSetupRequest request) {
    return ResponseEntity.ok(ApiResponse.success("Approval setup created", setupService.create(request)));
  }

  @PutMapping("/{id}")
  @HasPermission(PermissionName.APPROVAL_SETUP_MANAGE)
  public ResponseEntity<ApiResponse<ApprovalSetupResponse>> update(
      @PathVariable Long id,
      @Valid @RequestBody ApprovalSetupRequest request) {
    return ResponseEntity.ok(ApiResponse.success("Approval setup updated", setupService.update(id, request)));
  }

  @PutMapping("/{id}/levels")
  @HasPermission(PermissionName.APPROVAL_SETUP_MANAGE)
  public ResponseEntity<ApiResponse<ApprovalSetupResponse>> replaceLevels(
      @PathVariable Long id,
      @Valid @RequestBody ApprovalLevelsRequest request) {
    // Only the levels list from the validated request is handed to replaceLevels together with the
    // path id; other setup fields are changed through the update endpoint instead.
    return ResponseEntity.ok(ApiResponse.success("Approval levels replaced",
        setupService.replaceLevels(id, request.getLevels())));
  }

  @DeleteMapping("/{id}")
  @HasPermission(PermissionName.APPROVAL_SETUP_MANAGE)
  public ResponseEntity<ApiResponse<ApprovalSetupResponse>> deactivate(@PathVariable Long id) {
    // An HTTP DELETE here calls deactivate, and the response carries the setup the service
    // returns, so the client can show its resulting state.
    return ResponseEntity.ok(ApiResponse.success("Approval setup deactivated", setupService.deactivate(id)));
  }
}
