/*
 * Manages record libraries, their folder trees, the documents filed in them and per-item
 * collaborator entries. Every public operation first loads the calling user. It then checks access
 * through resolve, which grants rights from ownership and management permissions, or else from
 * collaborator entries on the document, then each ancestor folder, then the library. Deletion only
 * sets deletedAt, so live queries skip those rows, the trash listing reads them back, and restores
 * refuse while the library or parent folder is still deleted. Uploads are passed to
 * DocumentService, downloads fetch bytes through MayanIntegrationService, and each change writes
 * an audit entry.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.DocumentCreateRequest;
import com.miterel.udms.dto.DocumentResponse;
import com.miterel.udms.dto.MayanFileBytes;
import com.miterel.udms.dto.RecordCollaboratorRequest;
import com.miterel.udms.dto.RecordCollaboratorResponse;
import com.miterel.udms.dto.RecordContentsResponse;
import com.miterel.udms.dto.RecordFileResponse;
import com.miterel.udms.dto.RecordFolderRequest;
import com.miterel.udms.dto.RecordFolderResponse;
import com.miterel.udms.dto.RecordLibraryRequest;
import com.miterel.udms.dto.RecordLibraryResponse;
import com.miterel.udms.enums.ConfidentialityLevel;
import com.miterel.udms.enums.DocumentRecordKind;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.enums.RecordLibraryScope;
import com.miterel.udms.enums.RecordPrincipalType;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.DocumentLink;
import com.miterel.udms.model.RecordCollaborator;
import com.miterel.udms.model.RecordFolder;
import com.miterel.udms.model.RecordLibrary;
import com.miterel.udms.model.Role;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.DocumentLinkRepo;
import com.miterel.udms.repo.RecordCollaboratorRepo;
import com.miterel.udms.repo.RecordFolderRepo;
import com.miterel.udms.repo.RecordLibraryRepo;
import com.miterel.udms.repo.RoleRepo;
import com.miterel.udms.repo.UserAccountRepo;
import com.miterel.udms.security.RequestContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
@Transactional
public class RecordLibraryService {
    /**
     * Caps the parent-chain walks in resolve, requireLiveFolder and breadcrumbs at 100 steps, so a
     * cyclic parent chain ends instead of looping forever. Ancestors beyond that depth are neither
     * checked for deletion nor searched for collaborator entries.
     */
    private static final int MAX_FOLDER_DEPTH = 100;

    private final RecordLibraryRepo libraryRepo;
    private final RecordFolderRepo folderRepo;
    /**
     * Library files are DocumentLink rows whose library is set; requireLibraryDocument rejects
     * rows without a library, so other documents in this repository are never handled here.
     */
    private final DocumentLinkRepo documentRepo;
    private final RecordCollaboratorRepo collaboratorRepo;
    private final UserAccountRepo userAccountRepo;
    private final RoleRepo roleRepo;
    private final CurrentUserService currentUserService;
    private final MayanIntegrationService mayanIntegrationService;
    private final AuditService auditService;
    /**
     * Used only by uploadDocuments to create the document records, so filing rules and storage for
     * uploads come from DocumentService rather than from this class.
     */
    private final DocumentService documentService;

    public RecordLibraryService(RecordLibraryRepo libraryRepo,
                                RecordFolderRepo folderRepo,
                                DocumentLinkRepo documentRepo,
                                RecordCollaboratorRepo collaboratorRepo,
                                UserAccountRepo userAccountRepo,
                                RoleRepo roleRepo,
                                CurrentUserService currentUserService,
                                MayanIntegrationService mayanIntegrationService,
                                AuditService auditService,
                                @Lazy DocumentService documentService) {
        this.libraryRepo = libraryRepo;
        this.folderRepo = folderRepo;
        this.documentRepo = documentRepo;
        this.collaboratorRepo = collaboratorRepo;
        this.userAccountRepo = userAccountRepo;
        this.roleRepo = roleRepo;
        this.currentUserService = currentUserService;
        this.mayanIntegrationService = mayanIntegrationService;
        this.auditService = auditService;
        this.documentService = documentService;
    }

    // ────────────────────────────────────────────────────────────────────────
    // Auto-placement
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Where a new record should be filed in the record-library tree.
     * The folder is null for root-level placement.
     */
    public record LibraryPlacement(RecordLibrary library, RecordFolder folder) {}

    /**
     * Resolves and authorizes the target library/folder for automatic record filing.
     * Requires modify rights at the resolved target (throws 403 otherwise).
     */
    public LibraryPlacement resolveWritablePlacement(Long libraryId, Long folderId) {
        // Shared by uploadDocuments and automatic filing: the target is returned only after the
        // caller is shown to hold modify rights there.
        UserAccount me = currentUserService.requireCurrentUser();
        RecordLibrary lib = requireLiveLibrary(libraryId);
        RecordFolder folder = null;
        if (folderId != null) {
            // requireLiveFolder also returns 404 when the folder belongs to another library or has
            // a deleted ancestor, so a folder id from a different library cannot be used with this
            // library id.
            folder = requireLiveFolder(libraryId, folderId);
        }
        // Rights are checked on the folder when one is given, which falls back through its parent
        // chain and then the library entries. With folderId null only the owner and manager rules
        // and the library-level entries decide.
        requireModify(me, lib, folder, null);
        return new LibraryPlacement(lib, folder);
    }

    /**
     * Ensures (and returns) a personal record library for {@code person}. Idempotent — returns
     * the user's existing PERSONAL library whenever it already has one, otherwise creates one
     * named {@code "Documents — <person>"}.
     *
     * <p>No access check is made here; this helper only checks that {@code person} is a real
     * user. The library it returns or creates is owned by {@code person}.
     */
    public RecordLibrary ensurePersonalLibraryFor(UserAccount person) {
        // A person that has not been saved yet has no id and is rejected with 400 before any query
        // runs.
        if (person == null || person.getId() == null) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "PERSON_REQUIRED", "Person is required");
        }
        // The results are ordered by name, so when a user has several personal libraries the
        // alphabetically first is reused and no new one is made.
        List<RecordLibrary> existing = libraryRepo.findByOwnerIdAndScopeAndDeletedAtIsNullOrderByNameAsc(
                person.getId(), RecordLibraryScope.PERSONAL);
        if (!existing.isEmpty()) return existing.get(0);

        // The current user is loaded only to name the actor in the audit entry. The new library's
        // owner is the person, who therefore gets full access through isOwner.
        UserAccount me = currentUserService.requireCurrentUser();
        RecordLibrary lib = new RecordLibrary();
        // Uses the full name when it has text and otherwise the username, so a user with a blank
        // full name gets a library named after their username.
        String label = StringUtils.hasText(person.getFullName()) ? person.getFullName() : person.getUsername();
        lib.setName("Documents — " + label);
        lib.setDescription("Personal document folders for " + label);
        lib.setScope(RecordLibraryScope.PERSONAL);
        lib.setOwner(person);
        // The audit message needs the id that is assigned on save, so it is built from the saved
        // entity and not from lib.
        RecordLibrary saved = libraryRepo.save(lib);
        auditService.record("RECORD_LIBRARY_CREATE", me.getUsername(),
                "Auto-created PERSONAL library #" + saved.getId() + " for " + person.getUsername());
        return saved;
    }

    /**
     * Lists every live (non-trashed) record-library folder under {@code person}'s personal
     * library, returning each with its full path. Visibility-filtered to what the requesting
     * user can see. Empty list when the person has no personal library yet.
     */
    @Transactional(readOnly = true)
    public List<RecordFolderResponse> listFoldersForPersonalLibrary(Long ownerUserId) {
        UserAccount me = currentUserService.requireCurrentUser();
        // An unknown user id gives 404 before any library lookup. This differs from a known user
        // without a personal library, which gives an empty list.
        UserAccount person = userAccountRepo.findById(ownerUserId)
                .orElseThrow(() -> new UdmsNotFoundException("User not found"));
        List<RecordLibrary> libs = libraryRepo.findByOwnerIdAndScopeAndDeletedAtIsNullOrderByNameAsc(
                person.getId(), RecordLibraryScope.PERSONAL);
        // No access check is made in this case, so any caller can learn that the person has no
        // personal library.
        if (libs.isEmpty()) return List.of();
        // The first library by name is picked, which matches the library that
        // ensurePersonalLibraryFor returns for the same person.
        RecordLibrary lib = libs.get(0);
        // The caller must be able to view the library root; each folder is checked again during
        // the walk.
        requireView(me, lib, null, null);
        List<RecordFolderResponse> out = new ArrayList<>();
        // A null parent id and an empty prefix start the walk at the root-level folders, whose
        // paths are then just their own names.
        collectLiveFolders(me, lib, null, "", out);
        return out;
    }

    /** Depth-first walk of the folder tree, emitting each folder once with a " / "-joined path. */
    private void collectLiveFolders(UserAccount me,
                                    RecordLibrary lib,
                                    Long parentId,
                                    String pathPrefix,
                                    List<RecordFolderResponse> out) {
        // Root-level folders need their own query because they have a null parent rather than a
        // parent id.
        List<RecordFolder> folders = (parentId == null)
                ? folderRepo.findByLibraryIdAndParentIsNullAndDeletedAtIsNullOrderByNameAsc(lib.getId())
                : folderRepo.findByLibraryIdAndParentIdAndDeletedAtIsNullOrderByNameAsc(lib.getId(), parentId);
        for (RecordFolder f : folders) {
            // A folder the caller cannot view is skipped together with its whole subtree, because
            // the recursion below runs only after this check passes.
            if (!resolve(me, lib, f, null).view()) continue;
            RecordFolderResponse row = toResponse(me, lib, f);
            // For example, a folder named Invoices inside Finance gets the path "Finance /
            // Invoices", and its children then extend that prefix.
            String path = pathPrefix.isEmpty() ? f.getName() : (pathPrefix + " / " + f.getName());
            // The response name is overwritten with the full path, so in this listing the name
            // field carries the path and not the folder's own name.
            row.setName(path);
            out.add(row);
            // The recursion runs after the row is added, so each parent is listed before its
            // children, in name order at every level.
            collectLiveFolders(me, lib, f.getId(), path, out);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Libraries
    // ════════════════════════════════════════════════════════════════════════

    @Transactional(readOnly = true)
    public List<RecordLibraryResponse> listLibraries() {
        UserAccount me = currentUserService.requireCurrentUser();
        // Keyed by library id, so a library reached by more than one of the three queries below
        // appears once; the insertion order is replaced later by the sort.
        Map<Long, RecordLibrary> visible = new LinkedHashMap<>();
        // GENERAL libraries the caller can view.
        for (RecordLibrary lib : libraryRepo.findByScopeAndDeletedAtIsNullOrderByNameAsc(RecordLibraryScope.GENERAL)) {
            // General libraries are added only when resolve grants view. That covers managers, the
            // owner and callers with a matching collaborator entry at library level.
            if (resolve(me, lib, null, null).view()) visible.put(lib.getId(), lib);
        }
        // The caller's own libraries.
        for (RecordLibrary lib : libraryRepo.findByOwnerIdAndDeletedAtIsNullOrderByNameAsc(me.getId())) {
            // The caller's own libraries of any scope are added without a check, since resolve
            // gives an owner full access anyway.
            visible.put(lib.getId(), lib);
        }
        // Other personal libraries, included when the caller can view them.
        for (RecordLibrary lib : libraryRepo.findByScopeAndDeletedAtIsNullOrderByNameAsc(RecordLibraryScope.PERSONAL)) {
            // The containsKey test skips libraries the caller owns, which were added above, and
            // avoids running resolve on them again.
            if (!visible.containsKey(lib.getId()) && resolve(me, lib, null, null).view()) {
                visible.put(lib.getId(), lib);
            }
        }
        List<RecordLibrary> sorted = new ArrayList<>(visible.values());
        // Sorts by lower-cased name with a null name treated as empty, so a library with no name
        // comes first, and "alpha" and "Beta" sort as alpha, Beta.
        sorted.sort(Comparator.comparing(l -> l.getName() == null ? "" : l.getName().toLowerCase(Locale.ROOT)));
        List<RecordLibraryResponse> out = new ArrayList<>();
        // Each mapped library runs resolve and canShare again to fill in the caller's capability
        // flags.
        for (RecordLibrary lib : sorted) out.add(toResponse(me, lib));
        return out;
    }

    /**
     * Creates a library owned by the caller, so the creator always gets full rights on the new
     * library.
     */
    public RecordLibraryResponse createLibrary(RecordLibraryRequest request) {
        UserAccount me = currentUserService.requireCurrentUser();
        // A request without a scope creates a PERSONAL library.
        RecordLibraryScope scope = request.getScope() != null ? request.getScope() : RecordLibraryScope.PERSONAL;
        // GENERAL libraries need the manage permission or a full-access role. Other scopes need
        // either that or RECORD_LIBRARY_VIEW, and both cases fail with 403.
        if (scope == RecordLibraryScope.GENERAL) {
            if (!isManager(me)) {
                throw forbidden("Creating a general library requires RECORD_LIBRARY_MANAGE");
            }
        } else if (!isManager(me) && !RequestContext.get().hasPermission(PermissionName.RECORD_LIBRARY_VIEW.name())) {
            throw forbidden("You cannot create record libraries");
        }
        RecordLibrary lib = new RecordLibrary();
        // The name is stored trimmed, while the description is trimmed and a blank one is stored
        // as null.
        lib.setName(request.getName().trim());
        lib.setDescription(blankToNull(request.getDescription()));
        lib.setScope(scope);
        lib.setOwner(me);
        RecordLibrary saved = libraryRepo.save(lib);
        auditService.record("RECORD_LIBRARY_CREATE", me.getUsername(),
                "Created " + scope + " library '" + saved.getName() + "' (#" + saved.getId() + ")");
        return toResponse(me, saved);
    }

    /**
     * Returns 404 for a missing or soft-deleted library and 403 when the caller cannot view it.
     */
    @Transactional(readOnly = true)
    public RecordLibraryResponse getLibrary(Long id) {
        UserAccount me = currentUserService.requireCurrentUser();
        RecordLibrary lib = requireLiveLibrary(id);
        requireView(me, lib, null, null);
        return toResponse(me, lib);
    }

    /**
     * Only the library row is marked as deleted; its folders and files keep their own deletedAt.
     * They still become unreachable, because the lookups here require a live library, and
     * restoring them is refused until the library is restored.
     */
    public RecordLibraryResponse softDeleteLibrary(Long id) {
        UserAccount me = currentUserService.requireCurrentUser();
        RecordLibrary lib = requireLiveLibrary(id);
        // Delete rights are resolved at library level, so only the owner, a manager of a general
        // library, a caller allowed by the DOCUMENT_RECORD_MANAGE rule on a personal library, or a
        // library-level entry with delete may remove it.
        requireDelete(me, lib, null, null);
        lib.setDeletedAt(Instant.now());
        lib.setUpdatedAt(Instant.now());
        RecordLibrary saved = libraryRepo.save(lib);
        auditService.record("RECORD_LIBRARY_DELETE", me.getUsername(),
                "Deleted library '" + saved.getName() + "' (#" + saved.getId() + ")");
        return toResponse(me, saved);
    }

    public RecordLibraryResponse restoreLibrary(Long id) {
        UserAccount me = currentUserService.requireCurrentUser();
        // Uses findById instead of requireLiveLibrary so that a deleted library can still be found
        // to restore.
        RecordLibrary lib = libraryRepo.findById(id).orElseThrow(() -> new UdmsNotFoundException("Library not found"));
        requireDelete(me, lib, null, null);
        // Restoring a library that is already live changes nothing and writes no audit entry, but
        // still returns the response.
        if (lib.getDeletedAt() != null) {
            lib.setDeletedAt(null);
            lib.setUpdatedAt(Instant.now());
            lib = libraryRepo.save(lib);
            auditService.record("RECORD_LIBRARY_RESTORE", me.getUsername(),
                    "Restored library '" + lib.getName() + "' (#" + lib.getId() + ")");
        }
        return toResponse(me, lib);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Folders + contents
    // ════════════════════════════════════════════════════════════════════════

    @Transactional(readOnly = true)
    public RecordContentsResponse listContents(Long libraryId, Long folderId) {
        UserAccount me = currentUserService.requireCurrentUser();
        RecordLibrary lib = requireLiveLibrary(libraryId);
        // Both the library root and, when one is given, the folder must be viewable; resolve is
        // checked on each separately.
        requireView(me, lib, null, null);
        RecordFolder current = null;
        if (folderId != null) {
            // The folder must be live, in this library and below live ancestors, or the result is
            // 404.
            current = requireLiveFolder(libraryId, folderId);
            requireView(me, lib, current, null);
        }
        // A null folderId lists the root level: folders without a parent and files without a
        // folder.
        List<RecordFolder> folders = folderId == null
                ? folderRepo.findByLibraryIdAndParentIsNullAndDeletedAtIsNullOrderByNameAsc(libraryId)
                : folderRepo.findByLibraryIdAndParentIdAndDeletedAtIsNullOrderByNameAsc(libraryId, folderId);
        List<DocumentLink> files = folderId == null
                ? documentRepo.findByLibraryIdAndFolderIsNullAndDeletedAtIsNullOrderByTitleAsc(libraryId)
                : documentRepo.findByLibraryIdAndFolderIdAndDeletedAtIsNullOrderByTitleAsc(libraryId, folderId);

        RecordContentsResponse out = new RecordContentsResponse();
        out.setLibrary(toResponse(me, lib));
        // The current folder and the breadcrumb trail are filled in only for a subfolder; at the
        // root they stay unset.
        if (current != null) {
            out.setCurrentFolder(toResponse(me, lib, current));
            out.setBreadcrumbs(breadcrumbs(me, lib, current));
        }
        for (RecordFolder f : folders) {
            // Each child folder is checked again, since a collaborator entry on the child can deny
            // view even when the parent allows it.
            if (resolve(me, lib, f, null).view()) out.getFolders().add(toResponse(me, lib, f));
        }
        for (DocumentLink f : files) {
            // Passing the file's own folder lets the file's entries win first, then the folder
            // chain, then the library.
            if (resolve(me, lib, f.getFolder(), f).view()) out.getFiles().add(toResponse(me, lib, f));
        }
        return out;
    }

    /** Trash bin: the soft-deleted folders/files the caller can restore. */
    @Transactional(readOnly = true)
    public RecordContentsResponse listTrash(Long libraryId) {
        UserAccount me = currentUserService.requireCurrentUser();
        RecordLibrary lib = requireLiveLibrary(libraryId);
        // The trash is read through a live library, so items in a deleted library cannot be listed
        // here until the library is restored.
        requireView(me, lib, null, null);
        RecordContentsResponse out = new RecordContentsResponse();
        out.setLibrary(toResponse(me, lib));
        // Only rows that were deleted themselves are returned, newest deletion first; live items
        // under a deleted folder are not listed.
        for (RecordFolder f : folderRepo.findByLibraryIdAndDeletedAtIsNotNullOrderByDeletedAtDesc(libraryId)) {
            // Only items the caller could restore are shown, since restoring requires the same
            // delete right.
            if (resolve(me, lib, f, null).delete()) out.getFolders().add(toResponse(me, lib, f));
        }
        for (DocumentLink f : documentRepo.findByLibraryIdAndDeletedAtIsNotNullOrderByDeletedAtDesc(libraryId)) {
            if (resolve(me, lib, f.getFolder(), f).delete()) out.getFiles().add(toResponse(me, lib, f));
        }
        return out;
    }

    public RecordFolderResponse createFolder(Long libraryId, RecordFolderRequest request) {
        UserAccount me = currentUserService.requireCurrentUser();
        RecordLibrary lib = requireLiveLibrary(libraryId);
        RecordFolder parent = null;
        if (request.getParentFolderId() != null) {
            // A parent id from another library, a deleted parent or one under a deleted ancestor
            // gives 404.
            parent = requireLiveFolder(libraryId, request.getParentFolderId());
        }
        // The caller needs modify rights on the parent folder, or on the library root for a
        // root-level folder.
        requireModify(me, lib, parent, null);
        // The trimmed name is stored and is also the one compared against the siblings below.
        String name = request.getName().trim();
        // Unique names among live siblings.
        List<RecordFolder> siblings = parent == null
                ? folderRepo.findByLibraryIdAndParentIsNullAndDeletedAtIsNullOrderByNameAsc(libraryId)
                : folderRepo.findByLibraryIdAndParentIdAndDeletedAtIsNullOrderByNameAsc(libraryId, parent.getId());
        // The comparison ignores case and includes only live siblings, so "reports" conflicts with
        // "Reports" (409), but a deleted folder of the same name does not.
        for (RecordFolder s : siblings) {
            if (s.getName() != null && s.getName().equalsIgnoreCase(name)) {
                throw new UdmsException(HttpStatus.CONFLICT, "DUPLICATE", "A folder with this name already exists here");
            }
        }
        RecordFolder folder = new RecordFolder();
        folder.setLibrary(lib);
        folder.setParent(parent);
        folder.setName(name);
        folder.setDescription(blankToNull(request.getDescription()));
        // createdBy is only recorded for display; it does not grant the creator any rights on the
        // folder.
        folder.setCreatedBy(me);
        RecordFolder saved = folderRepo.save(folder);
        auditService.record("RECORD_FOLDER_CREATE", me.getUsername(),
                "Created folder '" + saved.getName() + "' (#" + saved.getId() + ") in library #" + libraryId);
        return toResponse(me, lib, saved);
    }

    public RecordFolderResponse softDeleteFolder(Long folderId) {
        UserAccount me = currentUserService.requireCurrentUser();
        // An already-deleted folder gives 404 here. The library is not checked for being live, and
        // child folders and files are not changed.
        RecordFolder folder = folderRepo.findByIdAndDeletedAtIsNull(folderId)
                .orElseThrow(() -> new UdmsNotFoundException("Folder not found"));
        RecordLibrary lib = folder.getLibrary();
        // The folder's subtree stays in place but becomes unreachable, because requireLiveFolder
        // rejects any folder with a deleted ancestor.
        requireDelete(me, lib, folder, null);
        folder.setDeletedAt(Instant.now());
        folder.setUpdatedAt(Instant.now());
        RecordFolder saved = folderRepo.save(folder);
        auditService.record("RECORD_FOLDER_DELETE", me.getUsername(),
                "Deleted folder '" + saved.getName() + "' (#" + saved.getId() + ")");
        return toResponse(me, lib, saved);
    }

    public RecordFolderResponse restoreFolder(Long folderId) {
        UserAccount me = currentUserService.requireCurrentUser();
        // Uses findById so that a deleted folder can still be found to restore.
        RecordFolder folder = folderRepo.findById(folderId).orElseThrow(() -> new UdmsNotFoundException("Folder not found"));
        RecordLibrary lib = folder.getLibrary();
        // The delete right is checked before the state checks, so a caller without rights gets 403
        // whatever state the library and parent are in.
        requireDelete(me, lib, folder, null);
        // Restores must go from the top down: first the library, then each parent folder, and then
        // this folder.
        if (lib.getDeletedAt() != null) throw new UdmsException(HttpStatus.BAD_REQUEST, "LIBRARY_DELETED", "Restore the library first");
        if (folder.getParent() != null && folder.getParent().getDeletedAt() != null) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "PARENT_DELETED", "Restore the parent folder first");
        }
        // Restoring a live folder changes nothing and writes no audit entry.
        if (folder.getDeletedAt() != null) {
            folder.setDeletedAt(null);
            folder.setUpdatedAt(Instant.now());
            folder = folderRepo.save(folder);
            auditService.record("RECORD_FOLDER_RESTORE", me.getUsername(),
                    "Restored folder '" + folder.getName() + "' (#" + folder.getId() + ")");
        }
        return toResponse(me, lib, folder);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Documents in libraries (Mayan EDMS)
    // ════════════════════════════════════════════════════════════════════════

    public List<RecordFileResponse> uploadDocuments(Long libraryId,
                                                    Long folderId,
                                                    String title,
                                                    Long categoryId,
                                                    String externalUrl,
                                                    String confidentiality,
                                                    List<MultipartFile> files) {
        UserAccount me = currentUserService.requireCurrentUser();
        // Loads the current user again and requires modify rights at the target; a missing or
        // deleted library or folder gives 404 before any other check.
        LibraryPlacement placement = resolveWritablePlacement(libraryId, folderId);
        RecordLibrary lib = placement.library();
        // The category check comes after the access check, so a caller without rights gets 403
        // even when the category is missing.
        if (categoryId == null) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "CATEGORY_REQUIRED", "Category is required");
        }

        // Null parts and empty parts are dropped; for example, a list of three parts in which the
        // second is empty becomes two uploads.
        List<MultipartFile> uploadFiles = files != null
                ? files.stream().filter(f -> f != null && !f.isEmpty()).toList()
                : List.of();
        // At least one non-empty file or an external URL with text is required; otherwise the
        // result is 400.
        if (uploadFiles.isEmpty() && !StringUtils.hasText(externalUrl)) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "FILE_OR_URL", "Provide a file upload and/or an external document URL");
        }

        List<RecordFileResponse> created = new ArrayList<>();
        String baseTitle = title != null ? title.trim() : "";

        // With only a URL, one document is created with no files and a default title of "Document"
        // when none is given.
        if (uploadFiles.isEmpty()) {
            DocumentResponse doc = documentService.createWithFiles(
                    buildLibraryUploadRequest(
                            baseTitle.isBlank() ? "Document" : baseTitle,
                            categoryId,
                            me.getId(),
                            libraryId,
                            folderId,
                            confidentiality,
                            externalUrl),
                    List.of());
            // The stored DocumentLink is read back by the id DocumentService returns, so it can be
            // mapped with this service's own access flags.
            created.add(toResponse(me, lib, documentRepo.findById(doc.getId()).orElseThrow()));
        } else {
            // Each file becomes its own document rather than one document holding all the files.
            for (int i = 0; i < uploadFiles.size(); i++) {
                MultipartFile f = uploadFiles.get(i);
                String fileTitle = titleForUpload(baseTitle, f.getOriginalFilename(), uploadFiles.size() > 1, i);
                // The external URL is attached only to the first document; with three files and a
                // URL, the second and third documents have no URL.
                String url = i == 0 ? externalUrl : null;
                DocumentResponse doc = documentService.createWithFiles(
                        buildLibraryUploadRequest(fileTitle, categoryId, me.getId(), libraryId, folderId, confidentiality, url),
                        List.of(f));
                created.add(toResponse(me, lib, documentRepo.findById(doc.getId()).orElseThrow()));
            }
        }
        return created;
    }

    /**
     * Builds a request that files the document in the given library and folder, owned by the
     * uploader.
     */
    private static DocumentCreateRequest buildLibraryUploadRequest(String title,
                                                                   Long categoryId,
                                                                   Long ownerUserId,
                                                                   Long libraryId,
                                                                   Long folderId,
                                                                   String confidentiality,
                                                                   String externalUrl) {
        DocumentCreateRequest request = new DocumentCreateRequest();
        request.setTitle(title);
        request.setCategoryId(categoryId);
        request.setOwnerUserId(ownerUserId);
        request.setLibraryId(libraryId);
        request.setFolderId(folderId);
        request.setExternalUrl(externalUrl);
        // Library uploads are always of kind UPLOAD and are never submitted for approval.
        request.setRecordKind(DocumentRecordKind.UPLOAD.name());
        request.setSubmitForApproval(false);
        // The level name is trimmed and upper-cased before valueOf, so case and surrounding spaces
        // do not matter; an unknown name throws IllegalArgumentException, and a blank value leaves
        // the level unset.
        if (StringUtils.hasText(confidentiality)) {
            request.setConfidentiality(
                    ConfidentialityLevel.valueOf(confidentiality.trim().toUpperCase(Locale.ROOT)));
        }
        return request;
    }

    /**
     * Works out the title of one upload from the base title, the file name stem, whether this is a
     * batch and the file's position in it.
     */
    private static String titleForUpload(String baseTitle, String originalFilename, boolean multi, int index) {
        String stem = stemFilename(originalFilename);
        // For a single file the given title wins. Otherwise, with the base title blank and the
        // file "q3_report.pdf", the title becomes "q3 report", and with no usable name at all it
        // is "Document".
        if (!multi) {
            return StringUtils.hasText(baseTitle) ? baseTitle : (stem != null ? stem : "Document");
        }
        // In a batch, base "Budget" with the file "a.pdf" gives "Budget — a", which keeps the
        // batch's titles apart by file name.
        if (StringUtils.hasText(baseTitle) && stem != null) {
            return baseTitle + " — " + stem;
        }
        if (stem != null) {
            return stem;
        }
        // The 1-based position is used only when there is no stem; the second nameless file
        // becomes "Budget (2)", or "Document 2" when there is no base title either.
        return StringUtils.hasText(baseTitle) ? baseTitle + " (" + (index + 1) + ")" : "Document " + (index + 1);
    }

    private static String stemFilename(String filename) {
        // A null or blank file name yields null, which the callers read as "no stem".
        if (!StringUtils.hasText(filename)) return null;
        String name = filename.trim();
        // Both slash kinds are handled, so "C:\scans\my_file-v2.pdf" is cut down to
        // "my_file-v2.pdf".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a name that starts with a dot, such as ".env", whole rather than cutting
        // it to an empty string.
        if (dot > 0) name = name.substring(0, dot);
        // Underscores and hyphens become spaces, so "my_file-v2" becomes "my file v2".
        name = name.replace('_', ' ').replace('-', ' ').trim();
        return name.isBlank() ? null : name;
    }

    public RecordFileResponse softDeleteFile(Long fileId) {
        UserAccount me = currentUserService.requireCurrentUser();
        // A deleted document, or one not filed in a library, gives 404.
        DocumentLink file = requireLibraryDocument(documentRepo.findByIdAndDeletedAtIsNull(fileId)
                .orElseThrow(() -> new UdmsNotFoundException("Document not found")));
        RecordLibrary lib = file.getLibrary();
        // Delete rights use the file's own entries first, then its folder chain, then the library.
        requireDelete(me, lib, file.getFolder(), file);
        file.setDeletedAt(Instant.now());
        file.setUpdatedAt(Instant.now());
        DocumentLink saved = documentRepo.save(file);
        auditService.record("RECORD_FILE_DELETE", me.getUsername(),
                "Deleted document '" + saved.getTitle() + "' (#" + saved.getId() + ")");
        return toResponse(me, lib, saved);
    }

    public RecordFileResponse restoreFile(Long fileId) {
        UserAccount me = currentUserService.requireCurrentUser();
        // Uses findById so that a deleted document can still be restored; a document outside a
        // library still gives 404.
        DocumentLink file = requireLibraryDocument(documentRepo.findById(fileId)
                .orElseThrow(() -> new UdmsNotFoundException("Document not found")));
        RecordLibrary lib = file.getLibrary();
        requireDelete(me, lib, file.getFolder(), file);
        // As with folders, the library and the direct parent folder must be live before the file
        // is restored.
        if (lib.getDeletedAt() != null) throw new UdmsException(HttpStatus.BAD_REQUEST, "LIBRARY_DELETED", "Restore the library first");
        if (file.getFolder() != null && file.getFolder().getDeletedAt() != null) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "PARENT_DELETED", "Restore the parent folder first");
        }
        // Restoring a live file changes nothing and writes no audit entry.
        if (file.getDeletedAt() != null) {
            file.setDeletedAt(null);
            file.setUpdatedAt(Instant.now());
            file = documentRepo.save(file);
            auditService.record("RECORD_FILE_RESTORE", me.getUsername(),
                    "Restored document '" + file.getTitle() + "' (#" + file.getId() + ")");
        }
        return toResponse(me, lib, file);
    }

    public MayanFileBytes downloadFile(Long fileId) {
        UserAccount me = currentUserService.requireCurrentUser();
        // Requires the document, its library and every folder up its chain to be live; otherwise
        // the result is 404.
        DocumentLink file = requireLiveLibraryDocument(fileId);
        requireView(me, file.getLibrary(), file.getFolder(), file);
        String mayanId = file.getMayanDocumentId();
        // Ids that are blank or start with "LOCAL-" or "EXTERNAL-" have no file to fetch; the 404
        // message says whether the document has an external URL instead.
        if (!isInMayan(mayanId)) {
            throw new UdmsException(HttpStatus.NOT_FOUND, "NO_MAYAN_FILE",
                    StringUtils.hasText(file.getExternalUrl())
                            ? "This document is hosted at an external URL — open the link to preview"
                            : "Document is not stored in Mayan yet (local metadata only)");
        }
        // An empty result from Mayan gives 404, and no audit entry is written in that case.
        MayanFileBytes bytes = mayanIntegrationService.downloadLatestFile(mayanId)
                .orElseThrow(() -> new UdmsException(HttpStatus.NOT_FOUND, "MAYAN_FILE_MISSING",
                        "Could not download document from Mayan EDMS"));
        auditService.record("RECORD_FILE_DOWNLOAD", me.getUsername(),
                "Downloaded '" + file.getTitle() + "' (#" + file.getId() + ")");
        // The content type comes from the Mayan response, then the stored value, then
        // application/octet-stream.
        String contentType = StringUtils.hasText(bytes.getContentType()) ? bytes.getContentType()
                : (StringUtils.hasText(file.getContentType()) ? file.getContentType() : "application/octet-stream");
        // The file name comes from the Mayan response, then the stored original name, then the
        // document title.
        String filename = StringUtils.hasText(bytes.getFilename()) ? bytes.getFilename()
                : (StringUtils.hasText(file.getOriginalFilename()) ? file.getOriginalFilename() : file.getTitle());
        return new MayanFileBytes(bytes.getBytes(), contentType, filename);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Collaborators (ACL)
    // ════════════════════════════════════════════════════════════════════════

    @Transactional(readOnly = true)
    public List<RecordCollaboratorResponse> listCollaborators(String targetType, Long id) {
        UserAccount me = currentUserService.requireCurrentUser();
        Target target = resolveTarget(targetType, id);
        // View rights on the target are enough to list its entries.
        requireView(me, target.library(), target.folder(), target.document());
        List<RecordCollaboratorResponse> out = new ArrayList<>();
        // Only entries placed directly on this target are listed; entries inherited from parent
        // folders or the library are not shown.
        for (RecordCollaborator c : activeCollaborators(target)) out.add(toResponse(c, target));
        return out;
    }

    public RecordCollaboratorResponse addCollaborator(String targetType, Long id, RecordCollaboratorRequest request) {
        UserAccount me = currentUserService.requireCurrentUser();
        Target target = resolveTarget(targetType, id);
        // The share check runs before the request is validated, so a caller without share rights
        // gets 403 even for a malformed request.
        requireShare(me, target);
        if (request.getPrincipalType() == null) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "PRINCIPAL_TYPE", "principalType is required");
        }
        UserAccount user = null;
        Role role = null;
        // Any principal type other than USER is handled as a role, which then needs a roleId.
        if (request.getPrincipalType() == RecordPrincipalType.USER) {
            if (request.getUserId() == null) throw new UdmsException(HttpStatus.BAD_REQUEST, "USER_REQUIRED", "userId is required for USER principals");
            user = userAccountRepo.findById(request.getUserId()).orElseThrow(() -> new UdmsNotFoundException("User not found"));
        } else {
            if (request.getRoleId() == null) throw new UdmsException(HttpStatus.BAD_REQUEST, "ROLE_REQUIRED", "roleId is required for ROLE principals");
            role = roleRepo.findById(request.getRoleId()).orElseThrow(() -> new UdmsNotFoundException("Role not found"));
        }
        // A missing canView counts as true, and modify or delete force view on; for example,
        // canView false with canModify true is stored as view true.
        boolean canModify = Boolean.TRUE.equals(request.getCanModify());
        boolean canDelete = Boolean.TRUE.equals(request.getCanDelete());
        boolean canView = request.getCanView() == null || request.getCanView() || canModify || canDelete;

        // Upsert: one entry per principal per target.
        RecordCollaborator entry = null;
        // An active entry for the same user or role on this target is reused, so repeating the
        // call updates the flags rather than adding a duplicate.
        for (RecordCollaborator existing : activeCollaborators(target)) {
            if (existing.getPrincipalType() != request.getPrincipalType()) continue;
            // Principals are compared by id; the role branch runs only when no user was loaded, so
            // role is non-null there.
            boolean same = (user != null)
                    ? (existing.getUser() != null && existing.getUser().getId().equals(user.getId()))
                    : (existing.getRole() != null && existing.getRole().getId().equals(role.getId()));
            if (same) { entry = existing; break; }
        }
        // A new entry points at exactly one of library, folder or document, which is the shape
        // belongsTo and activeCollaborators expect.
        if (entry == null) {
            entry = new RecordCollaborator();
            switch (target.type()) {
                case "library" -> { entry.setLibrary(target.library()); entry.setFolder(null); entry.setDocument(null); }
                case "folder" -> { entry.setLibrary(null); entry.setFolder(target.folder()); entry.setDocument(null); }
                // The default covers "file", the only other type resolveTarget produces.
                default -> { entry.setLibrary(null); entry.setFolder(null); entry.setDocument(target.document()); }
            }
            entry.setPrincipalType(request.getPrincipalType());
            entry.setUser(user);
            entry.setRole(role);
        }
        // The flags on a reused entry are replaced rather than merged, and addedBy becomes the
        // caller making this change.
        entry.setCanView(canView);
        entry.setCanModify(canModify);
        entry.setCanDelete(canDelete);
        entry.setAddedBy(me);
        RecordCollaborator saved = collaboratorRepo.save(entry);
        // The audit text records the principal and all three flags as they were stored.
        auditService.record("RECORD_COLLABORATOR_ADD", me.getUsername(),
                "Shared " + target.type() + " #" + target.id() + " with "
                        + (user != null ? "user " + user.getUsername() : "role " + role.getCode())
                        + " (view=" + canView + ", modify=" + canModify + ", delete=" + canDelete + ")");
        return toResponse(saved, target);
    }

    public void removeCollaborator(String targetType, Long id, Long collaboratorId) {
        UserAccount me = currentUserService.requireCurrentUser();
        // The target must be live, and the caller needs share rights on it.
        Target target = resolveTarget(targetType, id);
        requireShare(me, target);
        RecordCollaborator entry = collaboratorRepo.findByIdAndRemovedAtIsNull(collaboratorId)
                .orElseThrow(() -> new UdmsNotFoundException("Collaborator not found"));
        // An entry belonging to another target gives 404, so share rights on one item cannot
        // remove entries from another.
        if (!belongsTo(entry, target)) throw new UdmsNotFoundException("Collaborator not found");
        // Removal sets removedAt and keeps the row; the lookups in this class skip rows where
        // removedAt is set.
        entry.setRemovedAt(Instant.now());
        collaboratorRepo.save(entry);
        auditService.record("RECORD_COLLABORATOR_REMOVE", me.getUsername(),
                "Removed collaborator #" + collaboratorId + " from " + target.type() + " #" + target.id());
    }

    // ════════════════════════════════════════════════════════════════════════
    // Permission resolution
    // ════════════════════════════════════════════════════════════════════════

    private record Access(boolean view, boolean modify, boolean delete) {
        /**
         * Returned by the owner and manager rules, which skip all collaborator entries.
         */
        static final Access FULL = new Access(true, true, true);
        /**
         * Returned when no rule and no entry on the document, the folder chain or the library
         * matches.
         */
        static final Access NONE = new Access(false, false, false);
    }

    /**
     * type is always "library", "folder" or "file", and id is the target's own id, even for a file
     * reached through the "document" alias.
     */
    private record Target(String type, Long id, RecordLibrary library,
                          RecordFolder folder, DocumentLink document) {}

    /** True when the caller has the manage permission or a full-access role. */
    private boolean isManager(UserAccount user) {
        // Permissions are read from the request context, not from the user argument; the user is
        // used only for its role code.
        if (RequestContext.get().hasPermission(PermissionName.RECORD_LIBRARY_MANAGE.name())) return true;
        if (user.getRole() != null && UniversityRole.isFullAccessCode(user.getRole().getCode())) return true;
        return false;
    }

    /**
     * Ownership is compared by user id, so two loaded copies of the same user still match.
     */
    private boolean isOwner(UserAccount user, RecordLibrary lib) {
        return lib.getOwner() != null && lib.getOwner().getId().equals(user.getId());
    }

    /**
     * Effective access for a target, evaluated bottom-up: owner/manager (or record manager on a
     * personal library) → explicit ACL on the document, then the folder chain, then the library.
     * The most specific ACL that matches the caller wins (allow entries are additive).
     */
    private Access resolve(UserAccount user, RecordLibrary lib, RecordFolder folder, DocumentLink document) {
        // The owner of any library gets full access before any collaborator entries are read.
        if (isOwner(user, lib)) return Access.FULL;
        // The manager rule applies only to GENERAL libraries; managers get no automatic rights on
        // another user's PERSONAL library.
        if (lib.getScope() == RecordLibraryScope.GENERAL && isManager(user)) return Access.FULL;
        // The DOCUMENT_RECORD_MANAGE permission gives full access to every PERSONAL library, in
        // place of the manager rule.
        if (lib.getScope() == RecordLibraryScope.PERSONAL
                && RequestContext.get().hasPermission(PermissionName.DOCUMENT_RECORD_MANAGE.name())) {
            return Access.FULL;
        }
        // Entries on the document come first: if the document has an entry allowing only view for
        // the caller while the folder allows modify, the result is view only.
        if (document != null) {
            Access a = aclAccess(collaboratorRepo.findByDocumentIdAndRemovedAtIsNull(document.getId()), user);
            if (a != null) return a;
        }
        int depth = 0;
        // The walk starts at the given folder and moves up the parents; the first folder with a
        // matching entry decides, and entries on higher folders are not consulted.
        for (RecordFolder cursor = folder; cursor != null && depth++ < MAX_FOLDER_DEPTH; cursor = cursor.getParent()) {
            Access a = aclAccess(collaboratorRepo.findByFolderIdAndRemovedAtIsNull(cursor.getId()), user);
            if (a != null) return a;
        }
        // Library-level entries apply only when nothing more specific matched; with no match at
        // all the result is NONE.
        Access a = aclAccess(collaboratorRepo.findByLibraryIdAndRemovedAtIsNull(lib.getId()), user);
        return a != null ? a : Access.NONE;
    }

    /** Combined grant of all ACL entries matching the caller, or null when none match. */
    private Access aclAccess(List<RecordCollaborator> entries, UserAccount user) {
        // Rights from every matching entry are OR-ed; for example, a user entry allowing view plus
        // a role entry allowing delete give view and delete but no modify.
        boolean matched = false, view = false, modify = false, delete = false;
        for (RecordCollaborator c : entries) {
            if (!matches(c, user)) continue;
            matched = true;
            view |= c.isCanView();
            modify |= c.isCanModify();
            delete |= c.isCanDelete();
        }
        // Null means no entry matched, which lets the walk go on upward; a matching entry with all
        // flags false still stops the walk and yields no rights.
        if (!matched) return null;
        // Any grant implies view.
        return new Access(view || modify || delete, modify, delete);
    }

    /**
     * USER entries match on user id and ROLE entries on the user's single role id; an entry of any
     * other type never matches.
     */
    private boolean matches(RecordCollaborator c, UserAccount user) {
        if (c.getPrincipalType() == RecordPrincipalType.USER) {
            return c.getUser() != null && c.getUser().getId().equals(user.getId());
        }
        if (c.getPrincipalType() == RecordPrincipalType.ROLE) {
            return c.getRole() != null && user.getRole() != null && c.getRole().getId().equals(user.getRole().getId());
        }
        return false;
    }

    /** Who may manage collaborators: owner, general-library manager, or holder of the share permission + modify access. */
    private boolean canShare(UserAccount user, RecordLibrary lib, RecordFolder folder, DocumentLink document) {
        // Owners can always manage collaborators on their libraries, whatever the entries say.
        if (isOwner(user, lib)) return true;
        // Managers may share anything in a GENERAL library but get no share right on PERSONAL
        // libraries through this rule.
        if (lib.getScope() == RecordLibraryScope.GENERAL && isManager(user)) return true;
        // Everyone else needs both the share permission and modify rights at the target; this
        // includes the full access that DOCUMENT_RECORD_MANAGE gives on PERSONAL libraries.
        return RequestContext.get().hasPermission(PermissionName.RECORD_LIBRARY_SHARE.name())
                && resolve(user, lib, folder, document).modify();
    }

    private void requireView(UserAccount user, RecordLibrary lib, RecordFolder folder, DocumentLink document) {
        if (!resolve(user, lib, folder, document).view()) throw forbidden("You cannot view this item");
    }

    private void requireModify(UserAccount user, RecordLibrary lib, RecordFolder folder, DocumentLink document) {
        if (!resolve(user, lib, folder, document).modify()) throw forbidden("You cannot modify this location");
    }

    private void requireDelete(UserAccount user, RecordLibrary lib, RecordFolder folder, DocumentLink document) {
        if (!resolve(user, lib, folder, document).delete()) throw forbidden("You cannot delete this item");
    }

    private void requireShare(UserAccount user, Target target) {
        if (!canShare(user, target.library(), target.folder(), target.document())) {
            throw forbidden("You cannot manage collaborators on this item");
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers can use it in a throw statement.
     */
    private static UdmsException forbidden(String message) {
        return new UdmsException(HttpStatus.FORBIDDEN, "FORBIDDEN", message);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Lookups + helpers
    // ════════════════════════════════════════════════════════════════════════

    private RecordLibrary requireLiveLibrary(Long id) {
        // A soft-deleted library gives the same 404 as a missing one.
        RecordLibrary lib = libraryRepo.findById(id).orElseThrow(() -> new UdmsNotFoundException("Library not found"));
        if (lib.getDeletedAt() != null) throw new UdmsNotFoundException("Library not found");
        return lib;
    }

    private RecordFolder requireLiveFolder(Long libraryId, Long folderId) {
        // The folder must exist and be live; otherwise the result is 404.
        RecordFolder folder = folderRepo.findByIdAndDeletedAtIsNull(folderId)
                .orElseThrow(() -> new UdmsNotFoundException("Folder not found"));
        // A folder in another library is reported as not found rather than forbidden.
        if (!folder.getLibrary().getId().equals(libraryId)) {
            throw new UdmsNotFoundException("Folder not found");
        }
        RecordFolder cursor = folder.getParent();
        int depth = 0;
        // Every ancestor up to the depth cap must be live, since deleting a folder only marks that
        // folder.
        while (cursor != null && depth++ < MAX_FOLDER_DEPTH) {
            if (cursor.getDeletedAt() != null) throw new UdmsNotFoundException("Folder not found");
            cursor = cursor.getParent();
        }
        return folder;
    }

    private DocumentLink requireLibraryDocument(DocumentLink document) {
        // Documents that are not filed in a library give 404 in this service.
        if (document.getLibrary() == null) throw new UdmsNotFoundException("Document not found");
        return document;
    }

    private DocumentLink requireLiveLibraryDocument(Long documentId) {
        DocumentLink document = documentRepo.findByIdAndDeletedAtIsNull(documentId)
                .orElseThrow(() -> new UdmsNotFoundException("Document not found"));
        // Also checks that the document is filed in a library, and then that the library is live.
        if (document.getLibrary() == null || document.getDeletedAt() != null) {
            throw new UdmsNotFoundException("Document not found");
        }
        if (document.getLibrary().getDeletedAt() != null) throw new UdmsNotFoundException("Document not found");
        if (document.getFolder() != null) {
            // Runs the full folder check, so a deleted ancestor folder makes the document
            // unreachable.
            requireLiveFolder(document.getLibrary().getId(), document.getFolder().getId());
        }
        return document;
    }

    private Target resolveTarget(String targetType, Long id) {
        // The type is trimmed and lower-cased, so " Folder " works, and a null type becomes empty
        // and falls to the 400 branch.
        String type = targetType == null ? "" : targetType.trim().toLowerCase(Locale.ROOT);
        return switch (type) {
            case "library" -> new Target("library", id, requireLiveLibrary(id), null, null);
            case "folder" -> {
                RecordFolder folder = folderRepo.findByIdAndDeletedAtIsNull(id)
                        .orElseThrow(() -> new UdmsNotFoundException("Folder not found"));
                // The folder's library must be live as well, which folderRepo's own check does not
                // cover.
                RecordLibrary lib = requireLiveLibrary(folder.getLibrary().getId());
                // The folder is loaded again here only to check its ancestors; the return value is
                // not needed.
                requireLiveFolder(lib.getId(), id);
                yield new Target("folder", id, lib, folder, null);
            }
            case "file", "document" -> {
                DocumentLink document = requireLiveLibraryDocument(id);
                // "document" is an alias, and both names are stored in the target as "file".
                yield new Target("file", id, document.getLibrary(), document.getFolder(), document);
            }
            default -> throw new UdmsException(HttpStatus.BAD_REQUEST, "TARGET_TYPE",
                    "targetType must be library, folder or file (document)");
        };
    }

    /**
     * Reads the entries attached directly to the target, using the target's own id.
     */
    private List<RecordCollaborator> activeCollaborators(Target target) {
        return switch (target.type()) {
            case "library" -> collaboratorRepo.findByLibraryIdAndRemovedAtIsNull(target.id());
            case "folder" -> collaboratorRepo.findByFolderIdAndRemovedAtIsNull(target.id());
            default -> collaboratorRepo.findByDocumentIdAndRemovedAtIsNull(target.id());
        };
    }

    private boolean belongsTo(RecordCollaborator c, Target target) {
        return switch (target.type()) {
            // Library entries must not also point at a folder or document, to match the shape
            // addCollaborator creates.
            case "library" -> c.getFolder() == null && c.getDocument() == null
                    && c.getLibrary() != null && c.getLibrary().getId().equals(target.id());
            case "folder" -> c.getFolder() != null && c.getFolder().getId().equals(target.id());
            default -> c.getDocument() != null && c.getDocument().getId().equals(target.id());
        };
    }

    private List<RecordFolderResponse> breadcrumbs(UserAccount me, RecordLibrary lib, RecordFolder current) {
        List<RecordFolderResponse> trail = new ArrayList<>();
        int depth = 0;
        // The trail starts at the current folder and follows the parents up to the depth cap.
        for (RecordFolder cursor = current; cursor != null && depth++ < MAX_FOLDER_DEPTH; cursor = cursor.getParent()) {
            trail.add(toResponse(me, lib, cursor));
        }
        // Reversed so that the root comes first; for a current folder C inside B inside A the
        // trail is A, B, C, which includes C itself.
        Collections.reverse(trail);
        return trail;
    }

    // ── response mapping ────────────────────────────────────────────────────

    private RecordLibraryResponse toResponse(UserAccount me, RecordLibrary lib) {
        // The library's flags are resolved at the root, so folder- or document-level entries do
        // not affect them.
        Access access = resolve(me, lib, null, null);
        RecordLibraryResponse r = new RecordLibraryResponse();
        r.setId(lib.getId());
        r.setName(lib.getName());
        r.setDescription(lib.getDescription());
        r.setScope(lib.getScope());
        if (lib.getOwner() != null) {
            r.setOwnerUserId(lib.getOwner().getId());
            r.setOwnerName(displayName(lib.getOwner()));
        }
        // The owner flag compares ids with the caller; the owner's name comes from displayName.
        r.setOwner(isOwner(me, lib));
        r.setCreatedAt(lib.getCreatedAt());
        r.setUpdatedAt(lib.getUpdatedAt());
        r.setDeletedAt(lib.getDeletedAt());
        r.setCanModify(access.modify());
        r.setCanDelete(access.delete());
        // canShare may call resolve again, so each mapped item can check access more than once.
        r.setCanShare(canShare(me, lib, null, null));
        return r;
    }

    private RecordFolderResponse toResponse(UserAccount me, RecordLibrary lib, RecordFolder folder) {
        // The folder's flags follow the same chain as resolve: its own entries, then its
        // ancestors, then the library.
        Access access = resolve(me, lib, folder, null);
        RecordFolderResponse r = new RecordFolderResponse();
        r.setId(folder.getId());
        r.setLibraryId(lib.getId());
        // A root-level folder has a null parent folder id.
        r.setParentFolderId(folder.getParent() != null ? folder.getParent().getId() : null);
        r.setName(folder.getName());
        r.setDescription(folder.getDescription());
        if (folder.getCreatedBy() != null) {
            r.setCreatedByUserId(folder.getCreatedBy().getId());
            r.setCreatedByName(displayName(folder.getCreatedBy()));
        }
        r.setCreatedAt(folder.getCreatedAt());
        r.setUpdatedAt(folder.getUpdatedAt());
        r.setDeletedAt(folder.getDeletedAt());
        r.setCanModify(access.modify());
        r.setCanDelete(access.delete());
        r.setCanShare(canShare(me, lib, folder, null));
        return r;
    }

    private RecordFileResponse toResponse(UserAccount me, RecordLibrary lib, DocumentLink file) {
        Access access = resolve(me, lib, file.getFolder(), file);
        RecordFileResponse r = new RecordFileResponse();
        r.setId(file.getId());
        r.setLibraryId(lib.getId());
        r.setFolderId(file.getFolder() != null ? file.getFolder().getId() : null);
        r.setTitle(file.getTitle());
        r.setOriginalFilename(file.getOriginalFilename());
        r.setFileType(file.getFileType());
        r.setFileSizeLabel(file.getFileSizeLabel());
        r.setContentType(file.getContentType());
        r.setExternalUrl(file.getExternalUrl());
        r.setMayanDocumentId(file.getMayanDocumentId());
        // For example, an id of "LOCAL-..." with no external URL gives the location LOCAL_METADATA
        // and no preview; a real Mayan id gives MAYAN and a preview.
        boolean inMayan = isInMayan(file.getMayanDocumentId());
        boolean hasExternal = StringUtils.hasText(file.getExternalUrl());
        r.setStorageLocation(inMayan ? "MAYAN" : (hasExternal ? "EXTERNAL_URL" : "LOCAL_METADATA"));
        r.setPreviewAvailable(inMayan || hasExternal);
        // The uploader shown is the document's owner, which uploadDocuments sets to the uploading
        // user.
        if (file.getOwner() != null) {
            r.setUploadedByUserId(file.getOwner().getId());
            r.setUploadedByName(displayName(file.getOwner()));
        }
        r.setCreatedAt(file.getCreatedAt());
        r.setUpdatedAt(file.getUpdatedAt());
        r.setDeletedAt(file.getDeletedAt());
        r.setCanModify(access.modify());
        r.setCanDelete(access.delete());
        r.setCanShare(canShare(me, lib, file.getFolder(), file));
        return r;
    }

    /**
     * Target type and id come from the target being listed rather than from the entry, so entries
     * read back by that target report it.
     */
    private RecordCollaboratorResponse toResponse(RecordCollaborator c, Target target) {
        RecordCollaboratorResponse r = new RecordCollaboratorResponse();
        r.setId(c.getId());
        // Always "library", "folder" or "file", as normalized by resolveTarget.
        r.setTargetType(target.type());
        r.setTargetId(target.id());
        r.setPrincipalType(c.getPrincipalType());
        if (c.getUser() != null) {
            r.setUserId(c.getUser().getId());
            r.setUserName(displayName(c.getUser()));
        }
        if (c.getRole() != null) {
            r.setRoleId(c.getRole().getId());
            r.setRoleCode(c.getRole().getCode());
            r.setRoleName(c.getRole().getName());
        }
        r.setCanView(c.isCanView());
        r.setCanModify(c.isCanModify());
        r.setCanDelete(c.isCanDelete());
        if (c.getAddedBy() != null) r.setAddedByName(displayName(c.getAddedBy()));
        r.setCreatedAt(c.getCreatedAt());
        return r;
    }

    private static String displayName(UserAccount user) {
        // Falls back to the username when the full name is null or blank.
        return StringUtils.hasText(user.getFullName()) ? user.getFullName() : user.getUsername();
    }

    private static String blankToNull(String value) {
        // A null or whitespace-only value becomes null, and anything else is trimmed; "  x "
        // becomes "x".
        return value == null || value.isBlank() ? null : value.trim();
    }

    private static boolean isInMayan(String mayanId) {
        // Ids with the prefix "LOCAL-" or "EXTERNAL-" are treated as not held in Mayan, as are
        // null and blank ids.
        return mayanId != null && !mayanId.isBlank()
                && !mayanId.startsWith("LOCAL-") && !mayanId.startsWith("EXTERNAL-");
    }
}
