/*
 * Lets stakeholders of a document add, list and remove their signatures on it, with removal done
 * softly by marking the row REMOVED and stamping removedAt. Every public method resolves the
 * current user through CurrentUserService, and all but canSign first load the document through
 * requireDocument. Each document and user pair has at most one signature row: append reuses a
 * removed row instead of inserting a new one. Users with a full-access role code or the
 * DOCUMENT_MANAGE permission skip the stakeholder check when appending and may remove other users'
 * signatures. Every successful write is recorded through AuditService.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.DocumentSignatureRequest;
import com.miterel.udms.dto.DocumentSignatureResponse;
import com.miterel.udms.dto.StakeholderResponse;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.enums.SignatureStatus;
import com.miterel.udms.enums.SignatureType;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.ApprovalRequest;
import com.miterel.udms.model.DocumentLink;
import com.miterel.udms.model.DocumentSignature;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.ApprovalRequestRepo;
import com.miterel.udms.repo.DocumentLinkRepo;
import com.miterel.udms.repo.DocumentSignatureRepo;
import com.miterel.udms.security.RequestContext;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DocumentSignatureService {

    /**
     * Upper bound, in characters, on the trimmed image data URL; sanitizeImage rejects anything
     * longer with 400 IMAGE_SIZE.
     */
    private static final int MAX_IMAGE_CHARS = 350_000;

    private final DocumentLinkRepo documentLinkRepo;
    private final DocumentSignatureRepo signatureRepo;
    private final ApprovalRequestRepo approvalRequestRepo;
    /**
     * Used only to fetch the stakeholder list for a document in isStakeholder.
     */
    private final DocumentMessageService documentMessageService;
    private final CurrentUserService currentUserService;
    private final AuditService auditService;

    public DocumentSignatureService(
            DocumentLinkRepo documentLinkRepo,
            DocumentSignatureRepo signatureRepo,
            ApprovalRequestRepo approvalRequestRepo,
            DocumentMessageService documentMessageService,
            CurrentUserService currentUserService,
            AuditService auditService) {
        this.documentLinkRepo = documentLinkRepo;
        this.signatureRepo = signatureRepo;
        this.approvalRequestRepo = approvalRequestRepo;
        this.documentMessageService = documentMessageService;
        this.currentUserService = currentUserService;
        this.auditService = auditService;
    }

    /**
     * Returns either every row or only ACTIVE rows, both ordered by signedAt ascending; the
     * current user is loaded so toResponse can set the mine flag on each row.
     */
    public List<DocumentSignatureResponse> list(Long documentId, boolean includeRemoved) {
        DocumentLink document = requireDocument(documentId);
        assertCanView(document);
        UserAccount me = currentUserService.requireCurrentUser();
        List<DocumentSignature> rows = includeRemoved
                ? signatureRepo.findByDocumentIdOrderBySignedAtAsc(documentId)
                : signatureRepo.findByDocumentIdAndStatusOrderBySignedAtAsc(documentId, SignatureStatus.ACTIVE);
        return rows.stream().map(s -> toResponse(s, me)).toList();
    }

    /**
     * Checks run in a fixed order (document exists, caller may sign, type, name, image, approval
     * link, existing active row), and each failure throws before anything is saved.
     */
    @Transactional
    public DocumentSignatureResponse append(Long documentId, DocumentSignatureRequest request) {
        DocumentLink document = requireDocument(documentId);
        UserAccount me = currentUserService.requireCurrentUser();
        assertStakeholder(documentId, me);

        // A missing or blank type defaults to TYPED, so a request without signatureType is treated
        // as typed.
        SignatureType type = parseType(request.getSignatureType());
        String signedName = request.getSignedName() != null ? request.getSignedName().trim() : "";
        if (signedName.isEmpty()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "NAME", "Signed name is required");
        }

        String imageData = sanitizeImage(request.getImageData());
        if (type == SignatureType.DRAWN && (imageData == null || imageData.isBlank())) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "IMAGE", "Drawn signature requires a signature image");
        }

        ApprovalRequest approval = null;
        // The approval link is optional; when given, it must point at this same document, and an
        // approval with no document link is rejected as a mismatch.
        if (request.getApprovalRequestId() != null) {
            approval = approvalRequestRepo.findById(request.getApprovalRequestId())
                    .orElseThrow(() -> new UdmsNotFoundException("Approval request not found"));
            if (approval.getDocumentLink() == null || !approval.getDocumentLink().getId().equals(documentId)) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "MISMATCH", "Approval request does not belong to this document");
            }
        }

        // Reuses the caller's existing row if there is one. Example: sign (ACTIVE), remove
        // (REMOVED), sign again: the same row id is overwritten with new values and set back to
        // ACTIVE.
        DocumentSignature row = signatureRepo.findByDocumentIdAndUserId(documentId, me.getId())
                .orElseGet(DocumentSignature::new);
        if (row.getId() != null && row.getStatus() == SignatureStatus.ACTIVE) {
            throw new UdmsException(HttpStatus.CONFLICT, "EXISTS",
                    "You already have an active signature on this document — remove it first to replace");
        }

        row.setDocument(document);
        row.setUser(me);
        row.setApprovalRequest(approval);
        row.setSignatureType(type);
        row.setSignedName(signedName);
        // Image data is stored only for DRAWN signatures; TYPED rows keep null.
        row.setImageData(type == SignatureType.DRAWN ? imageData : null);
        row.setNote(blankToNull(request.getNote()));
        row.setStatus(SignatureStatus.ACTIVE);
        row.setSignedAt(Instant.now());
        // Clears the removal timestamp that a reused REMOVED row still carries.
        row.setRemovedAt(null);

        DocumentSignature saved = signatureRepo.save(row);
        auditService.record("DOCUMENT_SIGN", me.getUsername(),
                document.getReferenceNumber() + " signed by " + me.getUsername());
        return toResponse(saved, me);
    }

    /**
     * Works only on the caller's own row, found by document and user, so no privilege check is
     * needed; a row that is already REMOVED gives 400 GONE rather than a silent success.
     */
    @Transactional
    public void removeOwn(Long documentId) {
        DocumentLink document = requireDocument(documentId);
        UserAccount me = currentUserService.requireCurrentUser();
        DocumentSignature row = signatureRepo.findByDocumentIdAndUserId(documentId, me.getId())
                .orElseThrow(() -> new UdmsNotFoundException("No signature found for you on this document"));
        if (row.getStatus() == SignatureStatus.REMOVED) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "GONE", "Signature is already removed");
        }
        row.setStatus(SignatureStatus.REMOVED);
        row.setRemovedAt(Instant.now());
        signatureRepo.save(row);
        auditService.record("DOCUMENT_UNSIGN", me.getUsername(),
                document.getReferenceNumber() + " signature removed by " + me.getUsername());
    }

    /**
     * Addresses a row by id, so it first checks that the row belongs to this document and answers
     * 404 otherwise. The ownership and privilege check comes before the status check, so a
     * non-owner without privilege gets FORBIDDEN even for an already removed row.
     */
    @Transactional
    public void remove(Long documentId, Long signatureId) {
        DocumentLink document = requireDocument(documentId);
        UserAccount me = currentUserService.requireCurrentUser();
        DocumentSignature row = signatureRepo.findById(signatureId)
                .orElseThrow(() -> new UdmsNotFoundException("Signature not found"));
        if (!row.getDocument().getId().equals(documentId)) {
            throw new UdmsNotFoundException("Signature not found on this document");
        }
        boolean own = row.getUser().getId().equals(me.getId());
        if (!own && !isPrivileged(me)) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "FORBIDDEN", "You can only remove your own signature");
        }
        if (row.getStatus() == SignatureStatus.REMOVED) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "GONE", "Signature is already removed");
        }
        row.setStatus(SignatureStatus.REMOVED);
        row.setRemovedAt(Instant.now());
        signatureRepo.save(row);
        auditService.record("DOCUMENT_UNSIGN", me.getUsername(),
                document.getReferenceNumber() + " signature #" + signatureId + " removed");
    }

    /**
     * True only when the caller is in the stakeholder list and has no ACTIVE row on the document;
     * privilege is not consulted here.
     */
    public boolean canSign(Long documentId) {
        UserAccount me = currentUserService.requireCurrentUser();
        return isStakeholder(documentId, me)
                && !signatureRepo.existsByDocumentIdAndUserIdAndStatus(
                        documentId, me.getId(), SignatureStatus.ACTIVE);
    }

    private void assertCanView(DocumentLink document) {
        requireDocument(document.getId()); // only verifies that the document exists
    }

    /**
     * A privileged user returns early, which also skips the stakeholder lookup.
     */
    private void assertStakeholder(Long documentId, UserAccount me) {
        if (isPrivileged(me)) {
            return;
        }
        if (!isStakeholder(documentId, me)) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "NOT_STAKEHOLDER",
                    "Only document stakeholders can append a signature");
        }
    }

    /**
     * Loads the full stakeholder list for the document and matches by user id.
     */
    private boolean isStakeholder(Long documentId, UserAccount me) {
        return documentMessageService.listStakeholders(documentId).stream()
                .map(StakeholderResponse::getId)
                .anyMatch(id -> id.equals(me.getId()));
    }

    /**
     * A full-access role code grants privilege directly. Otherwise, including when the role is
     * null, the DOCUMENT_MANAGE permission is read from the RequestContext of the current request.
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

    private DocumentLink requireDocument(Long documentId) {
        return documentLinkRepo.findById(documentId)
                .orElseThrow(() -> new UdmsNotFoundException("Document not found"));
    }

    /**
     * Trimmed and upper-cased with Locale.ROOT, so " drawn " becomes DRAWN; any value valueOf
     * cannot resolve turns into 400 TYPE instead of an IllegalArgumentException.
     */
    private static SignatureType parseType(String raw) {
        if (raw == null || raw.isBlank()) {
            return SignatureType.TYPED;
        }
        try {
            return SignatureType.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "TYPE", "signatureType must be TYPED or DRAWN");
        }
    }

    /**
     * Blank input becomes null. The length limit is checked on the trimmed string before the
     * prefix, and only the "data:image/" prefix is checked; the rest of the data URL is not
     * parsed.
     */
    private static String sanitizeImage(String imageData) {
        if (imageData == null || imageData.isBlank()) {
            return null;
        }
        String trimmed = imageData.trim();
        if (trimmed.length() > MAX_IMAGE_CHARS) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "IMAGE_SIZE", "Signature image is too large");
        }
        if (!trimmed.startsWith("data:image/")) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "IMAGE_FORMAT", "Signature image must be a data URL (PNG/JPEG)");
        }
        return trimmed;
    }

    /**
     * Trims the value and turns null or whitespace-only input into null, so the empty string is
     * never stored.
     */
    private static String blankToNull(String value) {
        if (value == null) {
            return null;
        }
        String t = value.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Enums are exposed by name. The approval id is left unset when there is no approval, and mine
     * is false when me is null.
     */
    private DocumentSignatureResponse toResponse(DocumentSignature s, UserAccount me) {
        DocumentSignatureResponse r = new DocumentSignatureResponse();
        r.setId(s.getId());
        r.setDocumentId(s.getDocument().getId());
        UserAccount u = s.getUser();
        r.setUserId(u.getId());
        r.setUsername(u.getUsername());
        r.setFullName(u.getFullName());
        r.setRole(u.getRole() != null ? u.getRole().getCode() : null);
        r.setDepartmentName(u.getDepartment() != null ? u.getDepartment().getName() : null);
        if (s.getApprovalRequest() != null) {
            r.setApprovalRequestId(s.getApprovalRequest().getId());
        }
        r.setSignatureType(s.getSignatureType().name());
        r.setSignedName(s.getSignedName());
        r.setImageData(s.getImageData());
        r.setNote(s.getNote());
        r.setStatus(s.getStatus().name());
        r.setSignedAt(s.getSignedAt());
        r.setRemovedAt(s.getRemovedAt());
        // Compares user ids, so mine is true only for rows whose signer is the given user.
        r.setMine(me != null && u.getId().equals(me.getId()));
        return r;
    }
}
