/*
 * Serves documents over HTTP under /api/documents, routing each call to one of four services.
 * DocumentService handles records, files and submission; DocumentMessageService handles
 * stakeholders and messages; DocumentCollaboratorService handles collaborators;
 * DocumentSignatureService handles signatures. Every endpoint requires DOCUMENT_VIEW except create
 * and upload, which require DOCUMENT_CREATE. The multipart endpoints gather uploaded parts into a
 * list before calling the service. The byte-streaming endpoints set their own content headers
 * instead of wrapping the result in ApiResponse.
 */
package com.miterel.udms.controller;

import com.miterel.udms.dto.ApiResponse;
import com.miterel.udms.dto.CollaboratorAddRequest;
import com.miterel.udms.dto.DocumentCollaboratorResponse;
import com.miterel.udms.dto.DocumentCreateRequest;
import com.miterel.udms.dto.DocumentMessageRequest;
import com.miterel.udms.dto.DocumentMessageResponse;
import com.miterel.udms.dto.DocumentResponse;
import com.miterel.udms.dto.DocumentSignatureRequest;
import com.miterel.udms.dto.DocumentSignatureResponse;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.dto.StakeholderResponse;
import com.miterel.udms.enums.ConfidentialityLevel;
import com.miterel.udms.enums.DocumentRecordKind;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.security.HasPermission;
import com.miterel.udms.service.DocumentCollaboratorService;
import com.miterel.udms.service.DocumentMessageService;
import com.miterel.udms.service.DocumentService;
import com.miterel.udms.service.DocumentSignatureService;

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
@RequestMapping("/api/documents")
public class DocumentController {

    private final DocumentService documentService;
    private final DocumentMessageService documentMessageService;
    private final DocumentCollaboratorService collaboratorService;
    private final DocumentSignatureService signatureService;

    /**
     * All four services arrive through the constructor. The controller holds no other state, so
     * each handler depends only on its own request.
     */
    public DocumentController(DocumentService documentService,
                              DocumentMessageService documentMessageService,
                              DocumentCollaboratorService collaboratorService,
                              DocumentSignatureService signatureService) {
        this.documentService = documentService;
        this.documentMessageService = documentMessageService;
        this.collaboratorService = collaboratorService;
        this.signatureService = signatureService;
    }

    /**
     * Unpaged list filtered by an optional category string and free-text q, both null when
     * omitted.
     */
    @GetMapping
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<List<DocumentResponse>>> list(
            @RequestParam(required = false) String category,
            @RequestParam(required = false) String q) {
        return ResponseEntity.ok(ApiResponse.success(documentService.list(category, q)));
    }

    /**
     * Paged search that always passes DocumentRecordKind.REQUEST, so the caller cannot choose the
     * record kind here. category (a string) and categoryId are both forwarded, leaving it to the
     * service to combine them. page defaults to 0 and size to 20.
     */
    @GetMapping("/search")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<PageResponse<DocumentResponse>>> search(
            @RequestParam(required = false) String category,
            @RequestParam(required = false) Long categoryId,
            @RequestParam(required = false) String q,
            @RequestParam(required = false) Long departmentId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        return ResponseEntity.ok(ApiResponse.success(
                documentService.search(category, categoryId, q, departmentId,
                        DocumentRecordKind.REQUEST, page, size)
        ));
    }

    @GetMapping("/{id}")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<DocumentResponse>> get(@PathVariable Long id) {
        return ResponseEntity.ok(ApiResponse.success(documentService.get(id)));
    }

    @PostMapping
    @HasPermission(PermissionName.DOCUMENT_CREATE)
    public ResponseEntity<ApiResponse<DocumentResponse>> create(
            @Valid @RequestBody DocumentCreateRequest request) {
        return ResponseEntity.ok(ApiResponse.success("Document created", documentService.create(request)));
    }

    @PostMapping(value = "/upload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @HasPermission(PermissionName.DOCUMENT_CREATE)
    public ResponseEntity<ApiResponse<DocumentResponse>> upload(
            @RequestParam String title,
            @RequestParam Long categoryId,
            @RequestParam(required = false) Long departmentId,
            @RequestParam(required = false) String confidentiality,
            @RequestParam(required = false) String urgency,
            @RequestParam(required = false) Long setupId,
            @RequestParam(required = false) Long ownerUserId,
            @RequestParam(required = false) String externalUrl,
            @RequestParam(required = false) String recordKind,
            @RequestParam(defaultValue = "true") boolean submitForApproval,
            @RequestParam(value = "file", required = false) MultipartFile file,
            @RequestParam(value = "files", required = false) MultipartFile[] files) {
        DocumentCreateRequest request = new DocumentCreateRequest();
        request.setTitle(title);
        request.setCategoryId(categoryId);
        request.setDepartmentId(departmentId);
        // A blank or missing confidentiality leaves the request field unset. Otherwise the text is
        // trimmed and upper-cased before Enum.valueOf, so padded or lowercase input can match a
        // constant. Text with no matching constant makes valueOf throw IllegalArgumentException.
        if (confidentiality != null && !confidentiality.isBlank()) {
            request.setConfidentiality(
                    ConfidentialityLevel.valueOf(confidentiality.trim().toUpperCase()));
        }
        request.setUrgency(urgency);
        request.setSetupId(setupId);
        request.setOwnerUserId(ownerUserId);
        request.setExternalUrl(externalUrl);
        request.setRecordKind(recordKind);
        request.setSubmitForApproval(submitForApproval);
        // The files array takes priority over the single file part, and null and empty parts are
        // dropped. file is used only when no usable entry of files remains. For example, files=[a,
        // empty] with file=b yields [a] and b is ignored, while files absent with file=b yields
        // [b]. Nothing usable yields an empty list, which is still passed on.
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

        // Checked on the raw recordKind, trimmed and compared case-insensitively, so " upload "
        // counts as an upload.
        boolean isUpload = recordKind != null && "UPLOAD".equalsIgnoreCase(recordKind.trim());
        DocumentResponse created = documentService.createWithFiles(request, uploadFiles);
        // Branch order decides the message. An upload record wins even if the service also reports
        // an undoable submit. Next comes a delayed submit, then a draft because submitForApproval
        // was false, and only otherwise a plain submission.
        String msg;
        if (isUpload) {
            msg = "Document record filed";
        } else if (created.isCanUndoSubmit()) {
            msg = "Submit delayed — undo to keep as draft";
        } else if (!submitForApproval) {
            msg = "Request saved as draft";
        } else {
            msg = "Request submitted";
        }
        return ResponseEntity.ok(ApiResponse.success(msg, created));
    }

    /**
     * Counterpart to the delayed-submit case in upload: it cancels the pending submit through the
     * service and returns the document kept as a draft.
     */
    @PostMapping("/{id}/undo-submit")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<DocumentResponse>> undoSubmit(@PathVariable Long id) {
        return ResponseEntity.ok(ApiResponse.success(
                "Pending submit cancelled — request kept as draft",
                documentService.undoSubmit(id)));
    }

    /**
     * Collects parts with the same rule as upload, files first and file only as a fallback, then
     * appends them to the existing document id. An empty list is passed on unchanged.
     */
    @PostMapping(value = "/{id}/attachments", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<DocumentResponse>> appendAttachments(
            @PathVariable Long id,
            @RequestParam(value = "file", required = false) MultipartFile file,
            @RequestParam(value = "files", required = false) MultipartFile[] files) {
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
        return ResponseEntity.ok(ApiResponse.success("Files attached",
                documentService.appendFiles(id, uploadFiles)));
    }

    /**
     * Returns raw bytes rather than an ApiResponse. The inline disposition asks the browser to
     * display the file instead of downloading it. The stored content type is parsed as-is by
     * MediaType.parseMediaType, which throws on a malformed value.
     */
    @GetMapping("/{id}/content")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<byte[]> content(@PathVariable Long id) {
        var file = documentService.downloadContent(id);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + sanitize(file.getFilename()) + "\"")
                .contentType(MediaType.parseMediaType(file.getContentType()))
                .body(file.getBytes());
    }

    /**
     * Same response shape as content, for one attachment addressed by both the document id and the
     * attachmentId.
     */
    @GetMapping("/{id}/attachments/{attachmentId}/content")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<byte[]> attachmentContent(@PathVariable Long id,
                                                    @PathVariable Long attachmentId) {
        var file = documentService.downloadAttachmentContent(id, attachmentId);
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=\"" + sanitize(file.getFilename()) + "\"")
                .contentType(MediaType.parseMediaType(file.getContentType()))
                .body(file.getBytes());
    }

    @GetMapping("/{id}/stakeholders")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<List<StakeholderResponse>>> stakeholders(@PathVariable Long id) {
        return ResponseEntity.ok(ApiResponse.success(documentMessageService.listStakeholders(id)));
    }

    /**
     * visibility defaults to the string ALL and is forwarded unparsed to the service.
     */
    @GetMapping("/{id}/messages")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<List<DocumentMessageResponse>>> messages(
            @PathVariable Long id,
            @RequestParam(required = false, defaultValue = "ALL") String visibility) {
        return ResponseEntity.ok(ApiResponse.success(documentMessageService.listMessages(id, visibility)));
    }

    @PostMapping("/{id}/messages")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<DocumentMessageResponse>> postMessage(
            @PathVariable Long id,
            @Valid @RequestBody DocumentMessageRequest request) {
        return ResponseEntity.ok(ApiResponse.success("Message posted",
                documentMessageService.create(id, request)));
    }

    @GetMapping("/{id}/collaborators")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<List<DocumentCollaboratorResponse>>> collaborators(@PathVariable Long id) {
        return ResponseEntity.ok(ApiResponse.success(collaboratorService.list(id)));
    }

    @GetMapping("/{id}/collaborators/candidates")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<List<StakeholderResponse>>> collaboratorCandidates(@PathVariable Long id) {
        return ResponseEntity.ok(ApiResponse.success(collaboratorService.candidates(id)));
    }

    /**
     * The body is bean-validated before the call. At this layer, adding and removing collaborators
     * needs only DOCUMENT_VIEW.
     */
    @PostMapping("/{id}/collaborators")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<DocumentCollaboratorResponse>> addCollaborator(
            @PathVariable Long id,
            @Valid @RequestBody CollaboratorAddRequest request) {
        return ResponseEntity.ok(ApiResponse.success("Collaborator added",
                collaboratorService.add(id, request)));
    }

    /**
     * On success the data is null, so only the message tells the client what happened.
     */
    @DeleteMapping("/{id}/collaborators/{collaboratorId}")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<Void>> removeCollaborator(
            @PathVariable Long id,
            @PathVariable Long collaboratorId) {
        collaboratorService.remove(id, collaboratorId);
        return ResponseEntity.ok(ApiResponse.success("Collaborator removed", null));
    }

    /**
     * includeRemoved defaults to false and is forwarded as-is to the service.
     */
    @GetMapping("/{id}/signatures")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<List<DocumentSignatureResponse>>> signatures(
            @PathVariable Long id,
            @RequestParam(required = false, defaultValue = "false") boolean includeRemoved) {
        return ResponseEntity.ok(ApiResponse.success(signatureService.list(id, includeRemoved)));
    }

    @PostMapping("/{id}/signatures")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<DocumentSignatureResponse>> appendSignature(
            @PathVariable Long id,
            @Valid @RequestBody DocumentSignatureRequest request) {
        return ResponseEntity.ok(ApiResponse.success(
                "Signature appended",
                signatureService.append(id, request)));
    }

    /**
     * The literal path /signatures/me is more specific than /signatures/{signatureId}, so Spring
     * routes it here instead of trying to bind "me" as a Long id. The service, not the client,
     * decides which signature is removed.
     */
    @DeleteMapping("/{id}/signatures/me")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<Void>> removeOwnSignature(@PathVariable Long id) {
        signatureService.removeOwn(id);
        return ResponseEntity.ok(ApiResponse.success("Signature removed", null));
    }

    /**
     * Removes one signature chosen by the id in the path, scoped by the document id.
     */
    @DeleteMapping("/{id}/signatures/{signatureId}")
    @HasPermission(PermissionName.DOCUMENT_VIEW)
    public ResponseEntity<ApiResponse<Void>> removeSignature(
            @PathVariable Long id,
            @PathVariable Long signatureId) {
        signatureService.remove(id, signatureId);
        return ResponseEntity.ok(ApiResponse.success("Signature removed", null));
    }

    /**
     * Strips double quotes, CR and LF so the name cannot close the quoted filename or split the
     * Content-Disposition header into extra lines, and all other characters pass through
     * unchanged. A null name becomes "document". For example, a"b\r\n.pdf becomes ab.pdf.
     */
    private static String sanitize(String name) {
        if (name == null) {
            return "document";
        }
        return name.replace("\"", "").replace("\r", "").replace("\n", "");
    }
}
