/*
 * Drives documents through multi-level approval routes. A setup is resolved from an explicit id,
 * else an active setup for the document's category, else the default chain. Its level steps are
 * loaded in ascending order, and each level is opened by creating one PENDING action per active
 * user in that step's department. Submission can be deferred: scheduleOrSubmit parks the document
 * as a draft with a deadline, undoSubmit cancels it before the deadline passes, and a polling job
 * calls submitViaSetup once it is due. decide records the actor's action, supersedes the sibling
 * actions at that level, then advances, steps back or finishes the request, keeping request and
 * document statuses and stage labels in step. The list methods build responses through toResponse,
 * sharing a per-call cache of level steps keyed by setup id.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.ApprovalActionResponse;
import com.miterel.udms.dto.ApprovalDecisionRequest;
import com.miterel.udms.dto.ApprovalResponse;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.dto.PageResponses;
import com.miterel.udms.enums.ApprovalActionStatus;
import com.miterel.udms.enums.ApprovalStatus;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.ApprovalAction;
import com.miterel.udms.model.ApprovalLevelStep;
import com.miterel.udms.model.ApprovalRequest;
import com.miterel.udms.model.ApprovalSetup;
import com.miterel.udms.model.Department;
import com.miterel.udms.model.DocumentCategory;
import com.miterel.udms.model.DocumentLink;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.ApprovalActionRepo;
import com.miterel.udms.repo.ApprovalLevelStepRepo;
import com.miterel.udms.repo.ApprovalRequestRepo;
import com.miterel.udms.repo.ApprovalSetupRepo;
import com.miterel.udms.repo.DocumentLinkRepo;
import com.miterel.udms.repo.UserAccountRepo;
import com.miterel.udms.security.RequestContext;

import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * All collaborators are constructor-injected into final fields, so the instance holds no mutable
 * state of its own and one bean serves web calls and the polling job alike.
 */
@Service
public class ApprovalService {

    private static final Logger log = LoggerFactory.getLogger(ApprovalService.class);

    private final ApprovalRequestRepo approvalRequestRepo;
    private final ApprovalSetupRepo setupRepo;
    private final ApprovalLevelStepRepo stepRepo;
    private final ApprovalActionRepo actionRepo;
    private final DocumentLinkRepo documentLinkRepo;
    private final UserAccountRepo userAccountRepo;
    private final NotificationService notificationService;
    private final AuditService auditService;
    private final CurrentUserService currentUserService;
    private final DefaultRouteWatcherService defaultRouteWatcherService;
    private final AppSettingsService appSettingsService;
    private final PlatformTransactionManager transactionManager;

    public ApprovalService(ApprovalRequestRepo approvalRequestRepo,
                           ApprovalSetupRepo setupRepo,
                           ApprovalLevelStepRepo stepRepo,
                           ApprovalActionRepo actionRepo,
                           DocumentLinkRepo documentLinkRepo,
                           UserAccountRepo userAccountRepo,
                           NotificationService notificationService,
                           AuditService auditService,
                           CurrentUserService currentUserService,
                           DefaultRouteWatcherService defaultRouteWatcherService,
                           AppSettingsService appSettingsService,
                           PlatformTransactionManager transactionManager) {
        this.approvalRequestRepo = approvalRequestRepo;
        this.setupRepo = setupRepo;
        this.stepRepo = stepRepo;
        this.actionRepo = actionRepo;
        this.documentLinkRepo = documentLinkRepo;
        this.userAccountRepo = userAccountRepo;
        this.notificationService = notificationService;
        this.auditService = auditService;
        this.currentUserService = currentUserService;
        this.defaultRouteWatcherService = defaultRouteWatcherService;
        this.appSettingsService = appSettingsService;
        this.transactionManager = transactionManager;
    }

    /**
     * Returns the approval-progress view for the current user:
     *   • Users with document-manage or approval-decide permission, or a full-access role,
     *     see every request in the system.
     *   • Other users see requests they submitted, or requests on documents they own.
     */
    public List<ApprovalResponse> list(String statusFilter) {
        UserAccount me = currentUserService.requireCurrentUser();
        boolean seeAll = canSeeAllApprovals(me);
        // Per-call cache of steps by setup id, so each distinct setup is queried once: 50 requests
        // spread over 2 setups cost 2 step queries, not 50.
        Map<Long, List<ApprovalLevelStep>> cache = new HashMap<>();
        // Every request is loaded newest first and both filters run in memory after the fetch, so
        // the cost grows with the whole table, not with the visible result.
        return approvalRequestRepo.findAllByOrderByCreatedAtDesc().stream()
                .filter(a -> {
                    // A null, blank or "All" (any case) filter keeps everything. Otherwise it is
                    // compared case-insensitively to the enum name, so "pending" matches PENDING
                    // and an unknown value simply yields an empty list.
                    if (statusFilter == null || statusFilter.isBlank() || statusFilter.equalsIgnoreCase("All")) {
                        return true;
                    }
                    return a.getStatus().name().equalsIgnoreCase(statusFilter);
                })
                .filter(a -> seeAll || isOwnRequest(a, me))
                .map(a -> toResponse(a, cache))
                .toList();
    }

    /**
     * The two permission checks read the per-request RequestContext rather than the passed user;
     * only the role fallback looks at the UserAccount itself.
     */
    private boolean canSeeAllApprovals(UserAccount me) {
        if (RequestContext.get().hasPermission(PermissionName.DOCUMENT_MANAGE.name())) return true;
        if (RequestContext.get().hasPermission(PermissionName.APPROVAL_ACTION_DECIDE.name())) return true;
        // Fall back to the role's full-access flag.
        if (me.getRole() != null) {
            String code = me.getRole().getCode();
            return UniversityRole.isFullAccessCode(code);
        }
        return false;
    }

    private boolean isOwnRequest(ApprovalRequest a, UserAccount me) {
        // A request is the caller's own when they submitted it or own its document; either test
        // alone is enough, and a null requester can still match through the owner.
        if (a.getRequestedBy() != null && a.getRequestedBy().getId().equals(me.getId())) return true;
        return a.getDocumentLink() != null
                && a.getDocumentLink().getOwner() != null
                && a.getDocumentLink().getOwner().getId().equals(me.getId());
    }

    /** Paginated + filtered list. */
    public PageResponse<ApprovalResponse> search(String statusFilter, String q, boolean mineOnly,
                                                 int page, int size) {
        // mineOnly swaps in the department work queue and ignores statusFilter entirely, because
        // that queue only ever holds PENDING requests at their current level.
        List<ApprovalResponse> all = mineOnly ? listPendingForMe() : list(statusFilter);
        if (q != null && !q.isBlank()) {
            // Case-insensitive substring match on title or reference number. For example, q "
            // ab-12 " becomes "ab-12" and matches reference "REF-AB-12"; Locale.ROOT keeps case
            // folding independent of the server locale.
            String needle = q.trim().toLowerCase(Locale.ROOT);
            all = all.stream()
                    .filter(a -> (a.getTitle() != null
                            && a.getTitle().toLowerCase(Locale.ROOT).contains(needle))
                            || (a.getReferenceNumber() != null
                            && a.getReferenceNumber().toLowerCase(Locale.ROOT).contains(needle)))
                    .toList();
        }
        // Paging happens in memory on the fully filtered list, so the page totals reflect the
        // search and visibility rules.
        return PageResponses.of(all, page, size);
    }

    /**
     * Unlike list, no visibility filter is applied here: every PENDING request is returned, oldest
     * first.
     */
    public List<ApprovalResponse> listPending() {
        Map<Long, List<ApprovalLevelStep>> cache = new HashMap<>();
        return approvalRequestRepo
                .findByStatusOrderByCreatedAtAsc(ApprovalStatus.PENDING).stream()
                .map(a -> toResponse(a, cache))
                .toList();
    }

    /** Pending approvals waiting on the caller's department at their current level. */
    public List<ApprovalResponse> listPendingForMe() {
        UserAccount me = currentUserService.requireCurrentUser();
        Map<Long, ApprovalRequest> mine = new LinkedHashMap<>();
        // A caller without a department has no queue and gets an empty list.
        if (me.getDepartment() != null) {
            // Matching is by department, not by assigned user, so any member sees the request. The
            // several PENDING rows per request, one per approver, collapse to a single entry
            // through putIfAbsent keyed by request id.
            for (ApprovalAction action : actionRepo.findByDepartmentIdAndStatus(
                    me.getDepartment().getId(), ApprovalActionStatus.PENDING)) {
                ApprovalRequest req = action.getApprovalRequest();
                // Rows are kept only when the request is still PENDING and the row's level is the
                // request's current level. Rows for other levels, or for requests already decided,
                // do not put a request in the queue.
                if (req.getStatus() == ApprovalStatus.PENDING
                        && Objects.equals(req.getCurrentLevel(), action.getLevelNumber())) {
                    mine.putIfAbsent(req.getId(), req);
                }
            }
        }
        Map<Long, List<ApprovalLevelStep>> cache = new HashMap<>();
        // Sorting by creation time makes the queue oldest first; it replaces the LinkedHashMap's
        // insertion order.
        return mine.values().stream()
                .sorted(Comparator.comparing(ApprovalRequest::getCreatedAt))
                .map(a -> toResponse(a, cache))
                .toList();
    }

    /**
     * The read-only transaction keeps lazy associations (document, owner, setup, steps) loadable
     * while the response and its history are built.
     */
    @Transactional(readOnly = true)
    public ApprovalResponse get(Long id) {
        ApprovalRequest request = approvalRequestRepo.findById(id)
                .orElseThrow(() -> new UdmsNotFoundException("Approval request not found"));
        ApprovalResponse response = toResponse(request, new HashMap<>());
        // History is ordered by creation time with the id as tie-breaker, which matters because
        // openLevel creates several rows in one loop that can share a timestamp.
        response.setHistory(actionRepo.findByApprovalRequestIdOrderByCreatedAtAscIdAsc(id).stream()
                .map(this::toActionResponse)
                .toList());
        return response;
    }

    /**
     * Deferred submit: document stays draft and routes only after the configured delay.
     * A delay of 0 routes immediately.
     */
    @Transactional
    public DocumentLink scheduleOrSubmit(DocumentLink document, UserAccount requester, Long setupId) {
        // The undo window in seconds comes from application settings. Any positive value defers
        // the submit; zero or less submits at once.
        int delaySecs = appSettingsService.getRequestSubmitUndoSeconds();
        if (delaySecs > 0) {
            // The document stays a DRAFT but carries a due time and the chosen setup id. The
            // polling job later reads the setup id back as scheduledSetupId and passes it to
            // submitViaSetup.
            document.setApprovalStatus(ApprovalStatus.DRAFT);
            document.setStageLabel("Submitting soon");
            document.setScheduledSubmitAt(Instant.now().plusSeconds(delaySecs));
            document.setScheduledSetupId(setupId);
            document.setUpdatedAt(Instant.now());
            DocumentLink saved = documentLinkRepo.save(document);
            auditService.record(
                    "APPROVAL_SUBMIT_SCHEDULED",
                    requester != null ? requester.getUsername() : "system",
                    saved.getReferenceNumber() + " in " + delaySecs + "s"
                            + (setupId != null ? " setupId=" + setupId : ""));
            return saved;
        }
        // On the immediate path any leftover schedule is cleared so the poller cannot submit the
        // same document a second time.
        clearSchedule(document);
        submitViaSetup(document, requester, setupId);
        // Re-read so the caller sees the document as submitViaSetup saved it; the passed instance
        // is returned if the lookup finds nothing.
        return documentLinkRepo.findById(document.getId()).orElse(document);
    }

    /**
     * Submit using a configured setup/route.
     * Null setupId uses the active setup matching the document category,
     * then falls back to the default setup (GOVERNANCE_CHAIN).
     */
    @Transactional
    public ApprovalRequest submitViaSetup(DocumentLink document, UserAccount requester, Long setupId) {
        // Cleared here as well because the poller and other callers reach this method without
        // going through scheduleOrSubmit.
        clearSchedule(document);
        // Resolution order is explicit id, then category, then default. usedDefaultRoute is true
        // only in the last case, and it drives the watcher notification below.
        ResolvedSetup resolved = resolveSetupWithMeta(setupId, document.getCategory());
        ApprovalSetup setup = resolved.setup();
        // stepsOf throws SETUP_EMPTY for a setup with no levels, so get(0) is always present and,
        // given the ascending order, is the lowest level.
        List<ApprovalLevelStep> steps = stepsOf(setup);
        ApprovalLevelStep first = steps.get(0);

        ApprovalRequest request = new ApprovalRequest();
        request.setDocumentLink(document);
        request.setRequestedBy(requester);
        request.setSetup(setup);
        // Status flips to APPROVED/REJECTED at the final level decision — not at submit time.
        request.setStatus(ApprovalStatus.PENDING);
        // Saved before openLevel so the request has an id for the action rows to reference.
        ApprovalRequest saved = approvalRequestRepo.save(request);

        // openLevel sets the current level, stage label and assignee and creates the PENDING
        // actions. When the department has no active users it throws NO_APPROVERS, an unchecked
        // exception, which rolls back this transaction, including the request saved above.
        List<UserAccount> approvers = openLevel(saved, first);

        document.setApprovalStatus(ApprovalStatus.PENDING);
        document.setStageLabel(first.getLabel());
        document.setUpdatedAt(Instant.now());
        documentLinkRepo.save(document);

        // Records whether any notification went out; the watcher result is OR-ed in, so either
        // channel succeeding marks the request as notified.
        boolean notified = notificationService.notifyPendingApprovalLevel(
                saved, approvers, first.getLabel(), first.getLevelNumber(), steps.size());
        if (resolved.usedDefaultRoute()) {
            // Requests on the default route also notify the active default-route watchers.
            notified |= notificationService.notifyDefaultRouteWatchers(
                    saved, defaultRouteWatcherService.resolveActiveWatchers(), first.getLabel(), approvers);
        }
        saved.setNotificationSent(notified);
        // The second save persists the notification flag set after the first save and after
        // openLevel.
        approvalRequestRepo.save(saved);

        auditService.record("APPROVAL_SUBMIT", requester.getUsername(),
                document.getReferenceNumber() + " via " + setup.getCode()
                        + " → " + first.getLabel()
                        + (resolved.usedDefaultRoute() ? " (default route)" : ""));
        return saved;
    }

    /** Cancel a pending delayed submit; request stays draft for the document owner. */
    @Transactional
    public DocumentLink undoSubmit(Long documentId) {
        UserAccount actor = currentUserService.requireCurrentUser();
        DocumentLink document = documentLinkRepo.findById(documentId)
                .orElseThrow(() -> new UdmsNotFoundException("Document not found"));

        // The checks run in this order: nothing scheduled gives 409, deadline passed gives 410,
        // not a draft gives 409, and neither owner nor full-access role gives 403.
        Instant deadline = document.getScheduledSubmitAt();
        if (deadline == null) {
            throw new UdmsException(HttpStatus.CONFLICT, "NO_SCHEDULED_SUBMIT",
                    "This request is not waiting to submit");
        }
        // isAfter is strict, so an undo at exactly the deadline instant still counts as inside the
        // window.
        if (Instant.now().isAfter(deadline)) {
            throw new UdmsException(HttpStatus.GONE, "UNDO_EXPIRED",
                    "The undo window has expired — submission is proceeding");
        }
        if (document.getApprovalStatus() != ApprovalStatus.DRAFT) {
            throw new UdmsException(HttpStatus.CONFLICT, "NOT_DRAFT",
                    "Only draft requests with a pending submit can be undone");
        }
        boolean owner = document.getOwner() != null
                && document.getOwner().getId().equals(actor.getId());
        if (!owner && !isPrivileged(actor)) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "FORBIDDEN",
                    "Only the document owner can cancel the pending submit");
        }

        // Clearing both schedule fields removes the document from the poller's due query, which
        // only selects rows with a non-null scheduledSubmitAt.
        clearSchedule(document);
        document.setApprovalStatus(ApprovalStatus.DRAFT);
        document.setStageLabel("Draft");
        document.setUpdatedAt(Instant.now());
        DocumentLink saved = documentLinkRepo.save(document);
        auditService.record("APPROVAL_UNDO_SUBMIT", actor.getUsername(),
                document.getReferenceNumber() + " kept as draft (scheduled submit cancelled)");
        return saved;
    }

    /**
     * Applies the same state checks as undoSubmit, but not the ownership check, and returns the
     * deadline while those checks would still pass; otherwise it returns empty.
     */
    public Optional<Instant> undoSubmitUntil(DocumentLink document) {
        if (document == null || document.getScheduledSubmitAt() == null) {
            return Optional.empty();
        }
        if (document.getApprovalStatus() != ApprovalStatus.DRAFT) {
            return Optional.empty();
        }
        Instant deadline = document.getScheduledSubmitAt();
        if (Instant.now().isAfter(deadline)) {
            return Optional.empty();
        }
        return Optional.of(deadline);
    }

    /**
     * Fires delayed submits after the undo window, each in its own transaction; a failed one stays scheduled
     * for the next run.
     */
    @Scheduled(fixedDelayString = "${udms.submit-delay.poll-ms:2000}")
    public void processDueScheduledSubmits() {
        // Picks every document whose due time is at or before now; the instance in this list may
        // be stale by the time its turn comes, hence the re-read below.
        List<DocumentLink> due = documentLinkRepo
                .findByScheduledSubmitAtIsNotNullAndScheduledSubmitAtLessThanEqual(Instant.now());
        for (DocumentLink document : due) {
            // REQUIRES_NEW gives each document its own transaction, so one failing submit does not
            // undo the others processed in the same run.
            TransactionStatus tx = transactionManager.getTransaction(
                    new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
            try {
                // A document that has left DRAFT by some other path only has its schedule cleared,
                // so it stops coming back in the due query.
                if (document.getApprovalStatus() != ApprovalStatus.DRAFT) {
                    clearSchedule(document);
                    documentLinkRepo.save(document);
                    continue;
                }
                // Re-read to confirm the submit is still scheduled and the document still a draft.
                DocumentLink fresh = documentLinkRepo.findById(document.getId()).orElse(null);
                // Skips when the document has vanished, has had its submit undone since the query,
                // or is no longer a draft.
                if (fresh == null
                        || fresh.getScheduledSubmitAt() == null
                        || fresh.getApprovalStatus() != ApprovalStatus.DRAFT) {
                    continue;
                }
                Long setupId = fresh.getScheduledSetupId();
                UserAccount requester = fresh.getOwner();
                // The owner becomes the requester. Without one the schedule is cleared, so the
                // document is dropped rather than retried on every poll.
                if (requester == null) {
                    log.warn("Skipping scheduled submit for {} — no owner", fresh.getReferenceNumber());
                    clearSchedule(fresh);
                    documentLinkRepo.save(fresh);
                    continue;
                }
                // Cleared and flushed before submitting, so the row is no longer due while
                // submitViaSetup runs within this same transaction.
                clearSchedule(fresh);
                documentLinkRepo.saveAndFlush(fresh);
                submitViaSetup(fresh, requester, setupId);
            } catch (Exception ex) {
                // Marking rollback-only makes the commit in finally roll back, undoing the
                // schedule clearing too, so the document stays due and is retried on the next
                // poll.
                tx.setRollbackOnly();
                log.error("Failed delayed submit for document {}: {}", document.getId(), ex.getMessage(), ex);
            } finally {
                // The finally block also runs for each continue above, so the clean-up saves in
                // those branches are committed.
                transactionManager.commit(tx);
            }
        }
    }

    /**
     * Only changes the in-memory entity; every caller saves it afterwards or relies on the
     * surrounding transaction.
     */
    private void clearSchedule(DocumentLink document) {
        document.setScheduledSubmitAt(null);
        document.setScheduledSetupId(null);
    }

    /** Restarts a returned or rejected request at level 1 of its approval setup. */
    @Transactional
    public ApprovalResponse resubmit(Long approvalId) {
        UserAccount actor = currentUserService.requireCurrentUser();
        ApprovalRequest request = approvalRequestRepo.findById(approvalId)
                .orElseThrow(() -> new UdmsNotFoundException("Approval request not found"));
        // Only RETURNED and REJECTED qualify; PENDING, APPROVED and DRAFT requests get a 409.
        if (request.getStatus() != ApprovalStatus.RETURNED && request.getStatus() != ApprovalStatus.REJECTED) {
            throw new UdmsException(HttpStatus.CONFLICT, "NOT_RESUBMITTABLE",
                    "Only RETURNED or REJECTED requests can be resubmitted");
        }
        DocumentLink document = request.getDocumentLink();
        boolean requester = request.getRequestedBy() != null
                && request.getRequestedBy().getId().equals(actor.getId());
        boolean owner = document.getOwner() != null
                && document.getOwner().getId().equals(actor.getId());
        // The requester, the document owner or a full-access role may resubmit; anyone else gets a
        // 403.
        if (!requester && !owner && !isPrivileged(actor)) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "NOT_REQUESTER",
                    "Only the requester or document owner can resubmit");
        }
        // Keeps the original setup. Only when none is recorded is one resolved by category or
        // default, and in that case no default-route watchers are notified.
        ApprovalSetup setup = request.getSetup() != null
                ? request.getSetup()
                : resolveSetup(null, document.getCategory());
        List<ApprovalLevelStep> steps = stepsOf(setup);
        ApprovalLevelStep first = steps.get(0);

        request.setSetup(setup);
        // Reuses the same request row: decidedAt and comments are wiped, earlier action rows stay
        // as history, and openLevel adds fresh PENDING rows for the first level.
        request.setStatus(ApprovalStatus.PENDING);
        request.setDecidedAt(null);
        request.setComments(null);

        List<UserAccount> approvers = openLevel(request, first);

        document.setApprovalStatus(ApprovalStatus.PENDING);
        document.setStageLabel(first.getLabel());
        document.setUpdatedAt(Instant.now());
        documentLinkRepo.save(document);

        request.setNotificationSent(notificationService.notifyPendingApprovalLevel(
                request, approvers, first.getLabel(), first.getLevelNumber(), steps.size()));
        ApprovalRequest saved = approvalRequestRepo.save(request);
        auditService.record("APPROVAL_RESUBMIT", actor.getUsername(),
                document.getReferenceNumber() + " restarted at " + first.getLabel());
        return toResponse(saved, new HashMap<>());
    }

    /**
     * Approve → next level; final level → approved.
     * RETURN → previous step; level 1 → returned for correction.
     * Reject → rejected at any level.
     */
    @Transactional
    public ApprovalResponse decide(Long approvalId, ApprovalDecisionRequest decisionRequest) {
        UserAccount actor = currentUserService.requireCurrentUser();
        ApprovalRequest request = approvalRequestRepo.findById(approvalId)
                .orElseThrow(() -> new UdmsNotFoundException("Approval request not found"));
        if (request.getStatus() != ApprovalStatus.PENDING) {
            throw new UdmsException(HttpStatus.CONFLICT, "ALREADY_DECIDED",
                    "Approval request already decided");
        }

        // Normalised before validation: " approve " becomes "APPROVE", and a null decision becomes
        // "", which fails the check below.
        String decision = decisionRequest.getDecision() == null
                ? "" : decisionRequest.getDecision().trim().toUpperCase(Locale.ROOT);
        if (!List.of("APPROVE", "REJECT", "RETURN").contains(decision)) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_DECISION",
                    "Decision must be APPROVE, REJECT, or RETURN");
        }

        // Without a setup the list is empty and step stays null. The department guard is then
        // skipped, and APPROVE finishes at once because no next step can be found.
        List<ApprovalLevelStep> steps = request.getSetup() != null
                ? stepRepo.findBySetupIdOrderByLevelNumberAsc(request.getSetup().getId())
                : List.of();
        // A request with no current level is treated as level 1.
        int level = request.getCurrentLevel() != null ? request.getCurrentLevel() : 1;
        ApprovalLevelStep step = steps.stream()
                .filter(s -> s.getLevelNumber() == level).findFirst().orElse(null);

        // Guard: unless privileged, the deciding user must belong to the step's mapped department.
        if (step != null && !isPrivileged(actor)
                && (actor.getDepartment() == null
                || !actor.getDepartment().getId().equals(step.getDepartment().getId()))) {
            // The message names the expected department and level, for example "Only users of
            // 'Finance' can decide level 2".
            throw new UdmsException(HttpStatus.FORBIDDEN, "NOT_LEVEL_APPROVER",
                    "Only users of '" + step.getDepartment().getName()
                            + "' can decide level " + level);
        }

        DocumentLink document = request.getDocumentLink();
        Instant now = Instant.now();
        // REJECT reaches the default branch, which is safe because the decision was already
        // validated against the three allowed values.
        ApprovalActionStatus actionStatus = switch (decision) {
            case "APPROVE" -> ApprovalActionStatus.APPROVED;
            case "RETURN"  -> ApprovalActionStatus.RETURNED;
            default        -> ApprovalActionStatus.REJECTED;
        };

        // The actor's action is recorded before any transition. recordAction supersedes the other
        // PENDING rows at this level, so a reopened level later gets fresh rows rather than
        // reusing old ones.
        recordAction(request, step, level, actor, actionStatus,
                decisionRequest.getComment(), now);
        request.setComments(decisionRequest.getComment());

        boolean finalApproval = false;
        boolean returnedMidChain = false;
        // Step just before the current level, or null at the first level.
        ApprovalLevelStep previousStep = steps.stream()
                .filter(s -> s.getLevelNumber() < level)
                .max(Comparator.comparingInt(ApprovalLevelStep::getLevelNumber))
                .orElse(null);

        if ("APPROVE".equals(decision)) {
            // The next step is the lowest level above the current one, so gaps in numbering work:
            // approving level 3 in a setup with levels {1, 3, 5} opens level 5.
            ApprovalLevelStep next = step == null ? null
                    : steps.stream()
                    .filter(s -> s.getLevelNumber() > level)
                    .min(Comparator.comparingInt(ApprovalLevelStep::getLevelNumber))
                    .orElse(null);
            if (next != null) {
                List<UserAccount> approvers = openLevel(request, next);
                document.setStageLabel(next.getLabel());
                request.setNotificationSent(notificationService.notifyPendingApprovalLevel(
                        request, approvers, next.getLabel(), next.getLevelNumber(), steps.size()));
                // The stage update carries the label of the level just approved and false as its
                // last argument; the final-approval update after the save passes true instead.
                notificationService.notifyStageUpdate(request, actor, "APPROVED",
                        step != null ? step.getLabel() : ("Level " + level), previousStep, false);
            } else {
                // No higher level remains, so this approval is final; the notifications for it are
                // sent only after both saves below.
                request.setStatus(ApprovalStatus.APPROVED);
                request.setDecidedAt(now);
                request.setStageLabel("Complete");
                document.setApprovalStatus(ApprovalStatus.APPROVED);
                document.setStageLabel("Complete");
                finalApproval = true;
            }
        } else if ("RETURN".equals(decision)) {
            // For levels {1, 2, 3}, RETURN at level 2 reopens level 1 with new PENDING actions and
            // the request stays PENDING. RETURN at level 1 marks the whole request RETURNED, which
            // resubmit can later restart.
            if (level > 1 && previousStep != null) {
                // Send back one level; request stays PENDING at the prior step.
                List<UserAccount> priorApprovers = openLevel(request, previousStep);
                document.setApprovalStatus(ApprovalStatus.PENDING);
                document.setStageLabel(previousStep.getLabel());
                request.setStatus(ApprovalStatus.PENDING);
                request.setDecidedAt(null);
                returnedMidChain = true;
                request.setNotificationSent(notificationService.notifyPendingApprovalLevel(
                        request, priorApprovers, previousStep.getLabel(),
                        previousStep.getLevelNumber(), steps.size()));
            } else {
                // Once RETURNED, the request has left PENDING, so further decide calls fail with
                // ALREADY_DECIDED until it is resubmitted.
                request.setStatus(ApprovalStatus.RETURNED);
                request.setDecidedAt(now);
                request.setStageLabel("Returned for correction");
                document.setApprovalStatus(ApprovalStatus.RETURNED);
                document.setStageLabel("Returned for correction");
            }
            notificationService.notifyStageUpdate(request, actor, "RETURNED",
                    step != null ? step.getLabel() : ("Level " + level), previousStep, false);
        } else {
            // REJECT ends the request at any level; no other level is reopened, and the remaining
            // pending rows at this level were already superseded by recordAction.
            request.setStatus(ApprovalStatus.REJECTED);
            request.setDecidedAt(now);
            request.setStageLabel("Rejected");
            document.setApprovalStatus(ApprovalStatus.REJECTED);
            document.setStageLabel("Rejected");
            notificationService.notifyStageUpdate(request, actor, "REJECTED",
                    step != null ? step.getLabel() : ("Level " + level), previousStep, false);
        }

        // The document is saved before the request, and both saves share this transaction, so a
        // failure in either leaves neither changed.
        document.setUpdatedAt(now);
        documentLinkRepo.save(document);
        ApprovalRequest saved = approvalRequestRepo.save(request);

        // Decision notices go out only for terminal outcomes: final approval, rejection, or a
        // return at the first level. A mid-chain return has already notified the approvers of the
        // previous level.
        if (finalApproval) {
            notificationService.notifyDecision(saved, true);
            notificationService.notifyStageUpdate(saved, actor, "APPROVED",
                    step != null ? step.getLabel() : ("Level " + level), previousStep, true);
        } else if ("REJECT".equals(decision)
                || ("RETURN".equals(decision) && !returnedMidChain)) {
            notificationService.notifyDecision(saved, false);
        }

        // The audit action is built from the decision, such as "APPROVAL_RETURN", with detail like
        // "REF-1 L2 · needs signature".
        auditService.record("APPROVAL_" + decision, actor.getUsername(),
                document.getReferenceNumber() + " L" + level
                        + (decisionRequest.getComment() != null ? " · " + decisionRequest.getComment() : ""));
        return toResponse(saved, new HashMap<>());
    }

    /**
     * Used by toResponse to fill canDecide. A full-access role can decide any PENDING request;
     * other users need the department mapped to the request's current level.
     */
    public boolean canCurrentUserDecide(ApprovalRequest request) {
        if (request == null || request.getStatus() != ApprovalStatus.PENDING) {
            return false;
        }
        // toResponse wraps this call and maps any exception raised here to false.
        UserAccount actor = currentUserService.requireCurrentUser();
        if (isPrivileged(actor)) {
            return true;
        }
        if (request.getSetup() == null || actor.getDepartment() == null) {
            return false;
        }
        // A null current level is treated as level 1, matching the rule in decide.
        int level = request.getCurrentLevel() != null ? request.getCurrentLevel() : 1;
        return stepRepo.findBySetupIdOrderByLevelNumberAsc(request.getSetup().getId()).stream()
                .filter(s -> s.getLevelNumber() == level)
                .findFirst()
                .map(s -> s.getDepartment() != null
                        && s.getDepartment().getId().equals(actor.getDepartment().getId()))
                .orElse(false);
    }

    /** Opens a workflow level: sets stage and creates one PENDING action per approver in the department. */
    @Transactional
    public List<UserAccount> openLevel(ApprovalRequest request, ApprovalLevelStep step) {
        // Active users of the step's department, sorted by full name; the first one alphabetically
        // is recorded as assignedTo.
        List<UserAccount> approvers = userAccountRepo
                .findByDepartmentIdAndActiveTrueOrderByFullNameAsc(step.getDepartment().getId());
        if (approvers.isEmpty()) {
            throw new UdmsException(HttpStatus.UNPROCESSABLE_ENTITY, "NO_APPROVERS",
                    "No active users in '" + step.getDepartment().getName()
                            + "' for level " + step.getLevelNumber()
                            + " (" + step.getLabel() + ")");
        }
        // Moving currentLevel here is what makes listPendingForMe and canCurrentUserDecide switch
        // to the new level's department.
        request.setCurrentLevel(step.getLevelNumber());
        request.setStageLabel(step.getLabel());
        request.setAssignedTo(approvers.get(0));
        // Saved immediately so the level change persists even when the caller saves the request
        // again later.
        approvalRequestRepo.save(request);

        // One PENDING row per approver. Any of them may decide, and the first decision supersedes
        // the rest through recordAction.
        for (UserAccount approver : approvers) {
            ApprovalAction action = new ApprovalAction();
            action.setApprovalRequest(request);
            action.setLevelNumber(step.getLevelNumber());
            action.setDepartment(step.getDepartment());
            action.setAssignedUser(approver);
            action.setStatus(ApprovalActionStatus.PENDING);
            actionRepo.save(action);
        }
        return approvers;
    }

    /**
     * Looked up case-insensitively by resolveDefaultSetup.
     */
    public static final String DEFAULT_SETUP_CODE = "GOVERNANCE_CHAIN";

    /**
     * The default setup must exist and be active; otherwise resolution fails with NO_SETUP (422)
     * instead of falling back any further.
     */
    public ApprovalSetup resolveDefaultSetup() {
        return setupRepo.findByCodeIgnoreCase(DEFAULT_SETUP_CODE)
                .filter(ApprovalSetup::isActive)
                .orElseThrow(() -> new UdmsException(HttpStatus.UNPROCESSABLE_ENTITY, "NO_SETUP",
                        "No active approval setup available (" + DEFAULT_SETUP_CODE + " missing)"));
    }

    /**
     * Drops the default-route flag for callers such as resubmit that do not notify watchers.
     */
    private ApprovalSetup resolveSetup(Long setupId, DocumentCategory category) {
        return resolveSetupWithMeta(setupId, category).setup();
    }

    private ResolvedSetup resolveSetupWithMeta(Long setupId, DocumentCategory category) {
        if (setupId != null) {
            ApprovalSetup setup = setupRepo.findById(setupId)
                    .orElseThrow(() -> new UdmsNotFoundException("Approval setup not found"));
            // An explicitly chosen but inactive setup is an error; it does not fall through to the
            // category or default setup.
            if (!setup.isActive()) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "SETUP_INACTIVE",
                        "Approval setup is inactive");
            }
            return new ResolvedSetup(setup, false);
        }
        if (category != null) {
            // When several active setups share the category, the one with the lowest id wins.
            Optional<ApprovalSetup> byCategory =
                    setupRepo.findFirstByDocumentCategoryIdAndActiveTrueOrderByIdAsc(category.getId());
            if (byCategory.isPresent()) {
                return new ResolvedSetup(byCategory.get(), false);
            }
        }
        return new ResolvedSetup(resolveDefaultSetup(), true);
    }

    /**
     * Carries whether the default route was taken, so submitViaSetup knows to notify the
     * default-route watchers.
     */
    private record ResolvedSetup(ApprovalSetup setup, boolean usedDefaultRoute) {}

    private List<ApprovalLevelStep> stepsOf(ApprovalSetup setup) {
        List<ApprovalLevelStep> steps = stepRepo.findBySetupIdOrderByLevelNumberAsc(setup.getId());
        if (steps.isEmpty()) {
            throw new UdmsException(HttpStatus.UNPROCESSABLE_ENTITY, "SETUP_EMPTY",
                    "Approval setup '" + setup.getCode() + "' has no levels");
        }
        return steps;
    }

    private void recordAction(ApprovalRequest request, ApprovalLevelStep step, int level,
                              UserAccount actor, ApprovalActionStatus status,
                              String comment, Instant now) {
        // Only this request's PENDING rows at the given level are loaded; rows at other levels are
        // left untouched.
        List<ApprovalAction> pending = actionRepo
                .findByApprovalRequestIdAndLevelNumberAndStatus(
                        request.getId(), level, ApprovalActionStatus.PENDING);

        ApprovalAction mine = pending.stream()
                .filter(a -> a.getAssignedUser() != null
                        && a.getAssignedUser().getId().equals(actor.getId()))
                .findFirst().orElse(null);
        // The actor may have no pending row, for example a full-access user outside the department
        // or a request without a setup. A row is then created, with its department taken from the
        // step, else the actor, else the document.
        if (mine == null) {
            mine = new ApprovalAction();
            mine.setApprovalRequest(request);
            mine.setLevelNumber(level);
            Department dept = step != null ? step.getDepartment() : actor.getDepartment();
            if (dept == null) {
                dept = request.getDocumentLink().getDepartment();
            }
            mine.setDepartment(dept);
            mine.setAssignedUser(actor);
        }
        // Status, comment, decider and time are set whether the row was found or newly created.
        mine.setStatus(status);
        mine.setComment(comment);
        mine.setDecidedBy(actor);
        mine.setDecidedAt(now);
        actionRepo.save(mine);

        // Supersede the other pending rows at this level.
        for (ApprovalAction other : pending) {
            // mine has an id after the save above, so an id comparison reliably skips the actor's
            // own row while every other pending row becomes SUPERSEDED.
            if (!Objects.equals(other.getId(), mine.getId())) {
                other.setStatus(ApprovalActionStatus.SUPERSEDED);
                actionRepo.save(other);
            }
        }
    }

    /**
     * Only the role's full-access flag counts here; permissions from RequestContext are not
     * consulted, unlike canSeeAllApprovals.
     */
    private boolean isPrivileged(UserAccount user) {
        String role = user.getRole() != null ? user.getRole().getCode() : null;
        return UniversityRole.isFullAccessCode(role);
    }

    /**
     * Single-request variant for callers outside this class; it uses a fresh cache, so it costs
     * one step query when the request has a setup.
     */
    public ApprovalResponse toResponse(ApprovalRequest a) {
        return toResponse(a, new HashMap<>());
    }

    /**
     * Optional associations map to null fields; the status is read directly and so is expected to
     * be set on every action.
     */
    private ApprovalActionResponse toActionResponse(ApprovalAction a) {
        return new ApprovalActionResponse(
                a.getId(),
                a.getLevelNumber(),
                a.getDepartment() != null ? a.getDepartment().getId() : null,
                a.getDepartment() != null ? a.getDepartment().getName() : null,
                a.getAssignedUser() != null ? a.getAssignedUser().getId() : null,
                a.getAssignedUser() != null ? a.getAssignedUser().getFullName() : null,
                a.getStatus().name(),
                a.getComment(),
                a.getDecidedBy() != null ? a.getDecidedBy().getFullName() : null,
                a.getDecidedAt(),
                a.getCreatedAt()
        );
    }

    /**
     * Flattens a request, its document and its current level step into the response; stepCache is
     * shared across one list call to avoid repeated step queries.
     */
    private ApprovalResponse toResponse(ApprovalRequest a, Map<Long, List<ApprovalLevelStep>> stepCache) {
        ApprovalResponse r = new ApprovalResponse();
        r.setId(a.getId());
        DocumentLink d = a.getDocumentLink();
        if (d != null) {
            r.setDocumentId(d.getId());
            r.setTitle(d.getTitle());
            r.setReferenceNumber(d.getReferenceNumber());
            if (d.getDepartment() != null) r.setDepartmentName(d.getDepartment().getName());
            if (d.getCategory() != null) r.setCategoryName(d.getCategory().getName());
            // A missing confidentiality is treated as "INTERNAL" before mapping, so the response
            // always carries one of the four labels.
            r.setConfidentiality(mapConf(d.getConfidentiality() != null ? d.getConfidentiality().name() : "INTERNAL"));
            r.setUrgency(d.getUrgency());
            r.setFileType(d.getFileType());
            r.setFileSizeLabel(d.getFileSizeLabel());
            if (d.getOwner() != null) r.setOwnerName(d.getOwner().getFullName());
        }
        r.setStatus(a.getStatus().name());
        // The request's own stage label is preferred; the document's label is the fallback when
        // the request has none.
        r.setStageLabel(a.getStageLabel() != null ? a.getStageLabel()
                : (d != null ? d.getStageLabel() : null));
        if (a.getRequestedBy() != null) r.setRequestedByName(a.getRequestedBy().getFullName());
        if (a.getAssignedTo() != null) r.setAssignedToName(a.getAssignedTo().getFullName());
        r.setComments(a.getComments());
        r.setCreatedAt(a.getCreatedAt());
        r.setDecidedAt(a.getDecidedAt());
        r.setNotificationSent(a.isNotificationSent());
        r.setCurrentLevel(a.getCurrentLevel());

        if (a.getSetup() != null) {
            r.setSetupId(a.getSetup().getId());
            r.setSetupName(a.getSetup().getName());
            // computeIfAbsent loads each setup's steps once per cache, so the list methods query
            // steps once per distinct setup.
            List<ApprovalLevelStep> steps = stepCache.computeIfAbsent(a.getSetup().getId(),
                    id -> stepRepo.findBySetupIdOrderByLevelNumberAsc(id));
            r.setTotalLevels(steps.size());
            // The step matching the current level supplies the level label and department. If no
            // step matches, or no level is set, those fields stay unset while totalLevels is still
            // filled.
            steps.stream()
                    .filter(s -> a.getCurrentLevel() != null
                            && s.getLevelNumber() == a.getCurrentLevel())
                    .findFirst()
                    .ifPresent(s -> {
                        r.setLevelLabel(s.getLabel());
                        r.setLevelDepartmentId(s.getDepartment().getId());
                        r.setLevelDepartmentName(s.getDepartment().getName());
                    });
        }
        // A failure while checking decide rights, such as no resolvable current user, still yields
        // a response, with canDecide false.
        try {
            r.setCanDecide(canCurrentUserDecide(a));
        } catch (Exception ignored) {
            r.setCanDecide(false);
        }
        return r;
    }

    /**
     * Matches substrings of the lower-cased enum name, and order matters: a name containing both
     * "highly" and "confidential" hits the first test and becomes "restricted". Anything unmatched
     * becomes "internal".
     */
    private String mapConf(String raw) {
        String v = raw.toLowerCase(Locale.ROOT);
        if (v.contains("highly") || v.contains("restrict")) return "restricted";
        if (v.contains("confidential")) return "confidential";
        if (v.contains("public")) return "public";
        return "internal";
    }
}
