/*
 * Exposes file-type administration over HTTP, delegating each operation to FileTypeService and
 * wrapping each result in ApiResponse. Reading needs FILE_TYPE_VIEW, while creating and updating
 * need FILE_TYPE_MANAGE.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.FileTypeRequest;
import com.miterel.udms.dto.FileTypeResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.FileTypeService;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Lists, creates and updates file types. */
@RestController
@RequestMapping("/api/file-types")
public class FileTypeController {

  private final FileTypeService fileTypeService;

  public FileTypeController(FileTypeService fileTypeService) {
    this.fileTypeService = fileTypeService;
  }

  /**
   * Inactive file types are left out unless includeInactive=true is sent; the parameter defaults
   * to false.
   */
  @GetMapping
  @HasPermission(PermissionName.FILE_TYPE_VIEW)
  public ResponseEntity<ApiResponse<List<FileTypeResponse>>> list(
      @RequestParam(defaultValue = "false") boolean includeInactive
  ) {
    return ResponseEntity.ok(ApiResponse.success(fileTypeService.list(includeInactive)));
  }

  @PostMapping
  @HasPermission(PermissionName.FILE_TYPE_MANAGE)
  public ResponseEntity<ApiResponse<FileTypeResponse>> create(@Valid @RequestBody FileTypeRequest request) {
    return ResponseEntity.ok(ApiResponse.success("File type created", fileTypeService.create(request)));
  }

  /**
   * Updates the file type named by the path id, using the same validated request shape as create.
   */
  @PutMapping("/{id}")
  @HasPermission(PermissionName.FILE_TYPE_MANAGE)
  public ResponseEntity<ApiResponse<FileTypeResponse>> update(
      @PathVariable Long id,
      @Valid @RequestBody FileTypeRequest request
  ) {
    return ResponseEntity.ok(ApiResponse.success("File type updated", fileTypeService.update(id, request)));
  }
}
