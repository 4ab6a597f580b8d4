/*
 * Pages through student import batches with the newest createdAt first.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.StudentImportBatch;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface StudentImportBatchRepo extends JpaRepository<StudentImportBatch, Long> {

    Page<StudentImportBatch> findAllByOrderByCreatedAtDesc(Pageable pageable);
}
