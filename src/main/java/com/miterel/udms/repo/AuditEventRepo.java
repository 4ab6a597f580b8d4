/*
 * Spring Data repository for AuditEvent rows.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.AuditEvent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AuditEventRepo extends JpaRepository<AuditEvent, Long> {
  /**
   * At most the 50 newest events, newest first.
   */
  List<AuditEvent> findTop50ByOrderByCreatedAtDesc();
}
