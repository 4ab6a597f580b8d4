/*
 * Lists record libraries that are not soft-deleted (deletedAt null), sorted by name. They can be
 * filtered by owner, by scope, or by both.
 */
package com.miterel.udms.repo;

import com.miterel.udms.enums.RecordLibraryScope;
import com.miterel.udms.model.RecordLibrary;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RecordLibraryRepo extends JpaRepository<RecordLibrary, Long> {

    List<RecordLibrary> findByDeletedAtIsNullOrderByNameAsc();

    List<RecordLibrary> findByOwnerIdAndDeletedAtIsNullOrderByNameAsc(Long ownerId);

    List<RecordLibrary> findByScopeAndDeletedAtIsNullOrderByNameAsc(RecordLibraryScope scope);

    List<RecordLibrary> findByOwnerIdAndScopeAndDeletedAtIsNullOrderByNameAsc(Long ownerId, RecordLibraryScope scope);
}
