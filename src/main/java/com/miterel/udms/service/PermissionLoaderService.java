/*
 * Seeds the permission catalogue from the PermissionName enum at startup, gives the full-access
 * roles every catalogue permission they lack, and keeps an in-memory map from role id to
 * permission codes. initializePermissions runs once after construction and ends by rebuilding that
 * map. getPermissionsForRole reads through the map and fills misses from the repository.
 * setRolePermissions rewrites one role's join rows and refreshes its entry, and evictRole drops an
 * entry so the next read reloads it. The map is a ConcurrentHashMap, so single gets and puts from
 * several threads stay consistent.
 */
package com.miterel.udms.service;

import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.model.Permission;
import com.miterel.udms.model.Role;
import com.miterel.udms.model.RolePermission;
import com.miterel.udms.model.RolePermissionId;
import com.miterel.udms.repo.PermissionRepo;
import com.miterel.udms.repo.RolePermissionRepo;
import com.miterel.udms.repo.RoleRepo;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PermissionLoaderService {

    private static final Logger log = LoggerFactory.getLogger(PermissionLoaderService.class);

    private final PermissionRepo permissionRepo;
    private final RoleRepo roleRepo;
    private final RolePermissionRepo rolePermissionRepo;
    /**
     * Maps a role id to its permission codes. A missing key means not loaded yet, while an empty
     * set is a loaded role with no grants.
     */
    private final Map<Long, Set<String>> rolePermissionCache = new ConcurrentHashMap<>();

    public PermissionLoaderService(PermissionRepo permissionRepo,
                                   RoleRepo roleRepo,
                                   RolePermissionRepo rolePermissionRepo) {
        this.permissionRepo = permissionRepo;
        this.roleRepo = roleRepo;
        this.rolePermissionRepo = rolePermissionRepo;
    }

    @PostConstruct
    public void initializePermissions() {
        // Only auto-create permissions that don't exist yet; existing ones are never
        // deleted or overwritten.
        for (PermissionName p : PermissionName.values()) {
            // The lookup by enum name lets seeding run again harmlessly: on a later start every
            // code is found and nothing is saved. Existing rows keep their stored description even
            // if the enum text differs.
            if (permissionRepo.findByPermissionCode(p.name()).isEmpty()) {
                Permission np = new Permission();
                np.setPermissionCode(p.name());
                np.setDescription(p.getDescription());
                permissionRepo.save(np);
            }
        }

        // Full-access roles are marked as system roles and receive every catalogue
        // permission they don't have yet.
        List<Permission> all = permissionRepo.findAll();
        for (UniversityRole superRole : List.of(
                UniversityRole.SUPER_ADMIN, UniversityRole.VC, UniversityRole.IT_ADMIN)) {
            // A role code with no row is skipped; roles are not created here.
            roleRepo.findByCode(superRole.name()).ifPresent(role -> {
                if (!role.isSystemRole()) {
                    role.setSystemRole(true);
                    roleRepo.save(role);
                }
                // Only missing pairs are inserted, so repeated starts add nothing. For example,
                // with a catalogue of 10 and a role holding 7, 3 rows are saved and added ends at
                // 3.
                Set<String> existing = new HashSet<>(
                        rolePermissionRepo.findPermissionCodesByRoleId(role.getId()));
                int added = 0;
                for (Permission perm : all) {
                    if (!existing.contains(perm.getPermissionCode())) {
                        rolePermissionRepo.save(new RolePermission(
                                new RolePermissionId(role.getId(), perm.getId())));
                        added++;
                    }
                }
                // Also logs when the role started with no permissions, even if added is 0, for
                // example when the catalogue is empty.
                if (added > 0 || existing.isEmpty()) {
                    log.info("Synced {} new permissions onto role {} (total catalogue {})",
                            added, role.getCode(), all.size());
                }
            });
        }
        // Rebuilt last so the cache includes the rows just added.
        reloadCache();
    }

    /** All currently registered permission codes, sorted. */
    public List<String> allPermissionCodes() {
        return permissionRepo.findAll().stream()
                .map(Permission::getPermissionCode)
                .sorted()
                .toList();
    }

    public void reloadCache() {
        // The new map is built aside and then copied in, so a repository failure leaves the old
        // entries in place. Between clear and putAll a reader can miss, load from the database and
        // put; putAll then overwrites that entry.
        Map<Long, Set<String>> fresh = new HashMap<>();
        for (Role role : roleRepo.findAll()) {
            fresh.put(role.getId(), new HashSet<>(
                    rolePermissionRepo.findPermissionCodesByRoleId(role.getId())));
        }
        rolePermissionCache.clear();
        rolePermissionCache.putAll(fresh);
    }

    public Set<String> getPermissionsForRole(Long roleId) {
        if (roleId == null) {
            return Collections.emptySet();
        }
        // A miss loads and stores the result, so a role with no rows is cached as an empty set
        // until it is evicted or reloaded.
        Set<String> cached = rolePermissionCache.get(roleId);
        if (cached == null) {
            cached = new HashSet<>(rolePermissionRepo.findPermissionCodesByRoleId(roleId));
            rolePermissionCache.put(roleId, cached);
        }
        // A read-only view, so callers cannot change the cached set through it.
        return Collections.unmodifiableSet(cached);
    }

    /** Replaces the permission set of a role (only existing permissions are accepted). */
    @Transactional
    public void setRolePermissions(Long roleId, Collection<String> permissionCodes) {
        // The LinkedHashSet drops duplicates while keeping input order, so codes that normalise to
        // the same permission give one row.
        Set<Long> permissionIds = new LinkedHashSet<>();
        // A null collection counts as empty and clears the role. Every code is resolved before
        // anything is deleted, so one unknown code throws and no rows have been touched yet. A
        // null code is looked up as empty text.
        for (String code : permissionCodes == null ? List.<String>of() : permissionCodes) {
            Permission p = permissionRepo.findByPermissionCode(
                            code == null ? "" : code.trim().toUpperCase())
                    .orElseThrow(() -> new IllegalArgumentException("Invalid permission code: " + code));
            permissionIds.add(p.getId());
        }
        // Delete and flush before inserting, so the old rows are gone from the database before new
        // rows with the same composite keys are saved.
        rolePermissionRepo.deleteByRoleId(roleId);
        rolePermissionRepo.flush();
        for (Long permissionId : permissionIds) {
            rolePermissionRepo.save(new RolePermission(new RolePermissionId(roleId, permissionId)));
        }
        // Flushes and then re-queries, so the cached set holds what the database now stores rather
        // than the input list.
        rolePermissionRepo.flush();
        rolePermissionCache.put(roleId,
                new HashSet<>(rolePermissionRepo.findPermissionCodesByRoleId(roleId)));
    }

    public void evictRole(Long roleId) {
        // The next getPermissionsForRole call for this id reloads from the repository.
        rolePermissionCache.remove(roleId);
    }
}
