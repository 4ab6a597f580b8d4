/*
 * Exposes record libraries over REST under /api/record-libraries: libraries, their folders and
 * uploaded documents, a trash with soft delete and restore, and collaborators on a target. Each
 * handler binds its path, query, body or multipart input, calls one method of the injected
 * RecordLibraryService, and wraps the result in ApiResponse.success with HTTP 200. Only upload and
 * content do work of their own. Upload gathers the multipart parts into one list, and content
 * builds a raw byte response with headers instead of an ApiResponse envelope. Collaborator add and
 * remove require RECORD_LIBRARY_SHARE, and every other handler here requires RECORD_LIBRARY_VIEW.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.MayanFileBytes;
import com.miterel.udms.dto.RecordCollaboratorRequest;
import com.miterel.udms.dto.RecordCollaboratorResponse;
import com.miterel.udms.dto.RecordContentsResponse;
import com.miterel.udms.dto.RecordFileResponse;
import com.miterel.udms.dto.RecordFolderRequest;
import com.miterel.udms.dto.RecordFolderResponse;
import com.miterel.udms.dto.RecordLibraryRequest;
import com.miterel.udms.dto.RecordLibraryResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.RecordLibraryService;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/record-libraries")
public class RecordLibraryController {

    /**
     * The only dependency, set once by constructor injection and shared by all requests, so
     * handlers keep no per-request state in fields.
     */
    private final RecordLibraryService recordLibraryService;

    public RecordLibraryController(RecordLibraryService recordLibraryService) {
        this.recordLibraryService = recordLibraryService;
    }

    @GetMapping
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<List<RecordLibraryResponse>>> list() {
        return ResponseEntity.ok(ApiResponse.success(recordLibraryService.listLibraries()));
    }

    @PostMapping
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<RecordLibraryResponse>> create(
            @Valid @RequestBody RecordLibraryRequest request) {
        return ResponseEntity.ok(ApiResponse.success("Library created", recordLibraryService.createLibrary(request)));
    }

    @GetMapping("/{id}")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<RecordLibraryResponse>> get(@PathVariable Long id) {
        return ResponseEntity.ok(ApiResponse.success(recordLibraryService.getLibrary(id)));
    }

    /**
     * The response carries the library the service reports as moved to trash, and the restore
     * route below takes the same id to bring it back.
     */
    @DeleteMapping("/{id}")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<RecordLibraryResponse>> delete(@PathVariable Long id) {
        return ResponseEntity.ok(
                ApiResponse.success("Library moved to trash", recordLibraryService.softDeleteLibrary(id)));
    }

    @PostMapping("/{id}/restore")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<RecordLibraryResponse>> restore(@PathVariable Long id) {
        return ResponseEntity.ok(ApiResponse.success("Library restored", recordLibraryService.restoreLibrary(id)));
    }

    /**
     * An omitted folderId reaches the service as null, and the service decides which level of the
     * library that lists.
     */
    @GetMapping("/{id}/contents")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<RecordContentsResponse>> contents(
            @PathVariable Long id,
            @RequestParam(required = false) Long folderId) {
        return ResponseEntity.ok(ApiResponse.success(recordLibraryService.listContents(id, folderId)));
    }

    @GetMapping("/{id}/trash")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<RecordContentsResponse>> trash(@PathVariable Long id) {
        return ResponseEntity.ok(ApiResponse.success(recordLibraryService.listTrash(id)));
    }

    @PostMapping("/{id}/folders")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<RecordFolderResponse>> createFolder(
            @PathVariable Long id,
            @Valid @RequestBody RecordFolderRequest request) {
        return ResponseEntity.ok(ApiResponse.success("Folder created", recordLibraryService.createFolder(id, request)));
    }

    /**
     * Folder and file routes carry no library id, so only folderId or fileId reaches the service.
     */
    @DeleteMapping("/folders/{folderId}")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<RecordFolderResponse>> deleteFolder(@PathVariable Long folderId) {
        return ResponseEntity.ok(
                ApiResponse.success("Folder moved to trash", recordLibraryService.softDeleteFolder(folderId)));
    }

    @PostMapping("/folders/{folderId}/restore")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<RecordFolderResponse>> restoreFolder(@PathVariable Long folderId) {
        return ResponseEntity.ok(ApiResponse.success("Folder restored", recordLibraryService.restoreFolder(folderId)));
    }

    /**
     * Upload documents. Send multiple files as repeated {@code files} parts, or use a single
     * {@code file} part (used only when no non-empty {@code files} part is present).
     */
    @PostMapping(value = "/{id}/files", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<List<RecordFileResponse>>> upload(
            @PathVariable Long id,
            @RequestParam(required = false) Long folderId,
            @RequestParam(required = false) String title,
            @RequestParam Long categoryId,
            @RequestParam(required = false) String externalUrl,
            @RequestParam(required = false) String confidentiality,
            @RequestParam(value = "file", required = false) MultipartFile file,
            @RequestParam(value = "files", required = false) MultipartFile[] files) {
        // Gather the parts of the repeated files field, skipping null and zero-length parts.
        // Example: files = [a.pdf, empty part] with file = b.pdf yields just [a.pdf].
        List<MultipartFile> uploadFiles = new ArrayList<>();
        if (files != null) {
            for (MultipartFile f : files) {
                if (f != null && !f.isEmpty()) {
                    uploadFiles.add(f);
                }
            }
        }
        // The single file part is only a fallback, used when it is non-empty and files produced
        // nothing. With neither present, an empty list goes to the service.
        if (uploadFiles.isEmpty() && file != null && !file.isEmpty()) {
            uploadFiles.add(file);
        }
        List<RecordFileResponse> created = recordLibraryService.uploadDocuments(
                id, folderId, title, categoryId, externalUrl, confidentiality, uploadFiles);
        // The message follows the count the service returned: 1 gives "Document uploaded", 3 gives
        // "3 documents uploaded", and 0 gives "0 documents uploaded".
        String msg = created.size() == 1 ? "Document uploaded" : created.size() + " documents uploaded";
        return ResponseEntity.ok(ApiResponse.success(msg, created));
    }

    @DeleteMapping("/files/{fileId}")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<RecordFileResponse>> deleteFile(@PathVariable Long fileId) {
        return ResponseEntity.ok(
                ApiResponse.success("Document moved to trash", recordLibraryService.softDeleteFile(fileId)));
    }

    /**
     * A path such as /files/7/restore maps here and not to /{id}/restore, because Spring ranks the
     * literal files segment as more specific than a path variable.
     */
    @PostMapping("/files/{fileId}/restore")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<RecordFileResponse>> restoreFile(@PathVariable Long fileId) {
        return ResponseEntity.ok(ApiResponse.success("Document restored", recordLibraryService.restoreFile(fileId)));
    }

    /** Return the document bytes inline, with a sanitized filename. */
    @GetMapping("/files/{fileId}/content")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<byte[]> content(@PathVariable Long fileId) {
        // The bytes are returned raw, not wrapped in ApiResponse. The filename goes through
        // sanitize, and parseMediaType throws if the stored content type does not parse, so a
        // malformed type fails the request instead of producing a response.
        MayanFileBytes file = recordLibraryService.downloadFile(fileId);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        "inline; filename=\"" + sanitize(file.getFilename()) + "\"")
                .contentType(MediaType.parseMediaType(file.getContentType()))
                .body(file.getBytes());
    }

    /**
     * targetType is taken as a free path string and handed to the service unchanged, and the
     * service decides which kinds of target it accepts.
     */
    @GetMapping("/{targetType}/{targetId}/collaborators")
    @HasPermission(PermissionName.RECORD_LIBRARY_VIEW)
    public ResponseEntity<ApiResponse<List<RecordCollaboratorResponse>>> collaborators(
            @PathVariable String targetType, @PathVariable Long targetId) {
        return ResponseEntity.ok(ApiResponse.success(recordLibraryService.listCollaborators(targetType, targetId)));
    }

    @PostMapping("/{targetType}/{targetId}/collaborators")
    @HasPermission(PermissionName.RECORD_LIBRARY_SHARE)
    public ResponseEntity<ApiResponse<RecordCollaboratorResponse>> addCollaborator(
            @PathVariable String targetType, @PathVariable Long targetId,
            @Valid @RequestBody RecordCollaboratorRequest request) {
        return ResponseEntity.ok(ApiResponse.success("Collaborator saved",
                recordLibraryService.addCollaborator(targetType, targetId, request)));
    }

    @DeleteMapping("/{targetType}/{targetId}/collaborators/{collaboratorId}")
    @HasPermission(PermissionName.RECORD_LIBRARY_SHARE)
    public ResponseEntity<ApiResponse<Void>> removeCollaborator(
            @PathVariable String targetType, @PathVariable Long targetId,
            @PathVariable Long collaboratorId) {
        recordLibraryService.removeCollaborator(targetType, targetId, collaboratorId);
        // Removal returns no data, so the success envelope carries only the message.
        return ResponseEntity.ok(ApiResponse.success("Collaborator removed", null));
    }

    /**
     * Keeps a filename usable inside the quoted Content-Disposition value. Dropping double quotes
     * stops the value from ending early, and dropping CR and LF stops it from starting a new
     * header line. Example: a name of a"b".pdf becomes ab.pdf, and null becomes file.
     */
    private static String sanitize(String name) {
        if (name == null) return "file";
        return name.replace("\"", "").replace("\r", "").replace("\n", "");
    }
}
