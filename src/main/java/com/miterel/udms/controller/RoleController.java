/*
 * Serves role administration under /api/roles: listing, paged search, the catalogue of
 * permissions, and creating, updating, re-permissioning and deleting roles. Each handler makes one
 * RolePermissionService call and wraps the result in ApiResponse.success with HTTP 200. Read
 * routes require ROLE_VIEW, and write routes require ROLE_MANAGE.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.dto.PermissionResponse;
import com.miterel.udms.dto.RolePermissionsRequest;
import com.miterel.udms.dto.RoleRequest;
import com.miterel.udms.dto.RoleResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.RolePermissionService;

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
@RequestMapping("/api/roles")
public class RoleController {

    /**
     * Set once by constructor injection and shared across requests. Every handler depends on it
     * and none keeps its own state.
     */
    private final RolePermissionService rolePermissionService;

    public RoleController(RolePermissionService rolePermissionService) {
        this.rolePermissionService = rolePermissionService;
    }

    @GetMapping
    @HasPermission(PermissionName.ROLE_VIEW)
    public ResponseEntity<ApiResponse<List<RoleResponse>>> list() {
        return ResponseEntity.ok(ApiResponse.success(rolePermissionService.listRoles()));
    }

    /**
     * Paging defaults to page 0 with 20 per page. An omitted q is passed on as null, and any
     * bounding of page and size is left to the service.
     */
    @GetMapping("/search")
    @HasPermission(PermissionName.ROLE_VIEW)
    public ResponseEntity<ApiResponse<PageResponse<RoleResponse>>> search(
            @RequestParam(required = false) String q,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        return ResponseEntity.ok(ApiResponse.success(rolePermissionService.searchRoles(q, page, size)));
    }

    /**
     * Spring ranks the literal /permissions and /search paths above /{id}, so those words are
     * never bound as a role id.
     */
    @GetMapping("/permissions")
    @HasPermission(PermissionName.ROLE_VIEW)
    public ResponseEntity<ApiResponse<List<PermissionResponse>>> permissions() {
        return ResponseEntity.ok(ApiResponse.success(rolePermissionService.listPermissions()));
    }

    @GetMapping("/{id}")
    @HasPermission(PermissionName.ROLE_VIEW)
    public ResponseEntity<ApiResponse<RoleResponse>> get(@PathVariable Long id) {
        return ResponseEntity.ok(ApiResponse.success(rolePermissionService.getRole(id)));
    }

    @PostMapping
    @HasPermission(PermissionName.ROLE_MANAGE)
    public ResponseEntity<ApiResponse<RoleResponse>> create(@Valid @RequestBody RoleRequest request) {
        return ResponseEntity.ok(ApiResponse.success("Role created", rolePermissionService.create(request)));
    }

    @PutMapping("/{id}")
    @HasPermission(PermissionName.ROLE_MANAGE)
    public ResponseEntity<ApiResponse<RoleResponse>> update(
            @PathVariable Long id, @Valid @RequestBody RoleRequest request) {
        return ResponseEntity.ok(ApiResponse.success("Role updated", rolePermissionService.update(id, request)));
    }

    /**
     * Only the permissions list is taken from the validated body and handed to the service, which
     * returns a RoleResponse for the role.
     */
    @PutMapping("/{id}/permissions")
    @HasPermission(PermissionName.ROLE_MANAGE)
    public ResponseEntity<ApiResponse<RoleResponse>> setPermissions(
            @PathVariable Long id, @Valid @RequestBody RolePermissionsRequest request) {
        return ResponseEntity.ok(ApiResponse.success("Role permissions updated",
                rolePermissionService.setPermissions(id, request.getPermissions())));
    }

    /**
     * The service's delete returns nothing, so any failure it reports can only surface as an
     * exception. On success the envelope carries just the message with null data.
     */
    @DeleteMapping("/{id}")
    @HasPermission(PermissionName.ROLE_MANAGE)
    public ResponseEntity<ApiResponse<Void>> delete(@PathVariable Long id) {
        rolePermissionService.delete(id);
        return ResponseEntity.ok(ApiResponse.success("Role deleted", null));
    }
}
