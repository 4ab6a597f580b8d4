package com.miterel.udms.service;

import com.miterel.udms.model.AuditEvent;
import com.miterel.udms.repo.AuditEventRepo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Records audit events. Each call runs in its own REQUIRES_NEW transaction so
 * an audit entry survives even if the surrounding business operation rolls
 * back.
 */
@Service
public class AuditService {
    private static final Logger log = LoggerFactory.getLogger(AuditService.class);
    private final AuditEventRepo auditEventRepo;
    private final AuditTrailService auditTrailService;

    public AuditService(AuditEventRepo auditEventRepo, AuditTrailService auditTrailService) {
        this.auditEventRepo = auditEventRepo;
        this.auditTrailService = auditTrailService;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void record(String action, String actorUsername, String detail) {
        AuditEvent event = new AuditEvent();
        event.setAction(action);
        event.setActorUsername(actorUsername);
        // The event row keeps at most 1000 chars; the mirror gets the full detail and applies its
        // own limit.
        event.setDetail(detail != null && detail.length() > 1000 ? detail.substring(0, 1000) : detail);
        auditEventRepo.save(event);

        // Mirror into the shared audittrail table (best-effort: the business
        // event must never fail because the mirror write did).
        try {
            // recordEvent runs in its own transaction; catching here keeps its failure from
            // failing this call, whose event row still commits.
            auditTrailService.recordEvent(action, actorUsername, detail);
        } catch (Exception e) {
            log.warn("Could not mirror event {} into audittrail: {}", action, e.getMessage());
        }
    }
}
