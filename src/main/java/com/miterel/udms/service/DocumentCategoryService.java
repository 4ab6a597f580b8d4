/*
 * Manages document categories: listing and paged search filtered by the caller's allowed audiences
 * and by usage, creation and update with code, parent, usage-tag and pricing checks, and guard
 * methods other services can call before a category is used. create and update share one pipeline.
 * They normalise code and name, resolve the parent, set the audience before applyUsageTags (whose
 * defaults depend on it), apply pricing, save, let recordPriceHistoryIfNeeded close and open price
 * history rows, then audit. The caller comes from CurrentUserService; when it cannot be resolved,
 * helpers fall back to a null user, the actor name "system", and all three audiences.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.DocumentCategoryRequest;
import com.miterel.udms.dto.DocumentCategoryResponse;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.enums.CategoryAudience;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.CategoryPriceHistory;
import com.miterel.udms.model.DocumentCategory;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.CategoryPriceHistoryRepo;
import com.miterel.udms.repo.DocumentCategoryRepo;
import com.miterel.udms.security.RequestContext;

import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class DocumentCategoryService {

    private final DocumentCategoryRepo documentCategoryRepo;
    private final CategoryPriceHistoryRepo priceHistoryRepo;
    private final AuditService auditService;
    private final CurrentUserService currentUserService;

    public DocumentCategoryService(
            DocumentCategoryRepo documentCategoryRepo,
            CategoryPriceHistoryRepo priceHistoryRepo,
            AuditService auditService,
            CurrentUserService currentUserService) {
        this.documentCategoryRepo = documentCategoryRepo;
        this.priceHistoryRepo = priceHistoryRepo;
        this.auditService = auditService;
        this.currentUserService = currentUserService;
    }

    /**
     * The single-argument form applies no usage filter.
     */
    public List<DocumentCategoryResponse> list(boolean includeInactive) {
        return list(includeInactive, null);
    }

    public List<DocumentCategoryResponse> list(boolean includeInactive, String usage) {
        List<DocumentCategory> categories = includeInactive
                ? documentCategoryRepo.findAllByOrderByNameAsc()
                : documentCategoryRepo.findByActiveTrueOrderByNameAsc();
        // includeInactive also switches off the audience filter below, so such listings show
        // categories of every audience; a category with no audience counts as ADMIN.
        Set<CategoryAudience> allowed = allowedAudiencesForCaller();
        // Usage is upper-cased once so matchesUsage can compare exact strings such as REQUEST and
        // UPLOAD.
        String usageNorm = usage == null ? null : usage.trim().toUpperCase(Locale.ROOT);
        return categories.stream()
                .filter(c -> includeInactive
                        || allowed.contains(c.getAudience() != null ? c.getAudience() : CategoryAudience.ADMIN))
                .filter(c -> matchesUsage(c, usageNorm))
                .map(this::toResponse)
                .toList();
    }

    /**
     * Paged listing with text search and active, audience and usage filters.
     */
    public PageResponse<DocumentCategoryResponse> search(
            String q,
            String usage,
            String audience,
            Boolean active,
            boolean includeInactive,
            int page,
            int size) {
        // Clamps paging: page -3 becomes 0, size 0 becomes 1 and size 500 becomes 100.
        int p = Math.max(page, 0);
        int s = Math.min(Math.max(size, 1), 100);
        Set<CategoryAudience> allowed = allowedAudiencesForCaller();
        String usageNorm = usage == null ? null : usage.trim().toUpperCase(Locale.ROOT);
        CategoryAudience audienceFilter = null;
        // A blank value or ALL means no audience filter; any other value that is not a known
        // audience is rejected by parseAudience with a bad-request error.
        if (StringUtils.hasText(audience) && !"ALL".equalsIgnoreCase(audience.trim())) {
            audienceFilter = parseAudience(audience, null);
        }

        // Copied into an effectively final local so the specification lambda can capture it.
        final CategoryAudience finalAudience = audienceFilter;
        Specification<DocumentCategory> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // An explicit active value wins; otherwise includeInactive false limits results to
            // active rows and true applies no active filter at all.
            if (active != null) {
                predicates.add(cb.equal(root.get("active"), active));
            } else if (!includeInactive) {
                predicates.add(cb.isTrue(root.get("active")));
            }
            if (finalAudience != null) {
                predicates.add(cb.equal(root.get("audience"), finalAudience));
            }
            // Unlike list, the caller's allowed audiences are applied here every time, even when
            // inactive rows are included.
            predicates.add(root.get("audience").in(allowed));
            // Unknown usage values add no usage predicate, the same outcome as matchesUsage's
            // fallback.
            if ("REQUEST".equals(usageNorm)) {
                predicates.add(cb.isTrue(root.get("forRequest")));
            } else if ("UPLOAD".equals(usageNorm)) {
                predicates.add(cb.isTrue(root.get("forUpload")));
            }
            if (StringUtils.hasText(q)) {
                // Case-insensitive substring match on code or name: the search text is lower-cased
                // here and both columns are lowered in the query.
                String like = "%" + q.trim().toLowerCase(Locale.ROOT) + "%";
                predicates.add(cb.or(
                        cb.like(cb.lower(root.get("code")), like),
                        cb.like(cb.lower(root.get("name")), like)));
            }
            return cb.and(predicates.toArray(Predicate[]::new));
        };

        // Results sort by name ascending; page number and size in the response come from the query
        // result, so they reflect the clamped values.
        Page<DocumentCategory> result = documentCategoryRepo.findAll(spec,
                PageRequest.of(p, s, Sort.by(Sort.Direction.ASC, "name")));
        List<DocumentCategoryResponse> items = result.getContent().stream()
                .map(this::toResponse)
                .toList();
        return new PageResponse<>(items, result.getNumber(), result.getSize(),
                result.getTotalElements(), result.getTotalPages());
    }

    /**
     * Null, blank or ALL accept every category, and so does any unrecognised value.
     */
    private static boolean matchesUsage(DocumentCategory c, String usageNorm) {
        if (usageNorm == null || usageNorm.isBlank() || "ALL".equals(usageNorm)) {
            return true;
        }
        if ("REQUEST".equals(usageNorm)) {
            return c.isForRequest();
        }
        if ("UPLOAD".equals(usageNorm)) {
            return c.isForUpload();
        }
        return true;
    }

    @Transactional
    public DocumentCategoryResponse create(DocumentCategoryRequest request) {
        // Same case-insensitive uniqueness rule as update, checked before the code is upper-cased.
        if (documentCategoryRepo.existsByCodeIgnoreCase(request.getCode().trim())) {
            throw new UdmsException(HttpStatus.CONFLICT, "DUPLICATE", "Category code already exists");
        }
        DocumentCategory category = new DocumentCategory();
        category.setCode(request.getCode().trim().toUpperCase());
        category.setName(request.getName().trim());
        // A missing active flag defaults to active on create.
        category.setActive(request.getActive() == null || request.getActive());
        // The audience must be set before applyUsageTags, which derives default usage flags from
        // it; a blank audience becomes ADMIN.
        category.setAudience(parseAudience(request.getAudience(), CategoryAudience.ADMIN));
        applyUsageTags(category, request, true);
        applyPricing(category, request, true);
        if (request.getParentCategoryId() != null) {
            category.setParent(requireCategory(request.getParentCategoryId()));
        }
        DocumentCategory saved = documentCategoryRepo.save(category);
        // previousPrice is null on create, so a payment-required category with a price always gets
        // its first history row.
        recordPriceHistoryIfNeeded(saved, null, currentUser());
        auditService.record("CATEGORY_CREATE", actor(), "Created " + saved.getCode());
        return toResponse(saved);
    }

    @Transactional
    public DocumentCategoryResponse update(Long id, DocumentCategoryRequest request) {
        DocumentCategory category = requireCategory(id);
        String code = request.getCode().trim().toUpperCase();
        // A code held by a different category is a conflict; a category may keep its own code.
        documentCategoryRepo.findByCodeIgnoreCase(code).ifPresent(existing -> {
            if (!existing.getId().equals(id)) {
                throw new UdmsException(HttpStatus.CONFLICT, "DUPLICATE", "Category code already exists");
            }
        });
        category.setCode(code);
        category.setName(request.getName().trim());
        if (request.getParentCategoryId() != null) {
            if (request.getParentCategoryId().equals(id)) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_PARENT",
                        "Category cannot be its own parent");
            }
            // Ancestor walk from the proposed parent: reaching this id would create a cycle.
            // requireCategory throws not-found for a missing parent before the walk starts, and
            // the parent is loaded again below for assignment.
            for (DocumentCategory a = requireCategory(request.getParentCategoryId()); a != null; a = a.getParent()) {
                if (a.getId().equals(id)) {
                    throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_PARENT",
                            "Category cannot be placed under one of its own subcategories");
                }
            }
            category.setParent(requireCategory(request.getParentCategoryId()));
        } else {
            category.setParent(null);
        }
        if (request.getActive() != null) {
            category.setActive(request.getActive());
        }
        // A blank audience keeps the current value. Changing audience on update does not recompute
        // usage flags, because applyUsageTags derives defaults only when creating.
        if (request.getAudience() != null && !request.getAudience().isBlank()) {
            category.setAudience(parseAudience(request.getAudience(), category.getAudience()));
        }
        applyUsageTags(category, request, false);
        // Captured before applyPricing overwrites it so the history step can tell whether the
        // price changed.
        BigDecimal previousPrice = category.getCurrentPrice();
        applyPricing(category, request, false);
        DocumentCategory saved = documentCategoryRepo.save(category);
        recordPriceHistoryIfNeeded(saved, previousPrice, currentUser());
        auditService.record("CATEGORY_UPDATE", actor(), "Updated " + saved.getCode());
        return toResponse(saved);
    }

    /**
     * On create, an omitted flag is derived from audience: STUDENT gives request only, ADMIN
     * upload only, BOTH both. On update, omitted flags keep their stored values. Either way the
     * final state must have at least one flag set, so a request setting both to false is rejected.
     */
    private void applyUsageTags(DocumentCategory category, DocumentCategoryRequest request, boolean creating) {
        if (request.getForRequest() != null) {
            category.setForRequest(request.getForRequest());
        } else if (creating) {
            CategoryAudience audience = category.getAudience() != null
                    ? category.getAudience()
                    : CategoryAudience.ADMIN;
            category.setForRequest(audience == CategoryAudience.STUDENT || audience == CategoryAudience.BOTH);
        }
        if (request.getForUpload() != null) {
            category.setForUpload(request.getForUpload());
        } else if (creating) {
            CategoryAudience audience = category.getAudience() != null
                    ? category.getAudience()
                    : CategoryAudience.ADMIN;
            category.setForUpload(audience == CategoryAudience.ADMIN || audience == CategoryAudience.BOTH);
        }
        if (!category.isForRequest() && !category.isForUpload()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "CATEGORY_USAGE",
                    "Category must be tagged for request, document upload, or both");
        }
    }

    /**
     * Ensures a category may be used for the requested workflow.
     *
     * @param forRequest {@code true} for document requests, {@code false} for document uploads
     */
    public void assertCategoryUsage(DocumentCategory category, boolean forRequest) {
        // Checks only the flag for the named workflow; the other flag does not matter.
        if (forRequest && !category.isForRequest()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "CATEGORY_NOT_REQUEST",
                    "This category is not tagged for document requests");
        }
        if (!forRequest && !category.isForUpload()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "CATEGORY_NOT_UPLOAD",
                    "This category is not tagged for document uploads");
        }
    }

    private void applyPricing(DocumentCategory category, DocumentCategoryRequest request, boolean creating) {
        // Fields left null in the request keep their stored values, so on update only supplied
        // fields change.
        if (request.getPaymentRequired() != null) {
            category.setPaymentRequired(request.getPaymentRequired());
        }
        if (request.getCurrency() != null && !request.getCurrency().isBlank()) {
            category.setCurrency(request.getCurrency().trim().toUpperCase(Locale.ROOT));
        } else if (creating && category.getCurrency() == null) {
            category.setCurrency("GHS");
        }
        if (request.getCurrentPrice() != null) {
            // Zero passes here; the check below requires a positive price only when payment is
            // required.
            if (request.getCurrentPrice().compareTo(BigDecimal.ZERO) < 0) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "PRICE", "Price cannot be negative");
            }
            category.setCurrentPrice(request.getCurrentPrice());
        }
        // Checked against the merged state. Turning payment on without a price fails when the
        // stored price is null or zero. Lowering the price to zero fails while payment stays
        // required.
        if (category.isPaymentRequired()
                && (category.getCurrentPrice() == null
                || category.getCurrentPrice().compareTo(BigDecimal.ZERO) <= 0)) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "PRICE_REQUIRED",
                    "Payment-required categories must have a price greater than zero");
        }
    }

    private void recordPriceHistoryIfNeeded(DocumentCategory category, BigDecimal previousPrice,
            UserAccount changer) {
        // Free or unpriced categories produce no history rows, and any open row is left as it is.
        if (!category.isPaymentRequired() || category.getCurrentPrice() == null) {
            return;
        }
        // Unchanged price and currency: keep the open history row
        if (previousPrice != null && previousPrice.compareTo(category.getCurrentPrice()) == 0) {
            // Example: a stored 10.00 updated to 10.0 compares equal, so if the open row's
            // currency also matches nothing is written; a currency change alone still closes the
            // row and opens a new one.
            Optional<CategoryPriceHistory> active = priceHistoryRepo
                    .findFirstByCategoryIdAndEffectiveToIsNullOrderByEffectiveFromDesc(category.getId());
            if (active.isPresent()
                    && Objects.equals(active.get().getCurrency(), category.getCurrency())) {
                return;
            }
        }
        // One timestamp both closes the previous open row and starts the new one, so consecutive
        // periods meet with no gap or overlap.
        Instant now = Instant.now();
        priceHistoryRepo.findFirstByCategoryIdAndEffectiveToIsNullOrderByEffectiveFromDesc(category.getId())
                .ifPresent(open -> {
                    open.setEffectiveTo(now);
                    priceHistoryRepo.save(open);
                });
        CategoryPriceHistory row = new CategoryPriceHistory();
        row.setCategory(category);
        row.setPrice(category.getCurrentPrice());
        // Falls back to GHS when no currency is stored, the same default toResponse shows.
        row.setCurrency(category.getCurrency() != null ? category.getCurrency() : "GHS");
        row.setEffectiveFrom(now);
        row.setChangedBy(changer);
        priceHistoryRepo.save(row);
    }

    /**
     * Any failure resolving the user, such as a call with no logged-in user, yields null, so
     * history rows may have no changer.
     */
    private UserAccount currentUser() {
        try {
            return currentUserService.requireCurrentUser();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing audience counts as ADMIN, as in list and toResponse.
     */
    public void assertCallerMayUseCategory(DocumentCategory category) {
        CategoryAudience audience = category.getAudience() != null
                ? category.getAudience()
                : CategoryAudience.ADMIN;
        if (!allowedAudiencesForCaller().contains(audience)) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "CATEGORY_AUDIENCE",
                    "This category is not available for your account type");
        }
    }

    /**
     * A user whose role code equals STUDENT sees only STUDENT and BOTH categories; every other
     * resolved user, and a call with no resolvable user, receives all three audiences.
     */
    private Set<CategoryAudience> allowedAudiencesForCaller() {
        UserAccount me;
        try {
            me = currentUserService.requireCurrentUser();
        } catch (Exception e) {
            return EnumSet.of(CategoryAudience.ADMIN, CategoryAudience.BOTH, CategoryAudience.STUDENT);
        }
        boolean student = me.getRole() != null
                && UniversityRole.STUDENT.name().equals(me.getRole().getCode());
        if (student) {
            return EnumSet.of(CategoryAudience.STUDENT, CategoryAudience.BOTH);
        }
        if (RequestContext.get().hasPermission(PermissionName.CATEGORY_MANAGE.name())
                || RequestContext.get().hasPermission(PermissionName.DOCUMENT_MANAGE.name())) {
            return EnumSet.of(
                    CategoryAudience.ADMIN, CategoryAudience.BOTH, CategoryAudience.STUDENT);
        }
        return EnumSet.of(CategoryAudience.ADMIN, CategoryAudience.BOTH, CategoryAudience.STUDENT);
    }

    /**
     * Parses case-insensitively after trimming. Blank input returns the fallback, or ADMIN when
     * there is none. An unknown name becomes a bad-request error rather than an
     * IllegalArgumentException.
     */
    private CategoryAudience parseAudience(String raw, CategoryAudience fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback != null ? fallback : CategoryAudience.ADMIN;
        }
        try {
            return CategoryAudience.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_AUDIENCE",
                    "Audience must be STUDENT, ADMIN, or BOTH");
        }
    }

    private DocumentCategory requireCategory(Long id) {
        return documentCategoryRepo.findById(id)
                .orElseThrow(() -> new UdmsNotFoundException("Category not found"));
    }

    /**
     * Used only for audit entries; falls back to "system" when the current user cannot be
     * resolved.
     */
    private String actor() {
        try {
            return currentUserService.requireCurrentUser().getUsername();
        } catch (Exception e) {
            return "system";
        }
    }

    /**
     * Fills display defaults, ADMIN audience and GHS currency, for rows where those columns are
     * null; parentCategoryId stays unset for top-level categories.
     */
    private DocumentCategoryResponse toResponse(DocumentCategory category) {
        DocumentCategoryResponse response = new DocumentCategoryResponse();
        response.setId(category.getId());
        response.setCode(category.getCode());
        response.setName(category.getName());
        response.setActive(category.isActive());
        response.setAudience(category.getAudience() != null ? category.getAudience().name() : CategoryAudience.ADMIN.name());
        response.setPaymentRequired(category.isPaymentRequired());
        response.setCurrentPrice(category.getCurrentPrice());
        response.setCurrency(category.getCurrency() != null ? category.getCurrency() : "GHS");
        response.setForRequest(category.isForRequest());
        response.setForUpload(category.isForUpload());
        if (category.getParent() != null) {
            response.setParentCategoryId(category.getParent().getId());
        }
        return response;
    }
}
