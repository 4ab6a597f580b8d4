/*
 * Looks up user accounts by username ignoring case, lists them by full name, and counts how many
 * accounts hold a role. Specification queries are available for filtered searches.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.UserAccount;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface UserAccountRepo extends JpaRepository<UserAccount, Long>, JpaSpecificationExecutor<UserAccount> {
    /**
     * Matching ignores case, so "Alice" and "alice" resolve to the same account. Duplicates
     * differing only in case would make this single-result lookup fail.
     */
    Optional<UserAccount> findByUsernameIgnoreCase(String username);

    boolean existsByUsernameIgnoreCase(String username);

    /**
     * Only active users of the department are returned, sorted by full name.
     */
    List<UserAccount> findByDepartmentIdAndActiveTrueOrderByFullNameAsc(Long departmentId);

    /**
     * Counts accounts by role id whether or not they are active.
     */
    long countByRoleId(Long roleId);

    List<UserAccount> findAllByOrderByFullNameAsc();

    /** Active people holding a specific role code. */
    List<UserAccount> findByRole_CodeAndActiveTrueOrderByFullNameAsc(String code);
}
