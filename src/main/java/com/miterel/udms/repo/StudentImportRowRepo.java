/*
 * Reads the rows of one student import batch in file order (rowNumber ascending), either all of
 * them or only those in one status. Rows come paged or as a full list, and the count by status can
 * be used for batch totals.
 */
package com.miterel.udms.repo;

import com.miterel.udms.enums.StudentImportRowStatus;
import com.miterel.udms.model.StudentImportRow;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface StudentImportRowRepo extends JpaRepository<StudentImportRow, Long> {

    /**
     * The underscore in Batch_Id makes Spring Data traverse the batch association to its id,
     * rather than look for a batchId property.
     */
    Page<StudentImportRow> findByBatch_IdOrderByRowNumberAsc(Long batchId, Pageable pageable);

    Page<StudentImportRow> findByBatch_IdAndStatusOrderByRowNumberAsc(Long batchId,
                                                                      StudentImportRowStatus status,
                                                                      Pageable pageable);

    /**
     * The unpaged overload returns every row of that status at once, so large batches load fully
     * into memory.
     */
    List<StudentImportRow> findByBatch_IdAndStatusOrderByRowNumberAsc(Long batchId,
                                                                      StudentImportRowStatus status);

    long countByBatch_IdAndStatus(Long batchId, StudentImportRowStatus status);
}
