/*
 * Writes business events as audittrail rows and reads those rows back filtered, paged and grouped.
 * recordEvent merges the caller's event name, actor and detail with request metadata taken from
 * RequestContext. getGroupedAuditTrail builds a JPA Specification from the optional filters,
 * fetches one page with the newest rows first, and then nests that page's rows by table and field
 * in case-insensitive sorted maps before turning them into DTOs. Grouping covers only the current
 * page, so one table's rows can be split across pages, and the totals count rows, not groups.
 */
package com.miterel.udms.service;

import com.miterel.udms.config.AuditTrailListener;
import com.miterel.udms.dto.ActionFieldGroupedAuditTrailDTO;
import com.miterel.udms.dto.AuditTrailDetailsDTO;
import com.miterel.udms.dto.AuditTrailPageResponse;
import com.miterel.udms.dto.TableGroupedAuditTrailDTO;
import com.miterel.udms.model.Audittrail;
import com.miterel.udms.repo.AudittrailRepo;
import com.miterel.udms.security.RequestContext;

import jakarta.persistence.criteria.Predicate;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Audit trail service: business event records and grouped reads.
 *
 * <p>Filters and paginates audittrail rows, then groups them into
 * TableGroupedAuditTrailDTO -> List&lt;ActionFieldGroupedAuditTrailDTO&gt;
 * -> List&lt;AuditTrailDetailsDTO&gt;.
 */
@Service
public class AuditTrailService {

    /**
     * Upper bound on rows per page, applied by clamping in getGroupedAuditTrail.
     */
    private static final int MAX_PAGE_SIZE = 500;

    private final AudittrailRepo audittrailRepo;

    public AuditTrailService(AudittrailRepo audittrailRepo) {
        this.audittrailRepo = audittrailRepo;
    }

    /**
     * Verbatim business events.
     * Stored as action=EVENT, actiontable=business_event, actionfield=event name,
     * newvalue=detail (truncated to 4000 chars).
     * Runs in its own transaction, so a failed mirror write leaves the caller's transaction intact.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void recordEvent(String eventName, String actorUsername, String detail) {
        // Supplies the username fallback, user id, route, IP, user agent and hostname for the row.
        RequestContext ctx = RequestContext.get();
        Audittrail row = new Audittrail();
        row.setActiontime(Instant.now());
        row.setAction("EVENT");
        row.setActiontable("business_event");
        row.setActionfield(eventName);
        row.setNewvalue(limit(detail));
        // An explicit actor wins; otherwise the request context username is used.
        row.setUsername(actorUsername != null ? actorUsername : ctx.getUsername());
        row.setUserid(ctx.getUserId() != null ? String.valueOf(ctx.getUserId()) : null);
        row.setRoute(ctx.getRoute());
        row.setRemoteip(ctx.getRemoteIp());
        row.setUseragent(ctx.getUserAgent());
        // The hostname is stored in the "other" column.
        row.setOther(ctx.getHostname());
        // A fresh UUID per call means each event row forms its own batch.
        row.setBatchUuid(UUID.randomUUID().toString());
        audittrailRepo.save(row);
    }

    /**
     * Grouped, paginated audit read.
     *
     * Stage 1: filter by table/field/action/user/time range, paginate.
     * Stage 2: group into TableGroupedAuditTrailDTO -> ActionFieldGroupedAuditTrailDTO
     *          -> List<AuditTrailDetailsDTO>.
     */
    @Transactional(readOnly = true)
    public AuditTrailPageResponse getGroupedAuditTrail(String tableName,
                                                       String fieldName,
                                                       String action,
                                                       String userId,
                                                       Instant start,
                                                       Instant end,
                                                       int page,
                                                       int size) {
        // Clamps paging: size 0 becomes 1, size 1000 becomes 500, and page -3 becomes 0.
        int safeSize = Math.min(Math.max(size, 1), MAX_PAGE_SIZE);
        int safePage = Math.max(page, 0);

        Specification<Audittrail> spec = (root, query, cb) -> {
            List<Predicate> p = new ArrayList<>();
            // The stored value is lowercased and compared with the argument as passed, so a stored
            // "Document" matches tableName "document"; fieldName and action work the same way.
            if (tableName != null)  p.add(cb.equal(cb.lower(root.get("actiontable")), tableName));
            if (fieldName != null)  p.add(cb.equal(cb.lower(root.get("actionfield")), fieldName));
            if (action != null)     p.add(cb.equal(cb.lower(root.get("action")), action));
            // User id is an exact string match, with no lowercasing.
            if (userId != null)     p.add(cb.equal(root.get("userid"), userId));
            // Both bounds are inclusive, and either may be omitted.
            if (start != null)      p.add(cb.greaterThanOrEqualTo(root.get("actiontime"), start));
            if (end != null)        p.add(cb.lessThanOrEqualTo(root.get("actiontime"), end));
            // With no filters the predicate list is empty, and cb.and of nothing matches every
            // row.
            return cb.and(p.toArray(new Predicate[0]));
        };

        // id descending breaks ties between rows with equal actiontime, which keeps page
        // boundaries stable.
        Page<Audittrail> result = audittrailRepo.findAll(
                spec,
                PageRequest.of(safePage, safeSize,
                        Sort.by(Sort.Direction.DESC, "actiontime").and(Sort.by(Sort.Direction.DESC, "id")))
        );

        // Stage 2: group by table -> field -> details
        // Use TreeMap for stable ordering.
        Map<String, Map<String, List<AuditTrailDetailsDTO>>> grouped = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        // Null table or field names are grouped under "UNKNOWN". Because the maps ignore case,
        // "Document" and "document" share one group, keyed by whichever spelling appeared first on
        // the page.
        for (Audittrail a : result.getContent()) {
            String table = a.getActiontable() != null ? a.getActiontable() : "UNKNOWN";
            String field = a.getActionfield() != null ? a.getActionfield() : "UNKNOWN";

            // Within a group the details keep the page order, newest first.
            grouped.computeIfAbsent(table, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER))
                    .computeIfAbsent(field,  k -> new ArrayList<>())
                    .add(toDetails(a));
        }

        List<TableGroupedAuditTrailDTO> content = new ArrayList<>();
        // TreeMap iteration yields tables, and fields within each table, in case-insensitive
        // alphabetical order.
        grouped.forEach((tableKey, fields) -> {
            List<ActionFieldGroupedAuditTrailDTO> activities = new ArrayList<>();
            fields.forEach((fieldKey, details) ->
                    activities.add(new ActionFieldGroupedAuditTrailDTO(fieldKey, details)));
            content.add(new TableGroupedAuditTrailDTO(tableKey, activities));
        });

        // The totals come from the count query over all matching rows, not from the grouped
        // content.
        return new AuditTrailPageResponse(
                content,
                result.getNumber(),
                result.getSize(),
                result.getTotalElements(),
                result.getTotalPages()
        );
    }

    /** Distinct table names present in the audit trail. */
    @Transactional(readOnly = true)
    public List<String> getDistinctTableNames() {
        return audittrailRepo.findDistinctTableNames();
    }

    private AuditTrailDetailsDTO toDetails(Audittrail a) {
        return new AuditTrailDetailsDTO(
                a.getId(),
                a.getAction(),
                a.getActiontable(),
                a.getKeyfield(),
                a.getKeyvalue(),
                a.getOldvalue(),
                a.getNewvalue(),
                a.getUserid(),
                a.getUsername(),
                a.getActiontime(),
                a.getRoute(),
                a.getRemoteip(),
                a.getUseragent(),
                a.getOther(),
                a.getBatchUuid()
        );
    }

    private String limit(String v) {
        // A null value passes through unchanged; longer values are cut to
        // AuditTrailListener.MAX_VALUE characters.
        return v != null && v.length() > AuditTrailListener.MAX_VALUE ? v.substring(0, AuditTrailListener.MAX_VALUE) : v;
    }
}
