/*
 * Exposes document categories over HTTP under /api/document-categories, with two read endpoints
 * gated by CATEGORY_VIEW and two write endpoints gated by CATEGORY_MANAGE. Each handler only binds
 * request parameters or the validated body and passes them straight to DocumentCategoryService.
 * Whatever the service returns is wrapped in an ApiResponse inside a 200 response.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.DocumentCategoryRequest;
import com.miterel.udms.dto.DocumentCategoryResponse;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.DocumentCategoryService;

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

@RestController
@RequestMapping("/api/document-categories")
public class DocumentCategoryController {

    private final DocumentCategoryService documentCategoryService;

    public DocumentCategoryController(DocumentCategoryService documentCategoryService) {
        this.documentCategoryService = documentCategoryService;
    }

    /**
     * The plain listing hides inactive categories unless includeInactive=true is sent. usage is
     * optional and is forwarded as-is, arriving as null when omitted.
     */
    @GetMapping
    @HasPermission(PermissionName.CATEGORY_VIEW)
    public ResponseEntity<ApiResponse<List<DocumentCategoryResponse>>> list(
            @RequestParam(defaultValue = "false") boolean includeInactive,
            @RequestParam(required = false) String usage) {
        return ResponseEntity.ok(ApiResponse.success(
                documentCategoryService.list(includeInactive, usage)));
    }

    /**
     * Unlike list, search defaults includeInactive to true, so callers see inactive categories
     * unless they opt out. active is a boxed Boolean, so an omitted parameter arrives as null
     * rather than false. page defaults to 0 and size to 20.
     */
    @GetMapping("/search")
    @HasPermission(PermissionName.CATEGORY_VIEW)
    public ResponseEntity<ApiResponse<PageResponse<DocumentCategoryResponse>>> search(
            @RequestParam(required = false) String q,
            @RequestParam(required = false) String usage,
            @RequestParam(required = false) String audience,
            @RequestParam(required = false) Boolean active,
            @RequestParam(defaultValue = "true") boolean includeInactive,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        return ResponseEntity.ok(ApiResponse.success(
                documentCategoryService.search(q, usage, audience, active, includeInactive, page, size)));
    }

    @PostMapping
    @HasPermission(PermissionName.CATEGORY_MANAGE)
    public ResponseEntity<ApiResponse<DocumentCategoryResponse>> create(
            @Valid @RequestBody DocumentCategoryRequest request) {
        return ResponseEntity.ok(ApiResponse.success("Category created",
                documentCategoryService.create(request)));
    }

    /**
     * Takes the same request type as create. The category to change is identified only by the path
     * id, not by anything in the body.
     */
    @PutMapping("/{id}")
    @HasPermission(PermissionName.CATEGORY_MANAGE)
    public ResponseEntity<ApiResponse<DocumentCategoryResponse>> update(
            @PathVariable Long id,
            @Valid @RequestBody DocumentCategoryRequest request) {
        return ResponseEntity.ok(ApiResponse.success("Category updated",
                documentCategoryService.update(id, request)));
    }
}
