package com.miterel.udms.repo;

import com.miterel.udms.model.Audittrail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for Audittrail entity with query and filtering support.
 */
public interface AudittrailRepo extends JpaRepository<Audittrail, Long>, JpaSpecificationExecutor<Audittrail> {
  
  /**
   * Get distinct, non-null table names.
   */
  @Query("SELECT DISTINCT a.actiontable FROM Audittrail a WHERE a.actiontable IS NOT NULL ORDER BY a.actiontable")
  List<String> findDistinctTableNames();
}
