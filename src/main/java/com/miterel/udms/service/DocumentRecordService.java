/*
 * Lists people together with how many UPLOAD records are filed for them, and serves each person's
 * filed records and personal-library folders. A record counts for a person when it is an UPLOAD
 * link they own, is not soft-deleted, and is either outside any library or inside a PERSONAL
 * library owned by that same person. inPersonCatalogue applies this rule in memory, and peopleSpec
 * applies it in SQL as an EXISTS subquery. listPeople pages accounts in the database and then
 * fetches counts only for that page, while listPersonDocuments loads one person's records and
 * filters and pages them in memory. Folder calls go to RecordLibraryService once the personal
 * library has been ensured.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.DocumentPersonResponse;
import com.miterel.udms.dto.DocumentResponse;
import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.dto.PageResponses;
import com.miterel.udms.dto.RecordFolderRequest;
import com.miterel.udms.dto.RecordFolderResponse;
import com.miterel.udms.enums.DocumentRecordKind;
import com.miterel.udms.enums.RecordLibraryScope;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.DocumentLink;
import com.miterel.udms.model.RecordLibrary;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.DocumentLinkRepo;
import com.miterel.udms.repo.UserAccountRepo;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Filing cabinet: people with the records filed for them (UPLOAD documents outside any library or in
 * the person's own personal library), and the folders of each person's personal library.
 */
@Service
@Transactional(readOnly = true)
public class DocumentRecordService {

    private final UserAccountRepo userAccountRepo;
    private final DocumentLinkRepo documentLinkRepo;
    private final RecordLibraryService recordLibraryService;
    private final DocumentService documentService;

    public DocumentRecordService(UserAccountRepo userAccountRepo,
                                 DocumentLinkRepo documentLinkRepo,
                                 RecordLibraryService recordLibraryService,
                                 DocumentService documentService) {
        this.userAccountRepo = userAccountRepo;
        this.documentLinkRepo = documentLinkRepo;
        this.recordLibraryService = recordLibraryService;
        this.documentService = documentService;
    }

    /** People by name, username or email; with {@code from}/{@code to}, only those with records filed in that range. */
    public PageResponse<DocumentPersonResponse> listPeople(String q, Long departmentId, Boolean studentsOnly,
                                                           Instant from, Instant to, int page, int size) {
        // Page is clamped to at least 0 and size to 1..100, so size 0 becomes 1 and size 500
        // becomes 100.
        int p = Math.max(page, 0);
        int s = Math.min(Math.max(size, 1), 100);
        // Sorting by fullName then id gives people with the same name a fixed order, so
        // consecutive pages neither overlap nor skip anyone.
        Page<UserAccount> result = userAccountRepo.findAll(peopleSpec(q, departmentId, studentsOnly, from, to),
                PageRequest.of(p, s, Sort.by("fullName").ascending().and(Sort.by("id"))));
        // Counts are keyed by user id; a person on the page with no returned row gets 0 through
        // getOrDefault below.
        Map<Long, Long> counts = new HashMap<>();
        List<Long> ids = result.getContent().stream().map(UserAccount::getId).toList();
        // An empty page skips the count query, so no IN list is ever built from zero ids.
        if (!ids.isEmpty()) {
            for (Object[] row : documentLinkRepo.countByOwnerIdsAndRecordKind(ids, DocumentRecordKind.UPLOAD)) {
                // Each row is (owner id, count); both go through Number because this code does not
                // fix the query's numeric result type.
                counts.put(((Number) row[0]).longValue(), ((Number) row[1]).longValue());
            }
        }
        List<DocumentPersonResponse> items = result.getContent().stream()
                .map(u -> toPerson(u, counts.getOrDefault(u.getId(), 0L)))
                .toList();
        // Paging numbers come from the database page, so totalElements counts every matching
        // person, not only those on this page.
        return new PageResponse<>(items, result.getNumber(), result.getSize(), result.getTotalElements(),
                result.getTotalPages());
    }

    public DocumentPersonResponse getPerson(Long userId) {
        UserAccount person = requirePerson(userId);
        // The count for one person comes from its own repository query; requirePerson first turns
        // an unknown id into a not-found error.
        return toPerson(person, documentLinkRepo.countPersonCatalogueDocuments(userId, DocumentRecordKind.UPLOAD));
    }

    /** The person's filed records, newest first, filtered by title/reference, category and filing date. */
    public PageResponse<DocumentResponse> listPersonDocuments(Long userId, String q, Long categoryId,
                                                              Instant from, Instant to, int page, int size) {
        requirePerson(userId);
        // A null or blank q turns the text filter off; otherwise matching is a case-insensitive
        // substring test, so " INV-12 " finds "inv-123".
        String needle = StringUtils.hasText(q) ? q.trim().toLowerCase(Locale.ROOT) : null;
        // Every UPLOAD record of the person is loaded newest first and then filtered here. Both
        // date bounds are inclusive: with from at 09:00, a record created exactly at 09:00 is
        // kept.
        List<DocumentLink> records = documentLinkRepo
                .findByOwnerIdAndRecordKindOrderByCreatedAtDesc(userId, DocumentRecordKind.UPLOAD).stream()
                .filter(d -> d.getDeletedAt() == null && inPersonCatalogue(d, userId))
                .filter(d -> categoryId == null || (d.getCategory() != null && categoryId.equals(d.getCategory().getId())))
                .filter(d -> needle == null || contains(d.getTitle(), needle) || contains(d.getReferenceNumber(), needle))
                .filter(d -> from == null || !d.getCreatedAt().isBefore(from))
                .filter(d -> to == null || !d.getCreatedAt().isAfter(to))
                .toList();
        // Paging happens after filtering, so the totals describe only the matching records.
        PageResponse<DocumentLink> slice = PageResponses.of(records, page, size);
        List<DocumentResponse> items = slice.getItems().stream().map(d -> documentService.toResponse(d, false)).toList();
        return new PageResponse<>(items, slice.getPage(), slice.getSize(), slice.getTotalElements(), slice.getTotalPages());
    }

    /**
     * Passes the user id straight to RecordLibraryService without loading the person first.
     */
    public List<RecordFolderResponse> listPersonFolders(Long userId) {
        return recordLibraryService.listFoldersForPersonalLibrary(userId);
    }

    /** Creates a folder in the person's personal library, creating that library first when needed. */
    @Transactional
    public RecordFolderResponse createPersonFolder(Long userId, RecordFolderRequest request) {
        // The person is loaded first, so an unknown id fails with not-found before any library is
        // ensured; the folder then goes into that library by its id.
        RecordLibrary library = recordLibraryService.ensurePersonalLibraryFor(requirePerson(userId));
        return recordLibraryService.createFolder(library.getId(), request);
    }

    /** Where records for this person go when filed into {@code folderId} of their personal library. */
    @Transactional
    public RecordLibraryService.LibraryPlacement resolvePersonFolderPlacement(Long userId, Long folderId) {
        // Runs in a writable transaction because ensuring the personal library may create it;
        // folderId is then resolved within that library.
        RecordLibrary library = recordLibraryService.ensurePersonalLibraryFor(requirePerson(userId));
        return recordLibraryService.resolveWritablePlacement(library.getId(), folderId);
    }

    /**
     * A missing user raises UdmsNotFoundException with "User not found".
     */
    private UserAccount requirePerson(Long userId) {
        return userAccountRepo.findById(userId).orElseThrow(() -> new UdmsNotFoundException("User not found"));
    }

    /** Same scope as the repository's catalogue counts: no library, or the owner's own personal library. */
    private static boolean inPersonCatalogue(DocumentLink d, Long ownerId) {
        RecordLibrary lib = d.getLibrary();
        // A record stays out if its PERSONAL library has no owner or another owner, or if its
        // library has any other scope.
        return lib == null || (lib.getScope() == RecordLibraryScope.PERSONAL
                && lib.getOwner() != null && ownerId.equals(lib.getOwner().getId()));
    }

    private static boolean contains(String value, String needle) {
        // Null values never match; lower-casing uses Locale.ROOT, so results do not depend on the
        // server's locale.
        return value != null && value.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static Specification<UserAccount> peopleSpec(String q, Long departmentId, Boolean studentsOnly,
                                                         Instant from, Instant to) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.hasText(q)) {
                // The term is trimmed, lower-cased and wrapped in %, so " Ann " becomes "%ann%"
                // and matches "Joanne" in the name, username or email.
                String like = "%" + q.trim().toLowerCase(Locale.ROOT) + "%";
                predicates.add(cb.or(
                        cb.like(cb.lower(root.get("fullName")), like),
                        cb.like(cb.lower(root.get("username")), like),
                        cb.like(cb.lower(root.get("email")), like)));
            }
            if (departmentId != null) {
                predicates.add(cb.equal(root.get("department").get("id"), departmentId));
            }
            if (Boolean.TRUE.equals(studentsOnly)) {
                // Students are recognised by a role code equal to the STUDENT enum name.
                predicates.add(cb.equal(root.get("role").get("code"), UniversityRole.STUDENT.name()));
            }
            // Giving a date bound adds an EXISTS subquery: a person is kept only if at least one
            // of their catalogue records was filed inside the range.
            if (from != null || to != null) {
                Subquery<Long> filed = query.subquery(Long.class);
                Root<DocumentLink> d = filed.from(DocumentLink.class);
                List<Predicate> match = new ArrayList<>();
                // Ties the subquery to the outer person and keeps only UPLOAD links that are not
                // deleted.
                match.add(cb.equal(d.get("owner").get("id"), root.get("id")));
                match.add(cb.equal(d.get("recordKind"), DocumentRecordKind.UPLOAD));
                match.add(cb.isNull(d.get("deletedAt")));
                // The LEFT join keeps links that have no library; for those lib.id is null, which
                // the first branch of the OR accepts.
                Join<DocumentLink, RecordLibrary> lib = d.join("library", JoinType.LEFT);
                match.add(cb.or(cb.isNull(lib.get("id")), cb.and(
                        cb.equal(lib.get("scope"), RecordLibraryScope.PERSONAL),
                        cb.equal(lib.get("owner").get("id"), root.get("id")))));
                if (from != null) {
                    match.add(cb.greaterThanOrEqualTo(d.get("createdAt"), from));
                }
                if (to != null) {
                    match.add(cb.lessThanOrEqualTo(d.get("createdAt"), to));
                }
                // The id is selected only to give EXISTS a row; its value is not used.
                filed.select(d.get("id")).where(match.toArray(Predicate[]::new));
                predicates.add(cb.exists(filed));
            }
            // With no filters the conjunction is empty and matches every account.
            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

    private static DocumentPersonResponse toPerson(UserAccount u, long documentCount) {
        // student is true only when the role code is STUDENT; a user with no role gets null role
        // fields and false.
        boolean student = u.getRole() != null && UniversityRole.STUDENT.name().equals(u.getRole().getCode());
        return new DocumentPersonResponse(
                u.getId(), u.getUsername(), u.getFullName(), u.getEmail(), u.getPhone(),
                u.getRole() != null ? u.getRole().getCode() : null,
                u.getRole() != null ? u.getRole().getName() : null,
                u.getDepartment() != null ? u.getDepartment().getId() : null,
                u.getDepartment() != null ? u.getDepartment().getName() : null,
                student, u.isActive(), documentCount);
    }
}
