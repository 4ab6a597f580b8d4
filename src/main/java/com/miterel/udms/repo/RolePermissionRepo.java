/*
 * Manages the join rows between roles and permissions, keyed by a composite id holding roleId and
 * permissionId. It resolves a role's permission codes, counts a role's links, and bulk-deletes
 * them.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.RolePermission;
import com.miterel.udms.model.RolePermissionId;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RolePermissionRepo extends JpaRepository<RolePermission, RolePermissionId> {

    /**
     * Joins RolePermission to Permission through a comparison on the id fields rather than a
     * mapped association, and returns only the codes.
     */
    @Query("SELECT p.permissionCode FROM RolePermission rp, Permission p "
         + "WHERE rp.id.permissionId = p.id AND rp.id.roleId = :roleId")
    List<String> findPermissionCodesByRoleId(@Param("roleId") Long roleId);

    /**
     * The property path IdRoleId walks into the composite id, so this counts the links for one
     * role.
     */
    long countByIdRoleId(Long roleId);

    /**
     * A bulk JPQL delete goes straight to the database. RolePermission entities already loaded in
     * the persistence context are not updated by it, and it needs a transaction.
     */
    @Modifying
    @Query("DELETE FROM RolePermission rp WHERE rp.id.roleId = :roleId")
    void deleteByRoleId(@Param("roleId") Long roleId);
}
