/*
 * Exposes HTTP endpoints over a per-person document record store: listing people and their
 * documents, listing and creating a person's folders, and filing uploads. Read endpoints need
 * DOCUMENT_RECORD_VIEW and write endpoints need DOCUMENT_RECORD_MANAGE through @HasPermission. The
 * listings turn optional calendar-day filters into an inclusive UTC instant range and pass
 * everything to DocumentRecordService. An upload first resolves an optional folder into a library
 * and folder placement through DocumentRecordService. It then builds one DocumentCreateRequest per
 * file and hands each to DocumentService, one call at a time in upload order.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.DocumentCreateRequest;
import com.miterel.udms.dto.DocumentPersonResponse;
import com.miterel.udms.dto.DocumentResponse;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.dto.RecordFolderRequest;
import com.miterel.udms.dto.RecordFolderResponse;
import com.miterel.udms.enums.ConfidentialityLevel;
import com.miterel.udms.enums.DocumentRecordKind;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.DocumentRecordService;
import com.miterel.udms.service.DocumentService;
import com.miterel.udms.service.RecordLibraryService;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/** Filing cabinet — people-centric document record vault. */
@RestController
@RequestMapping("/api/document-records")
public class DocumentRecordController {

  /**
   * Supplies the people, folder and placement data; every read endpoint delegates to it.
   */
  private final DocumentRecordService documentRecordService;

  /**
   * Used only by upload, to create the filed document records.
   */
  private final DocumentService documentService;

  public DocumentRecordController(DocumentRecordService documentRecordService,
                                  DocumentService documentService) {
    this.documentRecordService = documentRecordService;
    this.documentService = documentService;
  }

  @GetMapping("/people")
  @HasPermission(PermissionName.DOCUMENT_RECORD_VIEW)
  public ResponseEntity<ApiResponse<PageResponse<DocumentPersonResponse>>> people(
      @RequestParam(required = false) String q,
      @RequestParam(required = false) Long departmentId,
      @RequestParam(required = false) Boolean studentsOnly,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
      @RequestParam(defaultValue = "0") int page,
      @RequestParam(defaultValue = "20") int size
  ) {
    // The from day becomes its UTC midnight. The to day becomes the last millisecond before the
    // next UTC midnight, so both whole days are included: for to = day D, D+1 00:00:00.000Z minus
    // 1 ms gives D 23:59:59.999Z. A missing bound stays null and is passed on as null.
    Instant fromInstant = from != null ? from.atStartOfDay().toInstant(ZoneOffset.UTC) : null;
    Instant toInstant = to != null ? to.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).minusMillis(1) : null;
    return ResponseEntity.ok(ApiResponse.success(
        documentRecordService.listPeople(q, departmentId, studentsOnly, fromInstant, toInstant, page, size)));
  }

  @GetMapping("/people/{userId}")
  @HasPermission(PermissionName.DOCUMENT_RECORD_VIEW)
  public ResponseEntity<ApiResponse<DocumentPersonResponse>> person(@PathVariable Long userId) {
    return ResponseEntity.ok(ApiResponse.success(documentRecordService.getPerson(userId)));
  }

  @GetMapping("/people/{userId}/documents")
  @HasPermission(PermissionName.DOCUMENT_RECORD_VIEW)
  public ResponseEntity<ApiResponse<PageResponse<DocumentResponse>>> personDocuments(
      @PathVariable Long userId,
      @RequestParam(required = false) String q,
      @RequestParam(required = false) Long categoryId,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
      @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
      @RequestParam(defaultValue = "0") int page,
      @RequestParam(defaultValue = "20") int size
  ) {
    // Uses the same inclusive whole-day UTC conversion as people, so date filters behave the same
    // on both listings.
    Instant fromInstant = from != null ? from.atStartOfDay().toInstant(ZoneOffset.UTC) : null;
    Instant toInstant = to != null ? to.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).minusMillis(1) : null;
    return ResponseEntity.ok(ApiResponse.success(
        documentRecordService.listPersonDocuments(userId, q, categoryId, fromInstant, toInstant, page, size)));
  }

  @GetMapping("/people/{userId}/folders")
  @HasPermission(PermissionName.DOCUMENT_RECORD_VIEW)
  public ResponseEntity<ApiResponse<List<RecordFolderResponse>>> personFolders(@PathVariable Long userId) {
    return ResponseEntity.ok(ApiResponse.success(documentRecordService.listPersonFolders(userId)));
  }

  /**
   * Creating a folder needs the manage permission, unlike the folder listing above, which needs
   * only view.
   */
  @PostMapping("/people/{userId}/folders")
  @HasPermission(PermissionName.DOCUMENT_RECORD_MANAGE)
  public ResponseEntity<ApiResponse<RecordFolderResponse>> createPersonFolder(
      @PathVariable Long userId,
      @RequestBody RecordFolderRequest request
  ) {
    return ResponseEntity.ok(ApiResponse.success("Folder created",
        documentRecordService.createPersonFolder(userId, request)));
  }

  /** Upload one or many files as filed records, without submitting them for approval. */
  @PostMapping(value = "/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
  @HasPermission(PermissionName.DOCUMENT_RECORD_MANAGE)
  public ResponseEntity<ApiResponse<List<DocumentResponse>>> upload(
      @RequestParam String title,
      @RequestParam Long categoryId,
      @RequestParam Long ownerUserId,
      @RequestParam(required = false) Long departmentId,
      @RequestParam(required = false) String confidentiality,
      @RequestParam(required = false) String externalUrl,
      @RequestParam(required = false) Long folderId,
      @RequestParam(value = "file", required = false) MultipartFile file,
      @RequestParam(value = "files", required = false) MultipartFile[] files
  ) {
    // Parts from the multi-valued files parameter take precedence. The single file parameter is
    // used only when files yields no non-empty part.
    List<MultipartFile> uploadFiles = collectFiles(file, files);
    Long libraryId = null;
    Long resolvedFolderId = null;
    // When a folder id is given, owner and folder are resolved to a library placement before any
    // record is created. That placement's folder may be null, and then only the library id is set.
    // Without a folder id, both ids stay null.
    if (folderId != null) {
      RecordLibraryService.LibraryPlacement placement =
          documentRecordService.resolvePersonFolderPlacement(ownerUserId, folderId);
      libraryId = placement.library().getId();
      resolvedFolderId = placement.folder() != null ? placement.folder().getId() : null;
    }

    List<DocumentResponse> created = new ArrayList<>();
    // With no usable file, exactly one record is still filed, carrying the title and external URL
    // and an empty file list.
    if (uploadFiles.isEmpty()) {
      created.add(documentService.createWithFiles(
          buildRecordRequest(title, categoryId, ownerUserId, departmentId, confidentiality,
              externalUrl, libraryId, resolvedFolderId),
          List.of()));
    } else {
      // A null title is treated as blank, so titleForFile falls back to the file name.
      String baseTitle = title != null ? title.trim() : "";
      for (int i = 0; i < uploadFiles.size(); i++) {
        MultipartFile f = uploadFiles.get(i);
        String fileTitle = titleForFile(baseTitle, f.getOriginalFilename(), uploadFiles.size() > 1, i);
        // Only the first file's record gets the external URL. Later records get null, so the link
        // appears once in a multi-file upload.
        String url = i == 0 ? externalUrl : null;
        created.add(documentService.createWithFiles(
            buildRecordRequest(fileTitle, categoryId, ownerUserId, departmentId, confidentiality,
                url, libraryId, resolvedFolderId),
            List.of(f)));
      }
    }
    // The message follows the count: one record gives Document record filed, three give 3 document
    // records filed.
    String msg = created.size() == 1 ? "Document record filed" : created.size() + " document records filed";
    return ResponseEntity.ok(ApiResponse.success(msg, created));
  }

  /**
   * Every request built here is of kind UPLOAD and is not submitted for approval. Confidentiality
   * is set only when non-blank. It is trimmed and upper-cased with Locale.ROOT before valueOf, so
   * case and surrounding spaces don't matter. A name that matches no ConfidentialityLevel constant
   * makes valueOf throw IllegalArgumentException.
   */
  private static DocumentCreateRequest buildRecordRequest(
      String title,
      Long categoryId,
      Long ownerUserId,
      Long departmentId,
      String confidentiality,
      String externalUrl,
      Long libraryId,
      Long folderId
  ) {
    DocumentCreateRequest request = new DocumentCreateRequest();
    request.setTitle(title);
    request.setCategoryId(categoryId);
    request.setOwnerUserId(ownerUserId);
    request.setDepartmentId(departmentId);
    request.setExternalUrl(externalUrl);
    request.setLibraryId(libraryId);
    request.setFolderId(folderId);
    request.setRecordKind(DocumentRecordKind.UPLOAD.name());
    request.setSubmitForApproval(false);
    if (confidentiality != null && !confidentiality.isBlank()) {
      request.setConfidentiality(
          ConfidentialityLevel.valueOf(confidentiality.trim().toUpperCase(Locale.ROOT)));
    }
    return request;
  }

  /**
   * Keeps only non-null, non-empty parts; an empty result means nothing usable was sent.
   */
  private static List<MultipartFile> collectFiles(MultipartFile file, MultipartFile[] files) {
    List<MultipartFile> uploadFiles = new ArrayList<>();
    if (files != null) {
      for (MultipartFile f : files) {
        if (f != null && !f.isEmpty()) {
          uploadFiles.add(f);
        }
      }
    }
    if (uploadFiles.isEmpty() && file != null && !file.isEmpty()) {
      uploadFiles.add(file);
    }
    return uploadFiles;
  }

  /**
   * With a single file, the title is the base title, else the stem, else Document. With several
   * files it is base — stem when both exist, e.g. Thesis with ch_1.pdf gives Thesis — ch 1.
   * Otherwise it is the stem alone, then the base with a 1-based counter (Scan (2) at index 1),
   * and finally Document 2 at index 1.
   */
  private static String titleForFile(String baseTitle, String originalFilename, boolean multi, int index) {
    String stem = stem(originalFilename);
    if (!multi) {
      return !baseTitle.isBlank() ? baseTitle : (stem != null ? stem : "Document");
    }
    if (!baseTitle.isBlank() && stem != null) {
      return baseTitle + " — " + stem;
    }
    if (stem != null) {
      return stem;
    }
    if (!baseTitle.isBlank()) {
      return baseTitle + " (" + (index + 1) + ")";
    }
    return "Document " + (index + 1);
  }

  /**
   * Returns null when nothing readable is left. Otherwise it drops the path up to the last slash
   * or backslash and removes the last extension. Underscores and hyphens become spaces, e.g.
   * dir\my_file.v2.pdf gives my file.v2.
   */
  private static String stem(String filename) {
    if (filename == null || filename.isBlank()) {
      return null;
    }
    String name = filename.trim();
    int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
    if (slash >= 0) {
      name = name.substring(slash + 1);
    }
    int dot = name.lastIndexOf('.');
    // The dot > 0 check keeps a leading-dot name such as .env whole instead of cutting it to
    // nothing.
    if (dot > 0) {
      name = name.substring(0, dot);
    }
    name = name.replace('_', ' ').replace('-', ' ').trim();
    return name.isBlank() ? null : name;
  }
}
