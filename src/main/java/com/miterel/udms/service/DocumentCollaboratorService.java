/*
 * Manages a document's sharing list, where each row grants one user or one role view, modify and
 * delete flags on that document. The candidate, add and remove calls first load the document,
 * resolve the current user and run the share check, which throws FORBIDDEN when no rule grants
 * access. Adding is an upsert keyed on document plus user, or document plus role, so a repeated
 * add rewrites flags instead of duplicating a row. Each add and removal writes an audit entry, and
 * user adds also notify the added user. Listing, isCollaborator and hasViewAccess do no share
 * check.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.CollaboratorAddRequest;
import com.miterel.udms.dto.DocumentCollaboratorResponse;
import com.miterel.udms.dto.StakeholderResponse;
import com.miterel.udms.enums.DocumentRecordKind;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.enums.RecordPrincipalType;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.DocumentCollaborator;
import com.miterel.udms.model.DocumentLink;
import com.miterel.udms.model.Role;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.DocumentCollaboratorRepo;
import com.miterel.udms.repo.DocumentLinkRepo;
import com.miterel.udms.repo.RoleRepo;
import com.miterel.udms.repo.UserAccountRepo;
import com.miterel.udms.security.RequestContext;

import java.util.Comparator;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DocumentCollaboratorService {

    private final DocumentLinkRepo documentLinkRepo;
    private final DocumentCollaboratorRepo collaboratorRepo;
    private final UserAccountRepo userAccountRepo;
    private final RoleRepo roleRepo;
    private final CurrentUserService currentUserService;
    private final AuditService auditService;
    private final NotificationService notificationService;

    public DocumentCollaboratorService(
            DocumentLinkRepo documentLinkRepo,
            DocumentCollaboratorRepo collaboratorRepo,
            UserAccountRepo userAccountRepo,
            RoleRepo roleRepo,
            CurrentUserService currentUserService,
            AuditService auditService,
            NotificationService notificationService) {
        this.documentLinkRepo = documentLinkRepo;
        this.collaboratorRepo = collaboratorRepo;
        this.userAccountRepo = userAccountRepo;
        this.roleRepo = roleRepo;
        this.currentUserService = currentUserService;
        this.auditService = auditService;
        this.notificationService = notificationService;
    }

    /**
     * Fails with not-found for an unknown document before querying, so a missing document is not
     * reported as an empty list. Rows come back oldest first, and any caller reaching this method
     * sees the full list.
     */
    public List<DocumentCollaboratorResponse> list(Long documentId) {
        requireDocument(documentId);
        return collaboratorRepo.findByDocumentIdOrderByCreatedAtAsc(documentId)
                .stream()
                .map(this::toResponse)
                .toList();
    }

    /**
     * Loads every account and filters in memory. It keeps active users, drops the owner and drops
     * anyone who already has a user row on this document, running one exists query per account. It
     * then sorts by full name ignoring case, with null names last. Users covered only by a role
     * row still appear as candidates.
     */
    public List<StakeholderResponse> candidates(Long documentId) {
        DocumentLink document = requireDocument(documentId);
        UserAccount actor = currentUserService.requireCurrentUser();
        assertCanShare(document, actor);
        // The owner may be absent, and a null ownerId turns the owner filter off instead of
        // failing.
        Long ownerId = document.getOwner() != null ? document.getOwner().getId() : null;
        return userAccountRepo.findAll().stream()
                .filter(UserAccount::isActive)
                .filter(u -> ownerId == null || !ownerId.equals(u.getId()))
                .filter(u -> !collaboratorRepo.existsByDocumentIdAndUserId(documentId, u.getId()))
                .sorted(Comparator.comparing(UserAccount::getFullName, Comparator.nullsLast(String::compareToIgnoreCase)))
                .map(u -> toStakeholder(u, "CANDIDATE"))
                .toList();
    }

    @Transactional
    public DocumentCollaboratorResponse add(Long documentId, CollaboratorAddRequest request) {
        DocumentLink document = requireDocument(documentId);
        UserAccount actor = currentUserService.requireCurrentUser();
        assertCanShare(document, actor);

        // A missing principal type defaults to USER, and any type other than USER takes the role
        // branch below.
        RecordPrincipalType type = request.getPrincipalType() != null
                ? request.getPrincipalType()
                : RecordPrincipalType.USER;

        boolean canModify = Boolean.TRUE.equals(request.getCanModify());
        boolean canDelete = Boolean.TRUE.equals(request.getCanDelete());
        // View is on unless sent as false, and it is forced on whenever modify or delete is
        // granted. Missing modify or delete means false. Example: canView=false, canModify=null,
        // canDelete=true gives view=true, modify=false, delete=true.
        boolean canView = request.getCanView() == null || Boolean.TRUE.equals(request.getCanView()) || canModify || canDelete;

        DocumentCollaborator row;
        if (type == RecordPrincipalType.USER) {
            if (request.getUserId() == null) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "USER_REQUIRED", "userId is required for USER principals");
            }
            // Sharing with the owner is rejected before the user lookup, so the owner's id gets
            // BAD_REQUEST even though the account exists.
            if (document.getOwner() != null && document.getOwner().getId().equals(request.getUserId())) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "OWNER", "Owner is already a collaborator");
            }
            UserAccount user = userAccountRepo.findById(request.getUserId())
                    .orElseThrow(() -> new UdmsNotFoundException("User not found"));
            if (!user.isActive()) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "INACTIVE", "User is inactive");
            }
            // Reuses the existing row for this document and user, so adding the same user again
            // updates the flags instead of inserting a second row.
            row = collaboratorRepo.findByDocumentIdAndUserId(documentId, user.getId()).orElse(null);
            if (row == null) {
                row = new DocumentCollaborator();
                row.setDocument(document);
                row.setPrincipalType(RecordPrincipalType.USER);
                row.setUser(user);
                row.setRole(null);
            }
            // Notification and audit run on every add, including updates of an existing row, and
            // both happen before the save below.
            notificationService.notifyCollaboratorAdded(user, actor, document.getTitle(), document.getReferenceNumber());
            auditService.record("DOCUMENT_SHARE", actor.getUsername(),
                    document.getReferenceNumber() + " + user " + user.getUsername()
                            + " (view=" + canView + ", modify=" + canModify + ", delete=" + canDelete + ")");
        } else {
            if (request.getRoleId() == null) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "ROLE_REQUIRED", "roleId is required for ROLE principals");
            }
            Role role = roleRepo.findById(request.getRoleId())
                    .orElseThrow(() -> new UdmsNotFoundException("Role not found"));
            // Same upsert as the user branch, keyed on the role. Role principals get an audit
            // entry but no notification.
            row = collaboratorRepo.findByDocumentIdAndRoleId(documentId, role.getId()).orElse(null);
            if (row == null) {
                row = new DocumentCollaborator();
                row.setDocument(document);
                row.setPrincipalType(RecordPrincipalType.ROLE);
                row.setRole(role);
                row.setUser(null);
            }
            auditService.record("DOCUMENT_SHARE", actor.getUsername(),
                    document.getReferenceNumber() + " + role " + role.getCode()
                            + " (view=" + canView + ", modify=" + canModify + ", delete=" + canDelete + ")");
        }

        // These are set on both new and reused rows, so an update replaces all three flags and
        // records the current actor as the one who added the row.
        row.setCanView(canView);
        row.setCanModify(canModify);
        row.setCanDelete(canDelete);
        row.setAddedBy(actor);
        return toResponse(collaboratorRepo.save(row));
    }

    /** Shares the document with a user as view-only. */
    @Transactional
    public DocumentCollaboratorResponse add(Long documentId, Long userId) {
        // Goes through the full add path, so the share check, owner and inactive rejection, upsert
        // and notification all apply. Because modify and delete are left null, an existing row's
        // modify and delete flags are reset to false.
        CollaboratorAddRequest request = new CollaboratorAddRequest();
        request.setPrincipalType(RecordPrincipalType.USER);
        request.setUserId(userId);
        request.setCanView(true);
        return add(documentId, request);
    }

    @Transactional
    public void remove(Long documentId, Long collaboratorId) {
        DocumentLink document = requireDocument(documentId);
        UserAccount actor = currentUserService.requireCurrentUser();
        assertCanShare(document, actor);
        // Looks up by collaborator id alone, then checks the row belongs to the document in the
        // request. A mismatch is reported as not found, like a missing row, so a row of another
        // document cannot be removed through this one.
        DocumentCollaborator row = collaboratorRepo.findById(collaboratorId)
                .orElseThrow(() -> new UdmsNotFoundException("Collaborator not found"));
        if (row.getDocument() == null || !row.getDocument().getId().equals(documentId)) {
            throw new UdmsNotFoundException("Collaborator not found");
        }
        collaboratorRepo.delete(row);
        auditService.record("DOCUMENT_UNSHARE", actor.getUsername(),
                document.getReferenceNumber() + " - collaborator#" + collaboratorId);
    }

    @Transactional
    public void removeByUserId(Long documentId, Long userId) {
        DocumentLink document = requireDocument(documentId);
        UserAccount actor = currentUserService.requireCurrentUser();
        assertCanShare(document, actor);
        // A missing row is ignored, but the unshare audit entry is still written. Only user rows
        // match; role rows are left untouched.
        collaboratorRepo.findByDocumentIdAndUserId(documentId, userId)
                .ifPresent(collaboratorRepo::delete);
        auditService.record("DOCUMENT_UNSHARE", actor.getUsername(),
                document.getReferenceNumber() + " - user#" + userId);
    }

    /**
     * Matches user rows only, so a user covered just by a role row is not a collaborator here.
     */
    public boolean isCollaborator(Long documentId, Long userId) {
        return collaboratorRepo.existsByDocumentIdAndUserId(documentId, userId);
    }

    public boolean hasViewAccess(DocumentLink document, UserAccount user) {
        if (document == null || user == null) {
            return false;
        }
        // A user with no role sends -1 as the role id instead of null. The matching rule itself
        // lives in the repository query.
        Long roleId = user.getRole() != null ? user.getRole().getId() : -1L;
        return collaboratorRepo.hasViewAccess(document.getId(), user.getId(), roleId);
    }

    /**
     * The first rule that passes returns, in this order: privileged actor, document owner,
     * DOCUMENT_RECORD_MANAGE permission on an UPLOAD-kind document, then DOCUMENT_SHARE permission
     * plus an existing collaborator row. Permissions are read from RequestContext, not from the
     * actor argument, and every caller passes the current user, which keeps the two consistent.
     */
    private void assertCanShare(DocumentLink document, UserAccount actor) {
        if (isPrivileged(actor)) {
            return;
        }
        boolean isOwner = document.getOwner() != null && document.getOwner().getId().equals(actor.getId());
        if (isOwner) {
            return;
        }
        if (document.getRecordKind() == DocumentRecordKind.UPLOAD
                && RequestContext.get().hasPermission(PermissionName.DOCUMENT_RECORD_MANAGE.name())) {
            return;
        }
        // Share permission alone is not enough; the actor must already have a user collaborator
        // row, and coverage through a role row does not count.
        if (RequestContext.get().hasPermission(PermissionName.DOCUMENT_SHARE.name())
                && isCollaborator(document.getId(), actor.getId())) {
            return;
        }
        throw new UdmsException(HttpStatus.FORBIDDEN, "FORBIDDEN",
                "Only the owner or users with share permission can manage collaborators");
    }

    /**
     * A full-access role code wins without checking permissions. Otherwise the DOCUMENT_MANAGE
     * permission of the current request decides.
     */
    private boolean isPrivileged(UserAccount user) {
        if (user.getRole() != null && UniversityRole.isFullAccessCode(user.getRole().getCode())) {
            return true;
        }
        return RequestContext.get().hasPermission(PermissionName.DOCUMENT_MANAGE.name());
    }

    private DocumentLink requireDocument(Long id) {
        return documentLinkRepo.findById(id).orElseThrow(() -> new UdmsNotFoundException("Document not found"));
    }

    /**
     * Rows stored without a principal type are reported as USER. User fields and role fields are
     * filled only for the side that is set, so the other side stays null.
     */
    private DocumentCollaboratorResponse toResponse(DocumentCollaborator c) {
        DocumentCollaboratorResponse r = new DocumentCollaboratorResponse();
        r.setId(c.getId());
        r.setPrincipalType(c.getPrincipalType() != null ? c.getPrincipalType() : RecordPrincipalType.USER);
        if (c.getUser() != null) {
            r.setUserId(c.getUser().getId());
            r.setUsername(c.getUser().getUsername());
            r.setFullName(c.getUser().getFullName());
        }
        if (c.getRole() != null) {
            r.setRoleId(c.getRole().getId());
            r.setRoleCode(c.getRole().getCode());
            r.setRoleName(c.getRole().getName());
        }
        r.setCanView(c.isCanView());
        r.setCanModify(c.isCanModify());
        r.setCanDelete(c.isCanDelete());
        r.setCreatedAt(c.getCreatedAt());
        return r;
    }

    /**
     * Role code and department name are null when the user has none. In this class the reason is
     * always "CANDIDATE".
     */
    private StakeholderResponse toStakeholder(UserAccount user, String reason) {
        String role = user.getRole() != null ? user.getRole().getCode() : null;
        String dept = user.getDepartment() != null ? user.getDepartment().getName() : null;
        return new StakeholderResponse(user.getId(), user.getUsername(), user.getFullName(), role, dept, reason);
    }
}
