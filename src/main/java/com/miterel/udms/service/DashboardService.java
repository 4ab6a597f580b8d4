/*
 * Builds dashboard figures from repository data. studentStats summarises the current user's own
 * documents. stats counts documents and approvals created within a time window, tallies activity
 * per active department, and adds revenue figures only when the request carries the FINANCE_VIEW
 * permission. Window filtering happens in memory after loading all documents and approvals newest
 * first, while department totals and pending approvals come from repository counts that ignore the
 * window. The result also reports integration reachability and the configured SMS mode.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.DashboardStatsResponse;
import com.miterel.udms.dto.DepartmentActivityDto;
import com.miterel.udms.dto.RevenueByCategoryDto;
import com.miterel.udms.dto.StudentDashboardStatsResponse;
import com.miterel.udms.enums.ApprovalStatus;
import com.miterel.udms.enums.DepartmentType;
import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.integration.sms.FrogProperties;
import com.miterel.udms.model.ApprovalRequest;
import com.miterel.udms.model.Department;
import com.miterel.udms.model.DocumentLink;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.ApprovalRequestRepo;
import com.miterel.udms.repo.DepartmentRepo;
import com.miterel.udms.repo.DocumentLinkRepo;
import com.miterel.udms.repo.PaymentTransactionRepo;
import com.miterel.udms.security.RequestContext;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DashboardService {

    private final ApprovalRequestRepo approvalRequestRepo;
    private final DocumentLinkRepo documentLinkRepo;
    private final DepartmentRepo departmentRepo;
    private final MayanIntegrationService mayanIntegrationService;
    private final FrogProperties frogProperties;
    private final CurrentUserService currentUserService;
    private final DocumentService documentService;
    private final PaymentTransactionRepo paymentTransactionRepo;

    public DashboardService(
            ApprovalRequestRepo approvalRequestRepo,
            DocumentLinkRepo documentLinkRepo,
            DepartmentRepo departmentRepo,
            MayanIntegrationService mayanIntegrationService,
            FrogProperties frogProperties,
            CurrentUserService currentUserService,
            DocumentService documentService,
            PaymentTransactionRepo paymentTransactionRepo) {
        this.approvalRequestRepo = approvalRequestRepo;
        this.documentLinkRepo = documentLinkRepo;
        this.departmentRepo = departmentRepo;
        this.mayanIntegrationService = mayanIntegrationService;
        this.frogProperties = frogProperties;
        this.currentUserService = currentUserService;
        this.documentService = documentService;
        this.paymentTransactionRepo = paymentTransactionRepo;
    }

    public StudentDashboardStatsResponse studentStats() {
        UserAccount me = currentUserService.requireCurrentUser();
        // The list is newest first, so the limits below keep the most recent items.
        List<DocumentLink> mine = documentLinkRepo.findByOwnerIdOrderByCreatedAtDesc(me.getId());
        var s = new StudentDashboardStatsResponse();
        s.setTotalRequests(mine.size());
        s.setPendingRequests(mine.stream()
                .filter(d -> d.getApprovalStatus() == ApprovalStatus.PENDING)
                .count());
        s.setApprovedDocuments(mine.stream()
                .filter(d -> d.getApprovalStatus() == ApprovalStatus.APPROVED)
                .count());
        // Returned and rejected share one counter.
        s.setReturnedOrRejected(mine.stream()
                .filter(d -> d.getApprovalStatus() == ApprovalStatus.RETURNED
                        || d.getApprovalStatus() == ApprovalStatus.REJECTED)
                .count());
        // At most 20 approved documents, newest first.
        s.setApprovedDocumentsList(mine.stream()
                .filter(d -> d.getApprovalStatus() == ApprovalStatus.APPROVED)
                .limit(20)
                .map(documentService::toResponse)
                .toList());
        // The ten newest requests in any status.
        s.setRecentRequests(mine.stream()
                .limit(10)
                .map(documentService::toResponse)
                .toList());
        return s;
    }

    public DashboardStatsResponse stats(Instant from, Instant to) {
        // With no bounds the window is the 30 days ending now; with only to given it is the 30
        // days before to.
        Instant rawEnd = to != null ? to : Instant.now();
        Instant rawStart = from != null ? from : rawEnd.minus(30, ChronoUnit.DAYS);
        // Inverted bounds are swapped, so a from later than to still gives a valid window, and the
        // response reports the swapped values.
        Instant start = rawStart.isAfter(rawEnd) ? rawEnd : rawStart;
        Instant end = rawStart.isAfter(rawEnd) ? rawStart : rawEnd;

        DashboardStatsResponse s = new DashboardStatsResponse();
        s.setFrom(start);
        s.setTo(end);

        List<DocumentLink> docsInRange = documentLinkRepo.findAllByOrderByCreatedAtDesc().stream()
                .filter(d -> inRange(d.getCreatedAt(), start, end))
                .toList();
        List<ApprovalRequest> approvalsInRange = approvalRequestRepo.findAllByOrderByCreatedAtDesc().stream()
                .filter(a -> inRange(a.getCreatedAt(), start, end))
                .toList();

        // Counts pending approvals across all time, not only within the window.
        s.setPendingApprovals(approvalRequestRepo.countByStatus(ApprovalStatus.PENDING));
        // Every document created in the window counts here, whatever its status.
        s.setDocumentsSecured(docsInRange.size());
        s.setAcademicDepartments(departmentRepo.countByTypeAndActiveTrue(DepartmentType.ACADEMIC));
        s.setNonAcademicDepartments(departmentRepo.countByTypeAndActiveTrue(DepartmentType.NON_ACADEMIC));
        s.setTotalDepartments(s.getAcademicDepartments() + s.getNonAcademicDepartments());
        s.setMayanReachable(mayanIntegrationService.isReachable());
        s.setSmsMode(frogProperties.getMode());
        // True only when the configured mode equals "live" ignoring case; a null mode gives false.
        s.setSmsLive("live".equalsIgnoreCase(frogProperties.getMode()));

        // Only approved or rejected requests with both timestamps feed the average; returned ones
        // are counted separately below.
        List<ApprovalRequest> completed = approvalsInRange.stream()
                .filter(a -> a.getStatus() == ApprovalStatus.APPROVED || a.getStatus() == ApprovalStatus.REJECTED)
                .filter(a -> a.getDecidedAt() != null && a.getCreatedAt() != null)
                .toList();
        s.setApprovalsCompleted(completed.size());
        s.setAvgApprovalTimeLabel(formatAvg(completed));
        s.setReturnedApprovals(approvalsInRange.stream()
                .filter(a -> a.getStatus() == ApprovalStatus.RETURNED)
                .count());
        s.setRejectedApprovals(approvalsInRange.stream()
                .filter(a -> a.getStatus() == ApprovalStatus.REJECTED)
                .count());
        s.setAwaitingPaymentDocuments(docsInRange.stream()
                .filter(d -> d.getApprovalStatus() == ApprovalStatus.AWAITING_PAYMENT)
                .count());
        s.setDraftDocuments(docsInRange.stream()
                .filter(d -> d.getApprovalStatus() == ApprovalStatus.DRAFT)
                .count());

        // Seeded with active departments in name order; documents or approvals whose department is
        // not in this map are skipped.
        Map<Long, DepartmentActivityDto> byDept = new LinkedHashMap<>();
        for (Department d : departmentRepo.findByActiveTrueOrderByNameAsc()) {
            DepartmentActivityDto row = new DepartmentActivityDto();
            row.setDepartmentId(d.getId());
            row.setDepartmentCode(d.getCode());
            row.setDepartmentName(d.getName());
            row.setType(d.getType() != null ? d.getType().name() : null);
            byDept.put(d.getId(), row);
        }
        for (DocumentLink doc : docsInRange) {
            if (doc.getDepartment() == null) {
                continue;
            }
            DepartmentActivityDto row = byDept.get(doc.getDepartment().getId());
            if (row != null) {
                row.setDocumentCount(row.getDocumentCount() + 1);
            }
        }
        // An approval is credited through its linked document's department; one with no document
        // or no department is not counted.
        for (ApprovalRequest req : approvalsInRange) {
            Department dept = null;
            if (req.getDocumentLink() != null) {
                dept = req.getDocumentLink().getDepartment();
            }
            if (dept == null) {
                continue;
            }
            DepartmentActivityDto row = byDept.get(dept.getId());
            if (row != null) {
                row.setApprovalCount(row.getApprovalCount() + 1);
            }
        }
        // peek fills operationsCount before sorting reads it; rows sort by operations descending,
        // then by name ignoring case with null names last, e.g. departments with 7, 3 and 3
        // operations come out with 7 first and the two 3s alphabetical.
        List<DepartmentActivityDto> activity = byDept.values().stream()
                .peek(r -> r.setOperationsCount(r.getDocumentCount() + r.getApprovalCount()))
                .sorted(Comparator.comparingLong(DepartmentActivityDto::getOperationsCount).reversed()
                        .thenComparing(DepartmentActivityDto::getDepartmentName, Comparator.nullsLast(String::compareToIgnoreCase)))
                .toList();
        s.setDepartmentActivity(activity);

        boolean finance = RequestContext.get().hasPermission(PermissionName.FINANCE_VIEW.name());
        s.setFinanceVisible(finance);
        if (finance) {
            // A null sum, as when no payments match, is reported as zero.
            BigDecimal total = paymentTransactionRepo.sumSuccessful(start, end);
            s.setRevenueTotal(total != null ? total : BigDecimal.ZERO);
            List<RevenueByCategoryDto> byCat = new ArrayList<>();
            // Each row holds category id, category name, amount and payment count in that order; a
            // null name shows as "—".
            for (Object[] row : paymentTransactionRepo.revenueByCategory(start, end)) {
                RevenueByCategoryDto dto = new RevenueByCategoryDto();
                dto.setCategoryId(row[0] != null ? ((Number) row[0]).longValue() : null);
                dto.setCategoryName(row[1] != null ? row[1].toString() : "—");
                dto.setAmount(row[2] != null ? (BigDecimal) row[2] : BigDecimal.ZERO);
                dto.setPaymentCount(row[3] != null ? ((Number) row[3]).longValue() : 0L);
                byCat.add(dto);
            }
            s.setRevenueByCategory(byCat);
            // The success count is the sum of the per-category counts, not a separate query.
            s.setPaymentSuccessCount(byCat.stream().mapToLong(RevenueByCategoryDto::getPaymentCount).sum());
        }

        return s;
    }

    /**
     * Both ends are inclusive; items with no timestamp fall outside every window.
     */
    private static boolean inRange(Instant ts, Instant from, Instant to) {
        if (ts == null) {
            return false;
        }
        return !ts.isBefore(from) && !ts.isAfter(to);
    }

    private static String formatAvg(List<ApprovalRequest> completed) {
        if (completed.isEmpty()) {
            return "—";
        }
        // Durations are truncated to whole minutes, averaged, then converted to hours.
        double avgHours = completed.stream()
                .mapToLong(a -> Duration.between(a.getCreatedAt(), a.getDecidedAt()).toMinutes())
                .average()
                .orElse(0) / 60.0;
        // Example: completions of 90 and 30 minutes average 60 minutes, shown "1.0h"; an average
        // of 3,000 minutes is 50 hours, shown "2.1d". Locale.ROOT keeps the decimal point a dot.
        if (avgHours < 24) {
            return String.format(Locale.ROOT, "%.1fh", avgHours);
        }
        double days = avgHours / 24.0;
        return String.format(Locale.ROOT, "%.1fd", days);
    }
}
