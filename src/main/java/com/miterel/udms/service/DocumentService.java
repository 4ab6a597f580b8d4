/*
 * Manages document records in the database and their files in Mayan EDMS. It lists and pages
 * documents under per-user visibility rules, creates requests or filed records with uploaded files
 * or an external URL, appends supporting files, serves downloads and builds response DTOs.
 * Creation checks category, kind, owner, department, library placement and every file before the
 * first save or Mayan upload, then saves the DocumentLink, stores attachments and hands submitted
 * requests to ApprovalService. Mayan ids prefixed LOCAL- or EXTERNAL- mark records with no file in
 * Mayan, and attachment storage, downloads and responses all test those same prefixes. Visibility
 * is decided twice: as a JPA Specification for lists and as canViewDocument for single documents,
 * and both start from isPrivileged.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.DocumentAttachmentResponse;
import com.miterel.udms.dto.DocumentCreateRequest;
import com.miterel.udms.dto.DocumentResponse;
import com.miterel.udms.dto.MayanFileBytes;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.enums.ApprovalStatus;
import com.miterel.udms.enums.ConfidentialityLevel;
import com.miterel.udms.enums.DocumentRecordKind;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.enums.RecordLibraryScope;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.AllowedFileType;
import com.miterel.udms.model.ApprovalLevelStep;
import com.miterel.udms.model.ApprovalRequest;
import com.miterel.udms.model.Department;
import com.miterel.udms.model.DocumentAttachment;
import com.miterel.udms.model.DocumentCategory;
import com.miterel.udms.model.DocumentCollaborator;
import com.miterel.udms.model.DocumentLink;
import com.miterel.udms.model.RecordFolder;
import com.miterel.udms.model.RecordLibrary;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.ApprovalLevelStepRepo;
import com.miterel.udms.repo.ApprovalRequestRepo;
import com.miterel.udms.repo.DepartmentRepo;
import com.miterel.udms.repo.DocumentAttachmentRepo;
import com.miterel.udms.repo.DocumentCategoryRepo;
import com.miterel.udms.repo.DocumentCollaboratorRepo;
import com.miterel.udms.repo.DocumentLinkRepo;
import com.miterel.udms.repo.PaymentTransactionRepo;
import com.miterel.udms.repo.UserAccountRepo;
import com.miterel.udms.security.RequestContext;

import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Subquery;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * The service keeps no per-call state in fields. Each call reads the caller from
 * CurrentUserService and reads permissions from RequestContext.
 */
@Service
public class DocumentService {

    private final DocumentLinkRepo documentLinkRepo;
    private final DocumentCategoryRepo documentCategoryRepo;
    private final DepartmentRepo departmentRepo;
    private final UserAccountRepo userAccountRepo;
    private final ApprovalService approvalService;
    private final ApprovalRequestRepo approvalRequestRepo;
    private final ApprovalLevelStepRepo approvalLevelStepRepo;
    private final DocumentCollaboratorRepo collaboratorRepo;
    private final DocumentCategoryService documentCategoryService;
    private final AuditService auditService;
    private final CurrentUserService currentUserService;
    private final MayanIntegrationService mayanIntegrationService;
    private final FileTypeService fileTypeService;
    private final PaymentTransactionRepo paymentTransactionRepo;
    private final DocumentAttachmentRepo documentAttachmentRepo;
    private final AppSettingsService appSettingsService;
    private final RecordLibraryService recordLibraryService;

    public DocumentService(
            DocumentLinkRepo documentLinkRepo,
            DocumentCategoryRepo documentCategoryRepo,
            DepartmentRepo departmentRepo,
            UserAccountRepo userAccountRepo,
            ApprovalService approvalService,
            ApprovalRequestRepo approvalRequestRepo,
            ApprovalLevelStepRepo approvalLevelStepRepo,
            DocumentCollaboratorRepo collaboratorRepo,
            DocumentCategoryService documentCategoryService,
            AuditService auditService,
            CurrentUserService currentUserService,
            MayanIntegrationService mayanIntegrationService,
            FileTypeService fileTypeService,
            PaymentTransactionRepo paymentTransactionRepo,
            DocumentAttachmentRepo documentAttachmentRepo,
            AppSettingsService appSettingsService,
            @Lazy RecordLibraryService recordLibraryService
    ) {
        this.documentLinkRepo = documentLinkRepo;
        this.documentCategoryRepo = documentCategoryRepo;
        this.departmentRepo = departmentRepo;
        this.userAccountRepo = userAccountRepo;
        this.approvalService = approvalService;
        this.approvalRequestRepo = approvalRequestRepo;
        this.approvalLevelStepRepo = approvalLevelStepRepo;
        this.collaboratorRepo = collaboratorRepo;
        this.documentCategoryService = documentCategoryService;
        this.auditService = auditService;
        this.currentUserService = currentUserService;
        this.mayanIntegrationService = mayanIntegrationService;
        this.fileTypeService = fileTypeService;
        this.paymentTransactionRepo = paymentTransactionRepo;
        this.documentAttachmentRepo = documentAttachmentRepo;
        this.appSettingsService = appSettingsService;
        this.recordLibraryService = recordLibraryService;
    }

    /**
     * Returns every visible request, including rows with no record kind, that matches the category
     * name and the search text. The result is unpaged, sorted newest first by createdAt, with id
     * descending breaking ties. Items skip the attachment list and fetch only an attachment count.
     */
    public List<DocumentResponse> list(String categoryName, String search) {
        UserAccount me = currentUserService.requireCurrentUser();
        return documentLinkRepo.findAll(
                        documentListSpec(me, categoryName, null, search, null, DocumentRecordKind.REQUEST),
                        Sort.by(Sort.Direction.DESC, "createdAt").and(Sort.by("id").descending())).stream()
                .map(d -> toResponse(d, false))
                .toList();
    }

    public PageResponse<DocumentResponse> search(String categoryName,
                                                 Long categoryId,
                                                 String search,
                                                 Long departmentId,
                                                 DocumentRecordKind kind,
                                                 int page,
                                                 int size) {
        UserAccount me = currentUserService.requireCurrentUser();
        // Clamps paging so callers cannot ask for an unbounded page. For example, page -3 becomes
        // 0, size 0 becomes 1 and size 500 becomes 100.
        int p = Math.max(page, 0);
        int s = Math.min(Math.max(size, 1), 100);
        Page<DocumentLink> result = documentLinkRepo.findAll(
                documentListSpec(me, categoryName, categoryId, search, departmentId, kind),
                PageRequest.of(p, s, Sort.by(Sort.Direction.DESC, "createdAt").and(Sort.by("id").descending())));
        List<DocumentResponse> items = result.getContent().stream()
                .map(d -> toResponse(d, false))
                .toList();
        // Page number and size are read back from Spring's Page, so they report the clamped values
        // rather than the raw arguments.
        return new PageResponse<>(items, result.getNumber(), result.getSize(), result.getTotalElements(),
                result.getTotalPages());
    }

    /**
     * Builds a single AND of predicates that is evaluated in SQL. It covers record kind, category
     * (an id wins over a name), department, a case-insensitive substring search over title or
     * reference number, and, for non-privileged users, an access rule. A blank categoryName, or
     * "All" in any case, disables the name filter.
     */
    private Specification<DocumentLink> documentListSpec(UserAccount me,
                                                         String categoryName,
                                                         Long categoryId,
                                                         String search,
                                                         Long departmentId,
                                                         DocumentRecordKind kind) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Rows without a record kind are treated as requests
            DocumentRecordKind effectiveKind = kind != null ? kind : DocumentRecordKind.REQUEST;
            // A REQUEST filter also matches rows whose recordKind is null. Any other kind must
            // match exactly.
            if (effectiveKind == DocumentRecordKind.REQUEST) {
                predicates.add(cb.or(
                        cb.equal(root.get("recordKind"), DocumentRecordKind.REQUEST),
                        cb.isNull(root.get("recordKind"))));
            } else {
                predicates.add(cb.equal(root.get("recordKind"), effectiveKind));
            }

            if (categoryId != null) {
                // Filtering by category id uses the foreign key directly. A name is compared only
                // when no id is given, lower-cased on both sides.
                predicates.add(cb.equal(root.get("category").get("id"), categoryId));
            } else if (StringUtils.hasText(categoryName) && !"All".equalsIgnoreCase(categoryName.trim())) {
                predicates.add(cb.equal(cb.lower(root.get("category").get("name")),
                        categoryName.trim().toLowerCase(Locale.ROOT)));
            }

            // The department filter narrows only the rows returned. Visibility still comes from
            // the access rule below, not from this filter.
            if (departmentId != null) {
                predicates.add(cb.equal(root.get("department").get("id"), departmentId));
            }

            if (StringUtils.hasText(search)) {
                // Wraps the trimmed, lower-cased term in wildcards, so "trans" matches a title
                // such as "Official Transcript" or any reference number containing it.
                String like = "%" + search.trim().toLowerCase(Locale.ROOT) + "%";
                predicates.add(cb.or(
                        cb.like(cb.lower(root.get("title")), like),
                        cb.like(cb.lower(root.get("referenceNumber")), like)));
            }

            // Privileged users get no access predicate and see every row that passes the filters
            // above.
            if (!isPrivileged(me)) {
                // Students see only documents they own or collaborate on, never public or
                // same-department ones.
                boolean student = me.getRole() != null
                        && UniversityRole.STUDENT.name().equals(me.getRole().getCode());

                // Documents shared with the user or their role through a collaborator entry
                Subquery<Long> collab = query.subquery(Long.class);
                var collabRoot = collab.from(DocumentCollaborator.class);
                List<Predicate> collabMatch = new ArrayList<>();
                // Correlates the subquery to the outer document row. Any one of the view, modify
                // or delete flags counts as access.
                collabMatch.add(cb.equal(collabRoot.get("document").get("id"), root.get("id")));
                collabMatch.add(cb.or(
                        cb.isTrue(collabRoot.get("canView")),
                        cb.isTrue(collabRoot.get("canModify")),
                        cb.isTrue(collabRoot.get("canDelete"))));

                // A collaborator entry matches on the user's own id or, when the user has a role,
                // on that role's id. Without a role, only direct user entries count.
                List<Predicate> principalMatch = new ArrayList<>();
                principalMatch.add(cb.equal(collabRoot.get("user").get("id"), me.getId()));
                if (me.getRole() != null) {
                    principalMatch.add(cb.equal(collabRoot.get("role").get("id"), me.getRole().getId()));
                }
                collabMatch.add(cb.or(principalMatch.toArray(Predicate[]::new)));
                collab.select(collabRoot.get("id")).where(collabMatch.toArray(Predicate[]::new));

                // The student rule has just two branches: ownership or a matching collaborator
                // entry.
                if (student) {
                    predicates.add(cb.or(
                            cb.equal(root.get("owner").get("id"), me.getId()),
                            cb.exists(collab)));
                } else {
                    // Non-students can reach a document in four ways: by owning it, through a
                    // collaborator entry, because it is a PUBLIC document outside any library, or
                    // because it is a same-department document outside any library.
                    List<Predicate> access = new ArrayList<>();
                    access.add(cb.equal(root.get("owner").get("id"), me.getId()));
                    access.add(cb.exists(collab));
                    // Library records are not shared by confidentiality or department (see canViewDocument)
                    Predicate loose = cb.isNull(root.get("library"));
                    access.add(cb.and(loose, cb.equal(root.get("confidentiality"), ConfidentialityLevel.PUBLIC)));
                    // Same-department access excludes HIGHLY_RESTRICTED documents. A user without
                    // a department gets only the owner, collaborator and public paths.
                    if (me.getDepartment() != null) {
                        access.add(cb.and(loose,
                                cb.equal(root.get("department").get("id"), me.getDepartment().getId()),
                                cb.notEqual(root.get("confidentiality"), ConfidentialityLevel.HIGHLY_RESTRICTED)));
                    }
                    predicates.add(cb.or(access.toArray(Predicate[]::new)));
                }
            }

            // The kind predicate is always added, so this conjunction is never empty.
            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

    /**
     * Creates a document without uploaded files. An UPLOAD record then needs an external URL,
     * which createInternal checks.
     */
    @Transactional
    public DocumentResponse create(DocumentCreateRequest request) {
        return createInternal(request, List.of());
    }

    /**
     * Wraps one optional file. A null or empty file is dropped, so the call then behaves exactly
     * like create.
     */
    @Transactional
    public DocumentResponse createWithFile(DocumentCreateRequest request, MultipartFile file) {
        List<MultipartFile> files = new ArrayList<>();
        if (file != null && !file.isEmpty()) {
            files.add(file);
        }
        return createInternal(request, files);
    }

    /**
     * A null list is treated as no files. Null or empty entries inside the list are removed later
     * by normalizeUploads.
     */
    @Transactional
    public DocumentResponse createWithFiles(DocumentCreateRequest request, List<MultipartFile> files) {
        return createInternal(request, files != null ? files : List.of());
    }

    /**
     * Shared creation path for the three public create methods, run inside their transaction.
     * Every validation step below throws before the first Mayan upload or database save. The first
     * file is uploaded to Mayan before the DocumentLink row is saved, and the other files are
     * uploaded after it.
     */
    private DocumentResponse createInternal(DocumentCreateRequest request, List<MultipartFile> files) {
        UserAccount actor = currentUserService.requireCurrentUser();
        DocumentCategory category = documentCategoryRepo.findById(request.getCategoryId())
                .orElseThrow(() -> new UdmsNotFoundException("Category not found"));
        documentCategoryService.assertCallerMayUseCategory(category);

        DocumentRecordKind kind = parseRecordKind(request.getRecordKind());
        // Passes whether the kind is REQUEST. DocumentCategoryService decides whether the category
        // accepts that kind of use.
        documentCategoryService.assertCategoryUsage(category, kind == DocumentRecordKind.REQUEST);

        boolean placingInLibrary = request.getLibraryId() != null;
        // Filing an UPLOAD record outside a library needs DOCUMENT_RECORD_MANAGE or
        // DOCUMENT_MANAGE. Library placements skip this check and go through
        // resolveWritablePlacement instead.
        if (kind == DocumentRecordKind.UPLOAD
                && !placingInLibrary
                && !RequestContext.get().hasPermission(PermissionName.DOCUMENT_RECORD_MANAGE.name())
                && !RequestContext.get().hasPermission(PermissionName.DOCUMENT_MANAGE.name())) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "FORBIDDEN", "You do not have permission to file document records");
        }

        // A filed record needs an explicitly chosen active owner of any role. A request defaults
        // to the actor and allows another owner only under resolveOwner's rules.
        UserAccount owner = kind == DocumentRecordKind.UPLOAD
                ? resolveRecordOwner(actor, request)
                : resolveOwner(actor, request);
        // With no department id in the request, the department comes from the owner, not the
        // actor. For a request raised on behalf of a student, that is the student's department.
        Department department = resolveDepartment(request.getDepartmentId(), owner);

        RecordLibrary library = null;
        RecordFolder folder = null;
        // Only UPLOAD records may go into a library. A request that sends a libraryId gets a 400
        // error, even when it carries no folder.
        if (placingInLibrary) {
            if (kind != DocumentRecordKind.UPLOAD) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "LIBRARY_UPLOAD_ONLY",
                        "Only filed document records can be placed in a library folder");
            }
            RecordLibraryService.LibraryPlacement placement =
                    recordLibraryService.resolveWritablePlacement(request.getLibraryId(), request.getFolderId());
            library = placement.library();
            folder = placement.folder();
        }

        // Empty file parts are dropped before counting. With a limit of 5, six real files fail,
        // while five files plus an empty part pass.
        List<MultipartFile> uploads = normalizeUploads(files);
        int maxFiles = appSettingsService.getUploadMaxFiles();
        if (uploads.size() > maxFiles) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "TOO_MANY_FILES",
                    "You can upload at most " + maxFiles + " supporting document(s)");
        }

        String externalUrl = normalizeExternalUrl(request.getExternalUrl());
        // An UPLOAD record must carry content: at least one file, a URL, or both. A request may
        // have neither.
        if (kind == DocumentRecordKind.UPLOAD && uploads.isEmpty() && !StringUtils.hasText(externalUrl)) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "FILE_OR_URL",
                    "Provide a file upload and/or an external document URL");
        }

        AllowedFileType primaryType = null;
        List<PreparedUpload> prepared = new ArrayList<>();
        // Each file is read and validated here before anything is stored, so one bad file rejects
        // the whole creation. primaryType keeps the first file's allowed type.
        for (MultipartFile file : uploads) {
            PreparedUpload item = prepareUpload(file, null);
            prepared.add(item);
            if (primaryType == null) {
                primaryType = item.allowedType();
            }
        }

        DocumentLink link = new DocumentLink();
        // The reference number is AMU-, then the current epoch second, a hyphen, and the first six
        // characters of a random UUID in upper case. Two documents created in the same second
        // differ only in those six characters.
        link.setReferenceNumber("AMU-" + Instant.now().getEpochSecond() + "-"
                + UUID.randomUUID().toString().substring(0, 6).toUpperCase());
        link.setTitle(request.getTitle().trim());
        link.setRecordKind(kind);
        link.setExternalUrl(externalUrl);

        // Storage takes one of three paths. With files, the first file goes to Mayan as the
        // primary. With only a URL, an EXTERNAL- id is minted. Otherwise a LOCAL- id marks a
        // record that holds metadata only.
        if (!prepared.isEmpty()) {
            PreparedUpload first = prepared.get(0);
            // A blank original name falls back to the reference number, a dot, and the allowed
            // type's extension. If no type is known, the extension is bin.
            String filename = first.originalFilename() != null && !first.originalFilename().isBlank()
                    ? first.originalFilename()
                    : link.getReferenceNumber() + "."
                    + (first.allowedType() != null ? first.allowedType().getExtension() : "bin");
            // When the Mayan upload yields no id, a LOCAL- id is stored instead.
            // persistAttachments then treats the parent as still needing a primary file and
            // uploads the first attachment again under its own reference.
            String mayanId = mayanIntegrationService.uploadDocument(
                    link.getTitle(), link.getReferenceNumber(), category.getName(),
                    filename, first.contentType(), first.bytes()
            ).orElseGet(() -> "LOCAL-" + UUID.randomUUID());
            link.setMayanDocumentId(mayanId);
            // The size label is computed from the bytes actually received. Any fileSizeLabel sent
            // in the request is ignored on this path.
            link.setFileSizeLabel(formatSize(first.bytes().length));
            link.setFileType(first.allowedType() != null
                    ? first.allowedType().getCode()
                    : inferFileTypeCode(filename, first.contentType(), null));
            link.setOriginalFilename(filename);
            link.setContentType(first.contentType());
        } else if (StringUtils.hasText(externalUrl)) {
            link.setMayanDocumentId("EXTERNAL-" + UUID.randomUUID());
            // For URL-only documents, the caller's file type is upper-cased, and it defaults to
            // "URL" when none is given.
            link.setFileType(request.getFileType() != null
                    ? request.getFileType().toUpperCase(Locale.ROOT)
                    : "URL");
            if (request.getFileSizeLabel() != null) {
                link.setFileSizeLabel(request.getFileSizeLabel());
            }
        } else {
            // This path is reachable only for requests, since an UPLOAD with neither a file nor a
            // URL was rejected above.
            link.setMayanDocumentId("LOCAL-" + UUID.randomUUID());
            if (request.getFileSizeLabel() != null) {
                link.setFileSizeLabel(request.getFileSizeLabel());
            }
            if (request.getFileType() != null && !request.getFileType().isBlank()) {
                link.setFileType(request.getFileType().toUpperCase(Locale.ROOT));
            }
        }

        link.setCategory(category);
        link.setDepartment(department);
        // Confidentiality defaults to INTERNAL, and urgency below defaults to "normal". The
        // urgency text is lower-cased.
        link.setConfidentiality(request.getConfidentiality() != null ? request.getConfidentiality() : ConfidentialityLevel.INTERNAL);
        if (link.getFileType() == null && primaryType != null) {
            link.setFileType(primaryType.getCode());
        }
        link.setUrgency(request.getUrgency() != null ? request.getUrgency().toLowerCase(Locale.ROOT) : "normal");
        link.setOwner(owner);
        if (library != null) {
            link.setLibrary(library);
            link.setFolder(folder);
        }

        boolean needsPayment = false;
        // Filed records are approved on creation and never enter the approval flow. Only a
        // submitted request whose category requires payment and has a positive price waits for
        // payment, so a price of 0 or null goes straight to approval.
        if (kind == DocumentRecordKind.UPLOAD) {
            link.setApprovalStatus(ApprovalStatus.APPROVED);
            link.setStageLabel(request.getStageLabel() != null ? request.getStageLabel() : "Filed");
        } else {
            link.setStageLabel(request.getStageLabel() != null ? request.getStageLabel() : "Submitted");
            needsPayment = request.isSubmitForApproval()
                    && category.isPaymentRequired()
                    && category.getCurrentPrice() != null
                    && category.getCurrentPrice().compareTo(BigDecimal.ZERO) > 0;
            // An unsubmitted request shows "Draft" unless the caller gave a stage label. This
            // replaces the "Submitted" default set just above.
            if (!request.isSubmitForApproval()) {
                link.setApprovalStatus(ApprovalStatus.DRAFT);
                if (request.getStageLabel() == null) {
                    link.setStageLabel("Draft");
                }
            } else if (needsPayment) {
                // The "Awaiting payment" label overrides any stage label the caller sent. Approval
                // is not scheduled on this path.
                link.setApprovalStatus(ApprovalStatus.AWAITING_PAYMENT);
                link.setStageLabel("Awaiting payment");
            } else {
                // A submitted request stays DRAFT at this point. ApprovalService.scheduleOrSubmit,
                // called after the save, moves it on.
                link.setApprovalStatus(ApprovalStatus.DRAFT);
            }
        }

        // The link is saved before its attachments, because persistAttachments counts rows by the
        // saved document id and each attachment references that document.
        DocumentLink saved = documentLinkRepo.save(link);
        persistAttachments(saved, prepared, category);

        // Only submitted requests that need no payment go to ApprovalService now. Its return value
        // replaces saved for the audit entry and the response.
        if (kind == DocumentRecordKind.REQUEST && request.isSubmitForApproval() && !needsPayment) {
            saved = approvalService.scheduleOrSubmit(saved, owner, request.getSetupId());
        }
        // When acting for someone else, the audit text reads like "REF · Title on behalf of
        // student1 files=2". The URL part appears only when a URL was given.
        String actorNote = actor.getId().equals(owner.getId()) ? "" : " on behalf of " + owner.getUsername();
        auditService.record(
                kind == DocumentRecordKind.UPLOAD ? "DOCUMENT_RECORD_CREATE" : "DOCUMENT_CREATE",
                actor.getUsername(),
                saved.getReferenceNumber() + " · " + saved.getTitle() + actorNote
                        + (StringUtils.hasText(externalUrl) ? " url=" + externalUrl : "")
                        + (prepared.isEmpty() ? "" : " files=" + prepared.size()));
        return toResponse(saved);
    }

    /**
     * Adds supporting files to an existing request. The view check runs first, so a hidden
     * document gives 403 before any edit rule is evaluated. assertCanAppendFiles then explains why
     * editing is refused.
     */
    @Transactional
    public DocumentResponse appendFiles(Long documentId, List<MultipartFile> files) {
        UserAccount me = currentUserService.requireCurrentUser();
        DocumentLink document = documentLinkRepo.findById(documentId)
                .orElseThrow(() -> new UdmsNotFoundException("Document not found"));
        if (!canViewDocument(me, document)) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "FORBIDDEN", "You cannot view this document");
        }
        assertCanAppendFiles(me, document);

        List<MultipartFile> uploads = normalizeUploads(files);
        if (uploads.isEmpty()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "NO_FILES", "Attach at least one file");
        }
        // The limit covers stored plus new attachments. With 3 stored, 3 new and a limit of 5, the
        // total is 6, which is over 5, so the append fails before any file is read.
        long existing = documentAttachmentRepo.countByDocumentId(document.getId());
        int maxFiles = appSettingsService.getUploadMaxFiles();
        if (existing + uploads.size() > maxFiles) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "TOO_MANY_FILES",
                    "You can attach at most " + maxFiles + " supporting document(s) (already have " + existing + ")");
        }
        List<PreparedUpload> prepared = new ArrayList<>();
        for (MultipartFile file : uploads) {
            prepared.add(prepareUpload(file, null));
        }
        // Attachments are uploaded under the document's current category name.
        DocumentCategory category = document.getCategory();
        persistAttachments(document, prepared, category);
        // Re-reads the document, because persistAttachments may have saved a new primary Mayan id
        // on it. Falls back to the in-memory object if the row is not found.
        DocumentLink refreshed = documentLinkRepo.findById(document.getId()).orElse(document);
        auditService.record("DOCUMENT_APPEND_FILES", me.getUsername(),
                refreshed.getReferenceNumber() + " · +" + prepared.size() + " file(s)");
        return toResponse(refreshed);
    }

    /**
     * Repeats the checks of canAppendFilesFlag only to choose the error. A non-request gives 400
     * NOT_A_REQUEST, and a status other than RETURNED, REJECTED or DRAFT gives 409 NOT_EDITABLE.
     * When both pass, the caller fails the identity rule and gets 403.
     */
    private void assertCanAppendFiles(UserAccount me, DocumentLink document) {
        if (!canAppendFilesFlag(me, document)) {
            DocumentRecordKind kind = document.getRecordKind() != null
                    ? document.getRecordKind()
                    : DocumentRecordKind.REQUEST;
            if (kind != DocumentRecordKind.REQUEST) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "NOT_A_REQUEST",
                        "Only document requests can receive appended supporting files here");
            }
            ApprovalStatus status = document.getApprovalStatus();
            if (status != ApprovalStatus.RETURNED && status != ApprovalStatus.REJECTED && status != ApprovalStatus.DRAFT) {
                throw new UdmsException(HttpStatus.CONFLICT, "NOT_EDITABLE",
                        "Files can only be added while the request is returned, rejected, or still a draft");
            }
            throw new UdmsException(HttpStatus.FORBIDDEN, "FORBIDDEN",
                    "Only the document owner or requester can append files");
        }
    }

    /**
     * The document must be a request (a null kind counts as one) in RETURNED, REJECTED or DRAFT
     * status. After that, privileged users, the owner, or the requester of the latest approval
     * request qualify. The result is used both to enforce appends and for the canAppendFiles
     * response flag.
     */
    private boolean canAppendFilesFlag(UserAccount me, DocumentLink document) {
        DocumentRecordKind kind = document.getRecordKind() != null
                ? document.getRecordKind()
                : DocumentRecordKind.REQUEST;
        if (kind != DocumentRecordKind.REQUEST) {
            return false;
        }
        ApprovalStatus status = document.getApprovalStatus();
        if (status != ApprovalStatus.RETURNED && status != ApprovalStatus.REJECTED && status != ApprovalStatus.DRAFT) {
            return false;
        }
        if (isPrivileged(me)) {
            return true;
        }
        if (document.getOwner() != null && document.getOwner().getId().equals(me.getId())) {
            return true;
        }
        // Only the most recent approval request's requester counts, so an earlier requester loses
        // the right once a newer request exists.
        List<ApprovalRequest> reqs = approvalRequestRepo.findByDocumentLinkIdOrderByCreatedAtDesc(document.getId());
        return !reqs.isEmpty()
                && reqs.get(0).getRequestedBy() != null
                && reqs.get(0).getRequestedBy().getId().equals(me.getId());
    }

    /**
     * Stores one DocumentAttachment per prepared file, with sort order continuing after the
     * existing attachments. Each file is uploaded to Mayan, except a new document's first file,
     * which was already uploaded as the primary. If the parent has no Mayan id yet, the first id
     * obtained here becomes its primary, even a LOCAL- fallback.
     */
    private void persistAttachments(DocumentLink saved, List<PreparedUpload> prepared, DocumentCategory category) {
        if (prepared == null || prepared.isEmpty()) {
            return;
        }
        String categoryName = category != null ? category.getName() : null;
        // Sort order continues from the current count. With 2 attachments stored, the new files
        // get 2, 3 and so on.
        int orderStart = (int) documentAttachmentRepo.countByDocumentId(saved.getId());
        int order = orderStart;
        // The parent document takes the first real Mayan upload as its primary file if it has none yet
        boolean parentNeedsPrimary = saved.getMayanDocumentId() == null
                || saved.getMayanDocumentId().startsWith("LOCAL-")
                || saved.getMayanDocumentId().startsWith("EXTERNAL-");

        for (PreparedUpload item : prepared) {
            // sort is taken before the increment, so the first new file gets orderStart itself.
            int sort = order++;
            DocumentAttachment attachment = new DocumentAttachment();
            attachment.setDocument(saved);
            attachment.setSortOrder(sort);
            attachment.setOriginalFilename(item.originalFilename());
            attachment.setContentType(item.contentType());
            attachment.setFileType(item.allowedType() != null
                    ? item.allowedType().getCode()
                    : inferFileTypeCode(item.originalFilename(), item.contentType(), null));
            attachment.setFileSizeLabel(formatSize(item.bytes().length));

            // The first file of a new document was already uploaded as the parent's primary file
            if (sort == 0 && !parentNeedsPrimary && saved.getMayanDocumentId() != null
                    && !saved.getMayanDocumentId().startsWith("LOCAL-")
                    && !saved.getMayanDocumentId().startsWith("EXTERNAL-")
                    && orderStart == 0) {
                attachment.setMayanDocumentId(saved.getMayanDocumentId());
            } else {
                // A nameless file falls back to the reference number, its one-based position and a
                // .bin extension, for example REF-1.bin.
                String filename = item.originalFilename() != null && !item.originalFilename().isBlank()
                        ? item.originalFilename()
                        : saved.getReferenceNumber() + "-" + (sort + 1) + ".bin";
                // The Mayan title gains " · file N", with N = sort + 1, except for the first file
                // of an empty list. The Mayan reference always gets a -N suffix, so the third file
                // is stored as REF-3.
                String mayanId = mayanIntegrationService.uploadDocument(
                        saved.getTitle() + (sort == 0 && orderStart == 0 ? "" : " · file " + (sort + 1)),
                        saved.getReferenceNumber() + "-" + (sort + 1),
                        categoryName,
                        filename,
                        item.contentType(),
                        item.bytes()
                ).orElseGet(() -> "LOCAL-" + UUID.randomUUID());
                attachment.setMayanDocumentId(mayanId);

                // The first upload replaces a null, LOCAL- or EXTERNAL- parent id and copies its
                // type and size onto the parent. After a successful upload, a URL-only document
                // then reports MAYAN as its storage location.
                if (parentNeedsPrimary) {
                    saved.setMayanDocumentId(mayanId);
                    saved.setFileType(attachment.getFileType());
                    saved.setFileSizeLabel(attachment.getFileSizeLabel());
                    documentLinkRepo.save(saved);
                    parentNeedsPrimary = false;
                }
            }
            documentAttachmentRepo.save(attachment);
        }
    }

    /**
     * Removes null and empty parts. An empty or null input returns an immutable empty list.
     */
    private List<MultipartFile> normalizeUploads(List<MultipartFile> files) {
        if (files == null || files.isEmpty()) {
            return List.of();
        }
        return files.stream()
                .filter(f -> f != null && !f.isEmpty())
                .toList();
    }

    /**
     * Reads the whole file into memory and infers its type code. FileTypeService must then accept
     * that code as an active type before the size bounds are applied. The caller's preferred type,
     * when given, overrides inference.
     */
    private PreparedUpload prepareUpload(MultipartFile file, AllowedFileType preferred) {
        byte[] bytes;
        try {
            bytes = file.getBytes();
        } catch (Exception ex) {
            // Any read failure, including an IOException, becomes a 400 FILE_READ error.
            throw new UdmsException(HttpStatus.BAD_REQUEST, "FILE_READ", "Could not read uploaded file");
        }

        String originalFilename = file.getOriginalFilename();
        String contentType = file.getContentType();
        String inferredCode = inferFileTypeCode(originalFilename, contentType, preferred);
        AllowedFileType allowedType = fileTypeService.requireActiveByCode(inferredCode);

        // The lower bound is in KB: a minimum of 10 allows 10,240 bytes and up. The upper bound is
        // the smaller of the global and per-type MB limits: a global 20 and a type limit of 5
        // allow at most 5,242,880 bytes, and the message reports 5 MB.
        long minBytes = appSettingsService.getUploadMinSizeKb() * 1024L;
        long globalMaxBytes = appSettingsService.getUploadMaxSizeMb() * 1024L * 1024L;
        long typeMaxBytes = allowedType.getMaxSizeMb() * 1024L * 1024L;
        long maxBytes = Math.min(globalMaxBytes, typeMaxBytes);

        if (bytes.length < minBytes) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "FILE_TOO_SMALL",
                    "File is below the minimum size of " + appSettingsService.getUploadMinSizeKb() + " KB");
        }
        if (bytes.length > maxBytes) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "FILE_TOO_LARGE",
                    "File exceeds max size of " + (maxBytes / (1024 * 1024)) + " MB");
        }
        // A missing client content type is replaced by the allowed type's MIME type before it
        // reaches Mayan and the attachment row.
        if (contentType == null || contentType.isBlank()) {
            contentType = allowedType.getMimeType();
        }
        return new PreparedUpload(bytes, originalFilename, contentType, allowedType);
    }

    /**
     * Carries a validated file's bytes and metadata from validation to storage. Each file is read
     * once and then reused for the Mayan upload, the size label and the attachment row.
     */
    private record PreparedUpload(
            byte[] bytes,
            String originalFilename,
            String contentType,
            AllowedFileType allowedType
    ) {}

    /**
     * Null or blank means REQUEST. Other text is trimmed and upper-cased before matching, so "
     * upload " gives UPLOAD, while an unknown name gives 400 RECORD_KIND.
     */
    private static DocumentRecordKind parseRecordKind(String raw) {
        if (raw == null || raw.isBlank()) {
            return DocumentRecordKind.REQUEST;
        }
        try {
            return DocumentRecordKind.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "RECORD_KIND",
                    "recordKind must be REQUEST or UPLOAD");
        }
    }

    private static String normalizeExternalUrl(String raw) {
        if (!StringUtils.hasText(raw)) {
            return null;
        }
        String url = raw.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "EXTERNAL_URL",
                    "External URL must start with http:// or https://");
        }
        if (url.length() > 2000) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "EXTERNAL_URL", "External URL is too long");
        }
        return url;
    }

    /**
     * ownerUserId takes precedence over assignToUserId. A filed record always needs an explicit,
     * existing, active owner, even when that owner is the actor. The owner's role is not checked.
     */
    private UserAccount resolveRecordOwner(UserAccount actor, DocumentCreateRequest request) {
        Long ownerUserId = request.getOwnerUserId() != null
                ? request.getOwnerUserId()
                : request.getAssignToUserId();
        if (ownerUserId == null) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "OWNER_REQUIRED",
                    "Select the person this document record belongs to");
        }
        UserAccount target = userAccountRepo.findById(ownerUserId)
                .orElseThrow(() -> new UdmsNotFoundException("Owner user not found"));
        if (!target.isActive()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "INACTIVE", "Selected user is inactive");
        }
        return target;
    }

    /**
     * With no target, or with the actor as target, the actor owns the request. Otherwise students
     * are refused, and other non-privileged callers need DOCUMENT_CREATE. The target must then
     * exist, be active and hold the student role.
     */
    private UserAccount resolveOwner(UserAccount actor, DocumentCreateRequest request) {
        Long ownerUserId = request.getOwnerUserId() != null
                ? request.getOwnerUserId()
                : request.getAssignToUserId();
        boolean actorIsStudent = actor.getRole() != null
                && UniversityRole.STUDENT.name().equals(actor.getRole().getCode());
        if (ownerUserId == null || ownerUserId.equals(actor.getId())) {
            return actor;
        }
        if (actorIsStudent) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "OWNER_OVERRIDE",
                    "Students can only raise requests for themselves");
        }
        if (!isPrivileged(actor) && !RequestContext.get().hasPermission(PermissionName.DOCUMENT_CREATE.name())) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "OWNER_OVERRIDE",
                    "You cannot raise a request on behalf of another user");
        }
        UserAccount target = userAccountRepo.findById(ownerUserId)
                .orElseThrow(() -> new UdmsNotFoundException("Owner user not found"));
        if (!target.isActive()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "INACTIVE", "Selected student is inactive");
        }
        // Staff may raise requests only on behalf of student accounts. A target with no role is
        // refused as well.
        if (target.getRole() == null || !UniversityRole.STUDENT.name().equals(target.getRole().getCode())) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "NOT_STUDENT",
                    "Requests on behalf of others must target a student account");
        }
        return target;
    }

    /**
     * Visibility is checked first. A null, LOCAL- or EXTERNAL- id means nothing is in Mayan and
     * gives 404 NO_MAYAN_FILE, with a message that depends on whether a URL is set. A Mayan id
     * whose latest file cannot be fetched gives 404 MAYAN_FILE_MISSING.
     */
    public MayanFileBytes downloadContent(Long id) {
        DocumentLink document = requireAccessible(id);
        String mayanId = document.getMayanDocumentId();
        if (mayanId == null || mayanId.startsWith("LOCAL-") || mayanId.startsWith("EXTERNAL-")) {
            throw new UdmsException(HttpStatus.NOT_FOUND, "NO_MAYAN_FILE",
                    StringUtils.hasText(document.getExternalUrl())
                            ? "This document is hosted at an external URL — open the link to preview"
                            : "Document file is not stored in Mayan yet (local metadata only)");
        }
        return mayanIntegrationService.downloadLatestFile(mayanId)
                .orElseThrow(() -> new UdmsException(HttpStatus.NOT_FOUND, "MAYAN_FILE_MISSING",
                        "Could not download file from Mayan EDMS"));
    }

    /**
     * Access is checked on the parent document. The attachment lookup is scoped by both ids, so an
     * attachment id belonging to another document is reported as not found.
     */
    public MayanFileBytes downloadAttachmentContent(Long documentId, Long attachmentId) {
        requireAccessible(documentId);
        DocumentAttachment attachment = documentAttachmentRepo
                .findByIdAndDocumentId(attachmentId, documentId)
                .orElseThrow(() -> new UdmsNotFoundException("Attachment not found"));
        String mayanId = attachment.getMayanDocumentId();
        if (mayanId == null || mayanId.startsWith("LOCAL-") || mayanId.startsWith("EXTERNAL-")) {
            throw new UdmsException(HttpStatus.NOT_FOUND, "NO_MAYAN_FILE",
                    StringUtils.hasText(attachment.getExternalUrl())
                            ? "This attachment is hosted at an external URL"
                            : "Attachment file is not stored in Mayan yet");
        }
        return mayanIntegrationService.downloadLatestFile(mayanId)
                .orElseThrow(() -> new UdmsException(HttpStatus.NOT_FOUND, "MAYAN_FILE_MISSING",
                        "Could not download attachment from Mayan EDMS"));
    }

    /**
     * The single-document view includes the full attachment list, unlike list and search.
     */
    public DocumentResponse get(Long id) {
        return toResponse(requireAccessible(id), true);
    }

    /**
     * This method only checks that the caller can view the document. The undo itself is delegated
     * to ApprovalService.undoSubmit, and its returned document is rendered with attachments.
     */
    @Transactional
    public DocumentResponse undoSubmit(Long id) {
        DocumentLink document = requireAccessible(id);
        DocumentLink saved = approvalService.undoSubmit(document.getId());
        return toResponse(saved, true);
    }

    /**
     * Convenience overload used after create and append. It always includes the attachment list.
     */
    public DocumentResponse toResponse(DocumentLink d) {
        return toResponse(d, true);
    }

    /**
     * Assembles the response from the link plus several lookups: the attachment count (and the
     * list when requested), the caller's append and undo rights, category pricing overridden by
     * the latest payment, and approval progress. These repository queries run once per document,
     * so list and search repeat them for every row.
     */
    public DocumentResponse toResponse(DocumentLink d, boolean includeAttachments) {
        DocumentResponse r = new DocumentResponse();
        r.setId(d.getId());
        r.setReferenceNumber(d.getReferenceNumber());
        r.setTitle(d.getTitle());
        r.setMayanDocumentId(d.getMayanDocumentId());
        r.setRecordKind(d.getRecordKind() != null ? d.getRecordKind().name() : DocumentRecordKind.REQUEST.name());
        r.setExternalUrl(d.getExternalUrl());
        if (d.getLibrary() != null) {
            r.setLibraryId(d.getLibrary().getId());
        }
        if (d.getFolder() != null) {
            r.setFolderId(d.getFolder().getId());
            r.setFolderName(d.getFolder().getName());
        }
        // A document counts as in Mayan only when its id is non-null and carries neither fallback
        // prefix. Mayan storage wins over a URL when both exist.
        boolean inMayan = d.getMayanDocumentId() != null
                && !d.getMayanDocumentId().startsWith("LOCAL-")
                && !d.getMayanDocumentId().startsWith("EXTERNAL-");
        boolean hasExternal = StringUtils.hasText(d.getExternalUrl());
        if (inMayan) {
            r.setStorageLocation("MAYAN");
        } else if (hasExternal) {
            r.setStorageLocation("EXTERNAL_URL");
        } else {
            r.setStorageLocation("LOCAL_METADATA");
        }
        int attachmentCount = (int) documentAttachmentRepo.countByDocumentId(d.getId());
        r.setAttachmentCount(attachmentCount);
        // A Mayan document can be previewed when it has attachments or a size label. Any external
        // URL alone also makes it previewable.
        r.setPreviewAvailable(
                (inMayan && (attachmentCount > 0 || StringUtils.hasText(d.getFileSizeLabel())))
                        || hasExternal);
        if (includeAttachments) {
            List<DocumentAttachment> attachments = documentAttachmentRepo
                    .findByDocumentIdOrderBySortOrderAscIdAsc(d.getId());
            r.setAttachments(attachments.stream().map(this::toAttachmentResponse).toList());
            // Once the full list is loaded, its size replaces the value from the earlier count
            // query.
            r.setAttachmentCount(attachments.size());
        }

        r.setSubmitUndoSeconds(appSettingsService.getRequestSubmitUndoSeconds());
        // If resolving the user or these checks throw, canAppendFiles is set to false and the undo
        // fields stay unset, instead of the whole response failing.
        try {
            UserAccount me = currentUserService.requireCurrentUser();
            r.setCanAppendFiles(canAppendFilesFlag(me, d));
            Optional<Instant> undoUntil = approvalService.undoSubmitUntil(d);
            if (undoUntil.isPresent()) {
                // Undo data is reported only while ApprovalService returns a deadline. Only the
                // owner or a privileged user is told they may cancel.
                boolean canCancel = (d.getOwner() != null && d.getOwner().getId().equals(me.getId()))
                        || isPrivileged(me);
                r.setCanUndoSubmit(canCancel);
                r.setUndoSubmitUntil(undoUntil.get());
            }
        } catch (Exception ignored) {
            r.setCanAppendFiles(false);
        }
        if (d.getCategory() != null) {
            r.setCategoryId(d.getCategory().getId());
            r.setCategoryCode(d.getCategory().getCode());
            r.setCategoryName(d.getCategory().getName());
            r.setPaymentRequired(d.getCategory().isPaymentRequired());
            r.setCurrency(d.getCategory().getCurrency());
            // amountDue is set only for categories that require payment and have a price. A
            // payment transaction, if present, replaces it below.
            if (d.getCategory().isPaymentRequired() && d.getCategory().getCurrentPrice() != null) {
                r.setAmountDue(d.getCategory().getCurrentPrice());
            }
        }
        // The latest payment transaction overrides the category's price and currency
        paymentTransactionRepo.findFirstByDocumentIdOrderByCreatedAtDesc(d.getId()).ifPresent(p -> {
            // The payment status is the enum name of the newest transaction. A null amount or
            // currency on that transaction keeps the category's value.
            r.setPaymentStatus(p.getStatus().name());
            if (p.getAmount() != null) {
                r.setAmountDue(p.getAmount());
            }
            if (p.getCurrency() != null) {
                r.setCurrency(p.getCurrency());
            }
        });
        if (d.getDepartment() != null) {
            r.setDepartmentCode(d.getDepartment().getCode());
            r.setDepartmentName(d.getDepartment().getName());
        }
        // HIGHLY_RESTRICTED is exposed as "restricted". A null level and any other level,
        // including INTERNAL, become "internal".
        if (d.getConfidentiality() == null) {
            r.setConfidentiality("internal");
        } else {
            switch (d.getConfidentiality()) {
                case PUBLIC -> r.setConfidentiality("public");
                case CONFIDENTIAL -> r.setConfidentiality("confidential");
                case HIGHLY_RESTRICTED -> r.setConfidentiality("restricted");
                default -> r.setConfidentiality("internal");
            }
        }
        // A null approval status is reported as DRAFT.
        r.setApprovalStatus(d.getApprovalStatus() != null ? d.getApprovalStatus().name() : "DRAFT");
        r.setStageLabel(d.getStageLabel());
        r.setFileType(d.getFileType());
        r.setFileSizeLabel(d.getFileSizeLabel());
        r.setUrgency(d.getUrgency());
        if (d.getOwner() != null) {
            r.setOwnerId(d.getOwner().getId());
            r.setOwnerName(d.getOwner().getFullName());
        }
        r.setCreatedAt(d.getCreatedAt());

        enrichApprovalProgress(d, r);
        return r;
    }

    /**
     * Reports progress for the latest approval request only. totalLevels counts the configured
     * step rows and falls back to the setup's numberOfLevels when none exist, in which case
     * levelLabels is empty.
     */
    private void enrichApprovalProgress(DocumentLink d, DocumentResponse r) {
        List<ApprovalRequest> reqs = approvalRequestRepo.findByDocumentLinkIdOrderByCreatedAtDesc(d.getId());
        if (reqs.isEmpty()) {
            return;
        }
        ApprovalRequest latest = reqs.get(0);
        r.setApprovalRequestId(latest.getId());
        r.setCurrentLevel(latest.getCurrentLevel());
        if (latest.getSetup() != null) {
            r.setSetupName(latest.getSetup().getName());
            List<ApprovalLevelStep> steps = approvalLevelStepRepo
                    .findBySetupIdOrderByLevelNumberAsc(latest.getSetup().getId());
            r.setTotalLevels(steps.isEmpty() ? latest.getSetup().getNumberOfLevels() : steps.size());
            r.setLevelLabels(steps.stream().map(ApprovalLevelStep::getLabel).toList());
        }
        // Any exception from the decision check is reported as canDecide false.
        try {
            r.setCanDecide(approvalService.canCurrentUserDecide(latest));
        } catch (Exception ignored) {
            r.setCanDecide(false);
        }
    }

    /**
     * The existence check runs before the access check, so a missing id gives 404 and an existing
     * hidden document gives 403.
     */
    private DocumentLink requireAccessible(Long id) {
        DocumentLink d = documentLinkRepo.findById(id)
                .orElseThrow(() -> new UdmsNotFoundException("Document not found"));
        UserAccount me = currentUserService.requireCurrentUser();
        if (!canViewDocument(me, d)) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "FORBIDDEN", "You cannot view this document");
        }
        return d;
    }

    /**
     * Decides single-document visibility in this order: privileged user, owner, collaborator view
     * access by user or role, library rules, student denial, then confidentiality. Outside
     * libraries, a non-student sees PUBLIC documents, never HIGHLY_RESTRICTED ones, and other
     * levels (including null) only within the same department.
     */
    boolean canViewDocument(UserAccount user, DocumentLink document) {
        if (isPrivileged(user)) {
            return true;
        }
        if (document.getOwner() != null && document.getOwner().getId().equals(user.getId())) {
            return true;
        }
        // When the user has no role, -1 is passed, so role-based collaborator entries match only
        // an id of -1.
        Long roleId = user.getRole() != null ? user.getRole().getId() : -1L;
        if (collaboratorRepo.hasViewAccess(document.getId(), user.getId(), roleId)) {
            return true;
        }
        // Library documents are only visible beyond owner/collaborators in personal libraries with record permissions
        if (document.getLibrary() != null) {
            // Library documents outside a PERSONAL scope are never visible beyond the owner and
            // collaborators, whatever the caller's permissions.
            if (document.getLibrary().getScope() == RecordLibraryScope.PERSONAL
                    && (RequestContext.get().hasPermission(PermissionName.DOCUMENT_RECORD_VIEW.name())
                    || RequestContext.get().hasPermission(PermissionName.DOCUMENT_RECORD_MANAGE.name()))) {
                return true;
            }
            return false;
        }
        // Students reach this point only for documents they neither own nor collaborate on, so
        // they are refused regardless of confidentiality.
        if (user.getRole() != null && UniversityRole.STUDENT.name().equals(user.getRole().getCode())) {
            return false;
        }
        if (document.getConfidentiality() == ConfidentialityLevel.PUBLIC) {
            return true;
        }
        if (document.getConfidentiality() == ConfidentialityLevel.HIGHLY_RESTRICTED) {
            return false;
        }
        if (user.getDepartment() != null && document.getDepartment() != null
                && user.getDepartment().getId().equals(document.getDepartment().getId())) {
            return true;
        }
        return false;
    }

    /**
     * The permission is read from the current request's context, not from the user argument. The
     * role code counts only when UniversityRole.isFullAccessCode accepts it. A user with neither
     * is never privileged.
     */
    private boolean isPrivileged(UserAccount user) {
        if (RequestContext.get().hasPermission(PermissionName.DOCUMENT_MANAGE.name())) {
            return true;
        }
        if (user.getRole() != null) {
            String code = user.getRole().getCode();
            return UniversityRole.isFullAccessCode(code);
        }
        return false;
    }

    /**
     * Resolves the department in this order: the explicit id (a missing one gives 404), the
     * owner's department, the department coded ACAD_REG in any case, then whichever department
     * findAll returns first. It fails only when no departments exist.
     */
    private Department resolveDepartment(Long departmentId, UserAccount owner) {
        if (departmentId != null) {
            return departmentRepo.findById(departmentId)
                    .orElseThrow(() -> new UdmsNotFoundException("Department not found"));
        }
        if (owner.getDepartment() != null) {
            return owner.getDepartment();
        }
        return departmentRepo.findByCodeIgnoreCase("ACAD_REG")
                .or(() -> departmentRepo.findAll().stream().findFirst())
                .orElseThrow(() -> new UdmsNotFoundException("No department available — assign a department to the student or create one"));
    }

    /**
     * Returns the preferred type's code when given. Otherwise it maps the extension, then the MIME
     * type, and finally defaults to PDF. prepareUpload validates the code afterwards, but the
     * other callers use it as returned.
     */
    private String inferFileTypeCode(String filename, String contentType, AllowedFileType preferred) {
        if (preferred != null) {
            return preferred.getCode();
        }
        // The last dot decides the extension. For example, report.v2.PDF gives PDF, scan.jpeg
        // gives JPG, data.csv gives CSV, and a name ending in a dot gives an empty code.
        if (filename != null && filename.contains(".")) {
            String ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            return switch (ext) {
                case "pdf" -> "PDF";
                case "doc" -> "DOC";
                case "docx" -> "DOCX";
                case "xlsx" -> "XLSX";
                case "png" -> "PNG";
                case "jpg", "jpeg" -> "JPG";
                case "txt" -> "TXT";
                default -> ext.toUpperCase(Locale.ROOT);
            };
        }
        // The MIME type is consulted only when the name has no dot. application/pdf gives PDF and
        // image/jpeg gives JPG, while an unrecognised MIME type falls through to the default.
        if (contentType != null) {
            String mime = contentType.toLowerCase(Locale.ROOT);
            if (mime.contains("pdf")) {
                return "PDF";
            }
            if (mime.contains("wordprocessingml")) {
                return "DOCX";
            }
            if (mime.contains("msword")) {
                return "DOC";
            }
            if (mime.contains("spreadsheetml")) {
                return "XLSX";
            }
            if (mime.contains("png")) {
                return "PNG";
            }
            if (mime.contains("jpeg")) {
                return "JPG";
            }
            if (mime.contains("text/plain")) {
                return "TXT";
            }
        }
        return "PDF";
    }

    /**
     * An attachment's previewAvailable follows storage directly: true for a Mayan id or a URL. The
     * parent response additionally requires attachments or a size label.
     */
    private DocumentAttachmentResponse toAttachmentResponse(DocumentAttachment a) {
        DocumentAttachmentResponse r = new DocumentAttachmentResponse();
        r.setId(a.getId());
        r.setOriginalFilename(a.getOriginalFilename());
        r.setFileType(a.getFileType());
        r.setFileSizeLabel(a.getFileSizeLabel());
        r.setContentType(a.getContentType());
        r.setExternalUrl(a.getExternalUrl());
        r.setSortOrder(a.getSortOrder());
        r.setCreatedAt(a.getCreatedAt());
        boolean inMayan = a.getMayanDocumentId() != null
                && !a.getMayanDocumentId().startsWith("LOCAL-")
                && !a.getMayanDocumentId().startsWith("EXTERNAL-");
        boolean hasExternal = StringUtils.hasText(a.getExternalUrl());
        r.setStorageLocation(inMayan ? "MAYAN" : (hasExternal ? "EXTERNAL_URL" : "LOCAL_METADATA"));
        r.setPreviewAvailable(inMayan || hasExternal);
        return r;
    }

    /**
     * Uses one decimal place with Locale.ROOT, so the separator is always a dot. For example, 500
     * gives "500 B", 1536 gives "1.5 KB" and 3,145,728 gives "3.0 MB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
