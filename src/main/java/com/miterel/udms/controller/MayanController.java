/*
 * Exposes read-only lookups through MayanIntegrationService: the list of document types, and a
 * single document by id. Each result is an untyped map wrapped in ApiResponse, and both lookups
 * need MAYAN_VIEW.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.MayanIntegrationService;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mayan")
public class MayanController {

  private final MayanIntegrationService mayanIntegrationService;

  public MayanController(MayanIntegrationService mayanIntegrationService) {
    this.mayanIntegrationService = mayanIntegrationService;
  }

  @GetMapping("/document-types")
  @HasPermission(PermissionName.MAYAN_VIEW)
  public ResponseEntity<ApiResponse<Map<String, Object>>> documentTypes() {
    return ResponseEntity.ok(ApiResponse.success(mayanIntegrationService.listDocumentTypes()));
  }

  /**
   * The document id is taken as a String and passed on unparsed, unlike the Long ids used by the
   * other controllers.
   */
  @GetMapping("/documents/{documentId}")
  @HasPermission(PermissionName.MAYAN_VIEW)
  public ResponseEntity<ApiResponse<Map<String, Object>>> getDocument(@PathVariable String documentId) {
    return ResponseEntity.ok(ApiResponse.success(mayanIntegrationService.getDocument(documentId)));
  }
}
