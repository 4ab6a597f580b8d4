/*
 * Lists, creates and updates departments under /api/departments through DepartmentService. Listing
 * needs DEPARTMENT_VIEW and can filter by DepartmentType and include inactive departments. Create
 * and update need DEPARTMENT_MANAGE, validate the body, and pass the authenticated user's name to
 * the service as the actor.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.DepartmentRequest;
import com.miterel.udms.dto.DepartmentResponse;
import com.miterel.udms.enums.DepartmentType;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.DepartmentService;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/departments")
public class DepartmentController {
  private final DepartmentService departmentService;

  public DepartmentController(DepartmentService departmentService) {
    this.departmentService = departmentService;
  }

  @GetMapping
  @HasPermission(PermissionName.DEPARTMENT_VIEW)
  public ResponseEntity<ApiResponse<List<DepartmentResponse>>> list(
      @RequestParam(required = false) DepartmentType type,
      @RequestParam(defaultValue = "false") boolean includeInactive) {
    return ResponseEntity.ok(ApiResponse.success(departmentService.list(type, includeInactive)));
  }

  @PostMapping
  @HasPermission(PermissionName.DEPARTMENT_MANAGE)
  public ResponseEntity<ApiResponse<DepartmentResponse>> create(
      @Valid @RequestBody DepartmentRequest request,
      Authentication authentication) {
    // Falls back to the actor name "system" when no Authentication is supplied, so the service
    // receives that name instead of null.
    String actor = authentication != null ? authentication.getName() : "system";
    return ResponseEntity.ok(ApiResponse.success("Department created", departmentService.create(request, actor)));
  }

  @PutMapping("/{id}")
  @HasPermission(PermissionName.DEPARTMENT_MANAGE)
  public ResponseEntity<ApiResponse<DepartmentResponse>> update(
      @PathVariable Long id,
      @Valid @RequestBody DepartmentRequest request,
      Authentication authentication) {
    // The department id comes from the path, and the actor fallback matches create.
    String actor = authentication != null ? authentication.getName() : "system";
    return ResponseEntity.ok(ApiResponse.success("Department updated", departmentService.update(id, request, actor)));
  }
}
