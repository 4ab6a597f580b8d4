/*
 * Serves a per-document thread of public comments and direct messages, together with the
 * stakeholder set that decides who may send and receive direct messages. Stakeholders are rebuilt
 * on each call from the owner, collaborator rows (role rows expand to the active users of that
 * role), the document's department, and the requesters, assignees, approvers and approver
 * departments of approval requests, with the first reason found kept for each user. Listing
 * chooses a repository query by filter and privilege. Creating a message derives its visibility
 * from the recipients, checks the parent and the recipients, then saves, audits and notifies each
 * recipient.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.DocumentMessageRequest;
import com.miterel.udms.dto.DocumentMessageResponse;
import com.miterel.udms.dto.StakeholderResponse;
import com.miterel.udms.enums.MessageVisibility;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.ApprovalAction;
import com.miterel.udms.model.ApprovalRequest;
import com.miterel.udms.model.DocumentCollaborator;
import com.miterel.udms.model.DocumentLink;
import com.miterel.udms.model.DocumentMessage;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.ApprovalActionRepo;
import com.miterel.udms.repo.ApprovalRequestRepo;
import com.miterel.udms.repo.DocumentCollaboratorRepo;
import com.miterel.udms.repo.DocumentLinkRepo;
import com.miterel.udms.repo.DocumentMessageRepo;
import com.miterel.udms.repo.UserAccountRepo;
import com.miterel.udms.security.RequestContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DocumentMessageService {

    private final DocumentLinkRepo documentLinkRepo;
    private final DocumentMessageRepo messageRepo;
    private final ApprovalRequestRepo approvalRequestRepo;
    private final ApprovalActionRepo approvalActionRepo;
    private final DocumentCollaboratorRepo collaboratorRepo;
    private final UserAccountRepo userAccountRepo;
    private final CurrentUserService currentUserService;
    private final AuditService auditService;
    private final NotificationService notificationService;

    public DocumentMessageService(
            DocumentLinkRepo documentLinkRepo,
            DocumentMessageRepo messageRepo,
            ApprovalRequestRepo approvalRequestRepo,
            ApprovalActionRepo approvalActionRepo,
            DocumentCollaboratorRepo collaboratorRepo,
            UserAccountRepo userAccountRepo,
            CurrentUserService currentUserService,
            AuditService auditService,
            NotificationService notificationService) {
        this.documentLinkRepo = documentLinkRepo;
        this.messageRepo = messageRepo;
        this.approvalRequestRepo = approvalRequestRepo;
        this.approvalActionRepo = approvalActionRepo;
        this.collaboratorRepo = collaboratorRepo;
        this.userAccountRepo = userAccountRepo;
        this.currentUserService = currentUserService;
        this.auditService = auditService;
        this.notificationService = notificationService;
    }

    /**
     * Checks only that the document exists. The order follows insertion into the map built by
     * resolveStakeholders.
     */
    public List<StakeholderResponse> listStakeholders(Long documentId) {
        DocumentLink document = requireDocument(documentId);
        return new ArrayList<>(resolveStakeholders(document).values());
    }

    public List<DocumentMessageResponse> listMessages(Long documentId, String visibilityFilter) {
        DocumentLink document = requireDocument(documentId);
        UserAccount me = currentUserService.requireCurrentUser();
        boolean privileged = isPrivileged(me);
        // A null filter means ALL, and trimming plus upper-casing lets " direct " match. Any other
        // value falls into the ALL branch instead of failing.
        String filter = visibilityFilter == null ? "ALL" : visibilityFilter.trim().toUpperCase(Locale.ROOT);

        List<DocumentMessage> messages;
        // PUBLIC runs the same query for every caller, so privilege is not checked here.
        if ("PUBLIC".equals(filter)) {
            messages = messageRepo.findByDocumentIdAndVisibilityAndDeletedFalseOrderByCreatedAtAscIdAsc(
                    document.getId(), MessageVisibility.PUBLIC);
        } else if ("DIRECT".equals(filter)) {
            if (privileged) {
                messages = messageRepo.findByDocumentIdAndVisibilityAndDeletedFalseOrderByCreatedAtAscIdAsc(
                        document.getId(), MessageVisibility.DIRECT);
            } else {
                // Non-privileged users get their visible set filtered in memory down to DIRECT, so
                // which direct messages they see depends on findVisibleForUser.
                messages = messageRepo.findVisibleForUser(document.getId(), me.getId()).stream()
                        .filter(m -> m.getVisibility() == MessageVisibility.DIRECT)
                        .toList();
            }
        } else {
            if (privileged) {
                // Privileged users get every non-deleted message, including direct messages they
                // neither sent nor received.
                messages = messageRepo.findByDocumentIdAndDeletedFalseOrderByCreatedAtAscIdAsc(document.getId());
            } else {
                messages = messageRepo.findVisibleForUser(document.getId(), me.getId());
            }
        }
        return messages.stream().map(this::toResponse).toList();
    }

    @Transactional
    public DocumentMessageResponse create(Long documentId, DocumentMessageRequest request) {
        DocumentLink document = requireDocument(documentId);
        UserAccount author = currentUserService.requireCurrentUser();

        // Resolved once and reused for both the author check and the recipient checks.
        Map<Long, StakeholderResponse> stakeholders = resolveStakeholders(document);

        boolean hasRecipients = request.getRecipientUserIds() != null && !request.getRecipientUserIds().isEmpty();
        // Visibility is not taken from the request. Any non-empty recipient list makes the message
        // DIRECT, even a list of only nulls, and the empty-recipients check below then rejects it.
        MessageVisibility visibility = hasRecipients ? MessageVisibility.DIRECT : MessageVisibility.PUBLIC;

        // Only direct messages require the author to be a stakeholder. Public comments need only a
        // resolved current user.
        if (visibility == MessageVisibility.DIRECT && !isPrivileged(author) && !stakeholders.containsKey(author.getId())) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "NOT_STAKEHOLDER",
                    "Only document stakeholders can send direct messages");
        }

        DocumentMessage message = new DocumentMessage();
        message.setDocument(document);
        message.setAuthor(author);
        // Expects a non-null body, which is trimmed before it is stored.
        message.setBody(request.getBody().trim());
        message.setVisibility(visibility);

        if (request.getParentId() != null) {
            DocumentMessage parent = messageRepo.findById(request.getParentId())
                    .orElseThrow(() -> new UdmsNotFoundException("Parent message not found"));
            // Rejects a parent from another document or one already soft-deleted. The reply keeps
            // the visibility derived above and does not inherit the parent's.
            if (!parent.getDocument().getId().equals(document.getId()) || parent.isDeleted()) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_PARENT", "Parent message must belong to this document");
            }
            message.setParent(parent);
        }

        if (hasRecipients) {
            Set<UserAccount> recipients = new LinkedHashSet<>();
            for (Long recipientId : request.getRecipientUserIds()) {
                // Null ids are skipped rather than rejected.
                if (recipientId == null) {
                    continue;
                }
                if (recipientId.equals(author.getId())) {
                    throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_RECIPIENT", "Cannot send a direct message to yourself");
                }
                // Privileged authors may address any existing active user, whether or not that
                // user is a stakeholder.
                if (!stakeholders.containsKey(recipientId) && !isPrivileged(author)) {
                    throw new UdmsException(HttpStatus.BAD_REQUEST, "NOT_STAKEHOLDER",
                            "Recipient " + recipientId + " is not a stakeholder of this document");
                }
                UserAccount recipient = userAccountRepo.findById(recipientId)
                        .orElseThrow(() -> new UdmsNotFoundException("Recipient not found: " + recipientId));
                if (!recipient.isActive()) {
                    throw new UdmsException(HttpStatus.BAD_REQUEST, "INACTIVE_USER", "Recipient is inactive: " + recipient.getUsername());
                }
                recipients.add(recipient);
            }
            if (recipients.isEmpty()) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "NO_RECIPIENTS", "Select at least one stakeholder for a direct message");
            }
            message.setRecipients(recipients);
        }

        DocumentMessage saved = messageRepo.save(message);
        // The audit detail uses the saved body cut to 120 characters by truncate.
        String action = visibility == MessageVisibility.DIRECT ? "DOCUMENT_DM" : "DOCUMENT_COMMENT";
        auditService.record(action, author.getUsername(),
                document.getReferenceNumber() + " · " + truncate(saved.getBody(), 120));

        // Notifications go out after the save and the audit, one per recipient. Public comments
        // notify nobody.
        if (visibility == MessageVisibility.DIRECT && !saved.getRecipients().isEmpty()) {
            for (UserAccount recipient : saved.getRecipients()) {
                notificationService.notifyDocumentMessage(recipient, author, document.getTitle(), document.getReferenceNumber());
            }
        }
        return toResponse(saved);
    }

    /**
     * Sources are added in a fixed order, and addStakeholder keeps the first reason. For example,
     * a user who is both owner and approver is tagged OWNER, and a department member who also
     * requested approval is tagged DEPARTMENT. Approval requests are read newest first, with the
     * actions of each request oldest first.
     */
    private Map<Long, StakeholderResponse> resolveStakeholders(DocumentLink document) {
        Map<Long, StakeholderResponse> map = new LinkedHashMap<>();
        addStakeholder(map, document.getOwner(), "OWNER");

        for (DocumentCollaborator c : collaboratorRepo.findByDocumentIdOrderByCreatedAtAsc(document.getId())) {
            if (c.getUser() != null) {
                addStakeholder(map, c.getUser(), "COLLABORATOR");
            } else if (c.getRole() != null) {
                // Each role row scans every account and adds the active ones whose role id
                // matches.
                for (UserAccount u : userAccountRepo.findAll()) {
                    if (u.isActive() && u.getRole() != null && u.getRole().getId().equals(c.getRole().getId())) {
                        addStakeholder(map, u, "COLLABORATOR");
                    }
                }
            }
        }

        if (document.getDepartment() != null) {
            for (UserAccount u : userAccountRepo.findByDepartmentIdAndActiveTrueOrderByFullNameAsc(document.getDepartment().getId())) {
                addStakeholder(map, u, "DEPARTMENT");
            }
        }

        for (ApprovalRequest req : approvalRequestRepo.findByDocumentLinkIdOrderByCreatedAtDesc(document.getId())) {
            addStakeholder(map, req.getRequestedBy(), "REQUESTER");
            addStakeholder(map, req.getAssignedTo(), "ASSIGNEE");
            for (ApprovalAction action : approvalActionRepo.findByApprovalRequestIdOrderByCreatedAtAscIdAsc(req.getId())) {
                addStakeholder(map, action.getAssignedUser(), "APPROVER");
                addStakeholder(map, action.getDecidedBy(), "APPROVER");
                if (action.getDepartment() != null) {
                    for (UserAccount u : userAccountRepo.findByDepartmentIdAndActiveTrueOrderByFullNameAsc(action.getDepartment().getId())) {
                        addStakeholder(map, u, "APPROVER");
                    }
                }
            }
        }
        return map;
    }

    /**
     * Null or inactive users are skipped, so a deactivated owner drops out of the set. An existing
     * entry is never overwritten, which is what makes the first reason stick.
     */
    private void addStakeholder(Map<Long, StakeholderResponse> map, UserAccount user, String reason) {
        if (user == null || !user.isActive()) {
            return;
        }
        StakeholderResponse existing = map.get(user.getId());
        if (existing != null) {
            return;
        }
        String role = user.getRole() != null ? user.getRole().getCode() : null;
        String dept = user.getDepartment() != null ? user.getDepartment().getName() : null;
        map.put(user.getId(), new StakeholderResponse(user.getId(), user.getUsername(), user.getFullName(), role, dept, reason));
    }

    private DocumentLink requireDocument(Long documentId) {
        return documentLinkRepo.findById(documentId)
                .orElseThrow(() -> new UdmsNotFoundException("Document not found"));
    }

    /**
     * A full-access role code wins without checking permissions. Otherwise the DOCUMENT_MANAGE
     * permission of the current request decides.
     */
    private boolean isPrivileged(UserAccount user) {
        if (user.getRole() != null) {
            String code = user.getRole().getCode();
            if (UniversityRole.isFullAccessCode(code)) {
                return true;
            }
        }
        return RequestContext.get().hasPermission(PermissionName.DOCUMENT_MANAGE.name());
    }

    private DocumentMessageResponse toResponse(DocumentMessage m) {
        DocumentMessageResponse r = new DocumentMessageResponse();
        r.setId(m.getId());
        r.setDocumentId(m.getDocument().getId());
        if (m.getParent() != null) {
            r.setParentId(m.getParent().getId());
        }
        // A soft-deleted message keeps its place and id but shows a placeholder body.
        r.setBody(m.isDeleted() ? "[deleted]" : m.getBody());
        r.setVisibility(m.getVisibility().name());
        if (m.getAuthor() != null) {
            r.setAuthorId(m.getAuthor().getId());
            r.setAuthorName(m.getAuthor().getFullName());
            r.setAuthorUsername(m.getAuthor().getUsername());
        }
        List<StakeholderResponse> recipients = new ArrayList<>();
        // Every recipient is reported with the reason RECIPIENT, whatever their stakeholder reason
        // is.
        for (UserAccount u : m.getRecipients()) {
            String role = u.getRole() != null ? u.getRole().getCode() : null;
            String dept = u.getDepartment() != null ? u.getDepartment().getName() : null;
            recipients.add(new StakeholderResponse(u.getId(), u.getUsername(), u.getFullName(), role, dept, "RECIPIENT"));
        }
        r.setRecipients(recipients);
        r.setCreatedAt(m.getCreatedAt());
        return r;
    }

    /**
     * Null becomes an empty string. A longer string keeps max minus one characters plus an
     * ellipsis, so the result is exactly max long. Example: a 200-character body with max 120
     * gives 119 characters plus "…", 120 in all.
     */
    private static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        return value.length() <= max ? value : value.substring(0, max - 1) + "…";
    }
}
