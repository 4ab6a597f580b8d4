/*
 * Exposes the inbox over HTTP: a summary map from InboxService and two endpoints that mark a
 * message or a document as read. Every endpoint needs DOCUMENT_VIEW, and none of them takes a user
 * id from the request.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.InboxService;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/inbox")
public class InboxController {

  private final InboxService inboxService;

  public InboxController(InboxService inboxService) {
    this.inboxService = inboxService;
  }

  /**
   * Returns the summary as an untyped map, so its keys are whatever InboxService puts in it.
   */
  @GetMapping
  @HasPermission(PermissionName.DOCUMENT_VIEW)
  public ResponseEntity<ApiResponse<Map<String, Object>>> summary() {
    return ResponseEntity.ok(ApiResponse.success(inboxService.summary()));
  }

  /**
   * Both read endpoints answer with a success message and null data. Message ids and document ids
   * go to separate service methods.
   */
  @PostMapping("/messages/{messageId}/read")
  @HasPermission(PermissionName.DOCUMENT_VIEW)
  public ResponseEntity<ApiResponse<Void>> markRead(@PathVariable Long messageId) {
    inboxService.markRead(messageId);
    return ResponseEntity.ok(ApiResponse.success("Marked read", null));
  }

  @PostMapping("/documents/{documentId}/read")
  @HasPermission(PermissionName.DOCUMENT_VIEW)
  public ResponseEntity<ApiResponse<Void>> markDocumentRead(@PathVariable Long documentId) {
    inboxService.markDocumentRead(documentId);
    return ResponseEntity.ok(ApiResponse.success("Marked read", null));
  }
}
