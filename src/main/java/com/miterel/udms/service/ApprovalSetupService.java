/*
 * Manages approval setups, each a named, optionally category-bound chain of department levels
 * stored as separate step rows. Every mutation loads or builds the setup, routes any level list
 * through writeLevels (which validates numbering and departments, swaps the step rows and syncs
 * numberOfLevels), saves the setup, then records an audit entry attributed to actor(). Responses
 * are built by toResponse, which rereads the steps from stepRepo, so they show what was just
 * written. In create the setup must be saved before writeLevels, because the steps are linked and
 * deleted by the setup's id.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.ApprovalLevelRequest;
import com.miterel.udms.dto.ApprovalSetupRequest;
import com.miterel.udms.dto.ApprovalSetupResponse;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.ApprovalLevelStep;
import com.miterel.udms.model.ApprovalSetup;
import com.miterel.udms.model.Department;
import com.miterel.udms.model.DocumentCategory;
import com.miterel.udms.repo.ApprovalLevelStepRepo;
import com.miterel.udms.repo.ApprovalSetupRepo;
import com.miterel.udms.repo.DepartmentRepo;
import com.miterel.udms.repo.DocumentCategoryRepo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Approval setup management.
 *
 * A setup is an ordered list of levels; each level assigns a department and a
 * label. Editing the levels replaces all existing steps.
 * Mutations are recorded in the audit log.
 */
@Service
public class ApprovalSetupService {

    /**
     * Total length 2 to 60: one leading letter plus 1 to 59 letters, digits or underscores. Input
     * is trimmed and uppercased first, so " hr_chain " becomes "HR_CHAIN" and passes, while "A" or
     * "1X" fails.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("^[A-Z][A-Z0-9_]{1,59}$");

    private final ApprovalSetupRepo setupRepo;
    private final ApprovalLevelStepRepo stepRepo;
    private final DepartmentRepo departmentRepo;
    private final DocumentCategoryRepo categoryRepo;
    private final AuditService auditService;
    private final CurrentUserService currentUserService;

    public ApprovalSetupService(ApprovalSetupRepo setupRepo, ApprovalLevelStepRepo stepRepo,
                                DepartmentRepo departmentRepo, DocumentCategoryRepo categoryRepo,
                                AuditService auditService, CurrentUserService currentUserService) {
        this.setupRepo = setupRepo;
        this.stepRepo = stepRepo;
        this.departmentRepo = departmentRepo;
        this.categoryRepo = categoryRepo;
        this.auditService = auditService;
        this.currentUserService = currentUserService;
    }

    @Transactional(readOnly = true)
    public List<ApprovalSetupResponse> list(boolean includeInactive) {
        return setupRepo.findAllByOrderByNameAsc().stream()
                .filter(s -> includeInactive || s.isActive())
                .map(this::toResponse)
                .toList();
    }

    @Transactional(readOnly = true)
    public ApprovalSetupResponse get(Long id) {
        return toResponse(find(id));
    }

    @Transactional
    public ApprovalSetupResponse create(ApprovalSetupRequest request) {
        // A null code becomes an empty string, which fails the pattern and is reported as
        // INVALID_CODE.
        String code = request.getCode() == null ? "" : request.getCode().trim().toUpperCase(Locale.ROOT);
        if (!CODE_PATTERN.matcher(code).matches()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_CODE",
                    "Setup code must be 2-60 chars: A-Z, 0-9, underscore, starting with a letter");
        }
        // The existence check ignores case, so "HR_CHAIN" clashes with a stored "hr_chain"; it
        // runs before the levels are checked.
        if (setupRepo.existsByCodeIgnoreCase(code)) {
            throw new UdmsException(HttpStatus.CONFLICT, "DUPLICATE",
                    "Approval setup code already exists");
        }
        if (request.getLevels() == null || request.getLevels().isEmpty()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "NO_LEVELS",
                    "At least one level is required");
        }

        ApprovalSetup setup = new ApprovalSetup();
        setup.setCode(code);
        setup.setName(request.getName().trim());
        setup.setDocumentCategory(resolveCategory(request.getCategoryId()));
        // Active defaults to true when the request leaves it null.
        setup.setActive(request.getActive() == null || request.getActive());
        // writeLevels later overwrites this with the number of steps built, which equals the
        // request size once the numbering check passes.
        setup.setNumberOfLevels(request.getLevels().size());
        ApprovalSetup saved = setupRepo.save(setup);
        // A UdmsException from writeLevels rolls back the whole transaction, including the setup
        // saved just above, and no audit entry is written.
        writeLevels(saved, request.getLevels());

        // AuditService.record runs in its own transaction, so this entry commits even if this
        // method's transaction later fails.
        auditService.record("APPROVAL_SETUP_CREATE", actor(),
                "Created setup " + code + " with " + request.getLevels().size() + " levels");
        return toResponse(saved);
    }

    @Transactional
    public ApprovalSetupResponse update(Long id, ApprovalSetupRequest request) {
        ApprovalSetup setup = find(id);
        // Name and category are overwritten on every update; a null categoryId clears the
        // category.
        setup.setName(request.getName().trim());
        setup.setDocumentCategory(resolveCategory(request.getCategoryId()));
        if (request.getActive() != null) {
            setup.setActive(request.getActive());
        }
        // A null or empty level list leaves the existing steps alone, whereas replaceLevels
        // rejects an empty list.
        if (request.getLevels() != null && !request.getLevels().isEmpty()) {
            writeLevels(setup, request.getLevels());
        }
        // Persists numberOfLevels, which writeLevels set on the entity.
        ApprovalSetup saved = setupRepo.save(setup);
        auditService.record("APPROVAL_SETUP_UPDATE", actor(),
                "Updated setup " + saved.getCode());
        return toResponse(saved);
    }

    @Transactional
    public ApprovalSetupResponse replaceLevels(Long id, List<ApprovalLevelRequest> levels) {
        // The lookup comes first, so an unknown id yields not-found even when the levels are
        // empty.
        ApprovalSetup setup = find(id);
        if (levels == null || levels.isEmpty()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "NO_LEVELS",
                    "At least one level is required");
        }
        writeLevels(setup, levels);
        ApprovalSetup saved = setupRepo.save(setup);
        auditService.record("APPROVAL_SETUP_LEVELS", actor(),
                "Replaced levels of " + saved.getCode() + " (" + levels.size() + ")");
        return toResponse(saved);
    }

    @Transactional
    public ApprovalSetupResponse deactivate(Long id) {
        ApprovalSetup setup = find(id);
        // Only the default setup code, compared without regard to case, is protected; any other
        // setup can be deactivated.
        if (ApprovalService.DEFAULT_SETUP_CODE.equalsIgnoreCase(setup.getCode())) {
            throw new UdmsException(HttpStatus.CONFLICT, "DEFAULT_SETUP",
                    "The default GOVERNANCE_CHAIN setup cannot be deactivated");
        }
        setup.setActive(false);
        ApprovalSetup saved = setupRepo.save(setup);
        auditService.record("APPROVAL_SETUP_DEACTIVATE", actor(),
                "Deactivated setup " + saved.getCode());
        return toResponse(saved);
    }

    /* ---------- internals ---------- */

    private void writeLevels(ApprovalSetup setup, List<ApprovalLevelRequest> levels) {
        // Validate unique, contiguous numbering starting at 1.
        List<ApprovalLevelRequest> sorted = new ArrayList<>(levels);
        // Sorting a copy leaves the caller's list untouched. After sorting, position i must hold
        // level i+1: [2,1,3] passes, [1,1,2] fails at index 1 (1 ≠ 2), [1,3] fails at index 1, and
        // [0,1] fails at index 0.
        sorted.sort(Comparator.comparing(ApprovalLevelRequest::getLevelNumber));
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).getLevelNumber() != i + 1) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_LEVELS",
                        "Level numbers must be unique and contiguous starting at 1");
            }
        }

        // Every department is looked up and checked before any deletion, so a missing or inactive
        // department throws while the old steps are still in place.
        List<ApprovalLevelStep> steps = new ArrayList<>();
        for (ApprovalLevelRequest level : sorted) {
            Department dept = departmentRepo.findById(level.getDepartmentId())
                    .orElseThrow(() -> new UdmsNotFoundException("Department not found: " + level.getDepartmentId()));
            if (!dept.isActive()) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "DEPARTMENT_INACTIVE",
                        "Department '" + dept.getName() + "' is inactive");
            }
            ApprovalLevelStep step = new ApprovalLevelStep();
            step.setSetup(setup);
            step.setLevelNumber(level.getLevelNumber());
            step.setDepartment(dept);
            step.setLabel(level.getLabel().trim());
            steps.add(step);
        }

        // The flush sends the delete to the database before saveAll inserts the new rows, so old
        // and new steps for the same setup are never pending together.
        stepRepo.deleteBySetupId(setup.getId());
        stepRepo.flush();
        stepRepo.saveAll(steps);
        // The caller must save the setup to persist this count.
        setup.setNumberOfLevels(steps.size());
    }

    private DocumentCategory resolveCategory(Long categoryId) {
        // A null id means the setup has no category.
        if (categoryId == null) return null;
        return categoryRepo.findById(categoryId)
                .orElseThrow(() -> new UdmsNotFoundException("Category not found"));
    }

    private ApprovalSetup find(Long id) {
        return setupRepo.findById(id)
                .orElseThrow(() -> new UdmsNotFoundException("Approval setup not found"));
    }

    private String actor() {
        try {
            // Any exception from resolving the current user falls back to "system" as the audit
            // actor, so auditing never aborts the operation.
            return currentUserService.requireCurrentUser().getUsername();
        } catch (Exception e) {
            return "system";
        }
    }

    private ApprovalSetupResponse toResponse(ApprovalSetup s) {
        // Queries the steps for each call, so list() issues one step query per setup; the steps
        // come back ordered by level number.
        List<ApprovalSetupResponse.Level> levels = stepRepo.findBySetupIdOrderByLevelNumberAsc(s.getId()).stream()
                .map(st -> new ApprovalSetupResponse.Level(
                        st.getId(), st.getLevelNumber(),
                        st.getDepartment().getId(), st.getDepartment().getCode(),
                        st.getDepartment().getName(), st.getLabel()))
                .toList();
        return new ApprovalSetupResponse(s.getId(), s.getCode(), s.getName(),
                s.getDocumentCategory() != null ? s.getDocumentCategory().getId() : null,
                s.getDocumentCategory() != null ? s.getDocumentCategory().getName() : null,
                s.getNumberOfLevels(), s.isActive(), s.getCreatedAt(), levels);
    }
}
