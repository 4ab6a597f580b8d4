/*
 * Backs role administration: listing and paged search of roles, listing the permission catalogue,
 * and creating, renaming and deleting roles or replacing their permission sets. All permission
 * reads and writes go through PermissionLoaderService, so its cache follows every change made
 * here. Each change is audited under the current user's name, or "system" when that lookup fails.
 * A role counts as a system role if its stored flag is set or its code equals a UniversityRole
 * name, and full-access codes can only hold the whole catalogue. Every returned view is built by
 * toResponse.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.PageResponse;
import com.miterel.udms.dto.PermissionResponse;
import com.miterel.udms.dto.RoleRequest;
import com.miterel.udms.dto.RoleResponse;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.Role;
import com.miterel.udms.repo.PermissionRepo;
import com.miterel.udms.repo.RoleRepo;
import com.miterel.udms.repo.UserAccountRepo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class RolePermissionService {

    /**
     * Checked after trimming and upper-casing: a letter followed by 1 to 39 letters, digits or
     * underscores, so 2 to 40 characters in all. "ab" becomes "AB" and passes, while "A" and "1A"
     * fail.
     */
    private static final Pattern CODE_PATTERN =
            Pattern.compile("^[A-Z][A-Z0-9_]{1,39}$");

    private final RoleRepo roleRepo;
    private final PermissionRepo permissionRepo;
    private final UserAccountRepo userAccountRepo;
    private final PermissionLoaderService permissionLoaderService;
    private final AuditService auditService;
    private final CurrentUserService currentUserService;

    public RolePermissionService(RoleRepo roleRepo, PermissionRepo permissionRepo,
                                 UserAccountRepo userAccountRepo,
                                 PermissionLoaderService permissionLoaderService,
                                 AuditService auditService,
                                 CurrentUserService currentUserService) {
        this.roleRepo = roleRepo;
        this.permissionRepo = permissionRepo;
        this.userAccountRepo = userAccountRepo;
        this.permissionLoaderService = permissionLoaderService;
        this.auditService = auditService;
        this.currentUserService = currentUserService;
    }

    public List<RoleResponse> listRoles() {
        return roleRepo.findAllByOrderByNameAsc().stream()
                .map(this::toResponse)
                .toList();
    }

    /** Server-paged, searchable role listing (matches code, name or description). */
    public PageResponse<RoleResponse> searchRoles(String q, int page, int size) {
        // Clamps page to 0 or more and size to 1..100; for example, page -3 with size 500 becomes
        // page 0 with size 100.
        int p = Math.max(page, 0);
        int s = Math.min(Math.max(size, 1), 100);
        Specification<Role> spec = (root, query, cb) -> {
            // A blank query gives an always-true predicate, so every role is listed.
            if (!StringUtils.hasText(q)) {
                return cb.conjunction();
            }
            // A case-insensitive substring match on code, name or description. coalesce compares a
            // null description as empty text.
            String like = "%" + q.trim().toLowerCase(Locale.ROOT) + "%";
            return cb.or(
                    cb.like(cb.lower(root.get("code")), like),
                    cb.like(cb.lower(root.get("name")), like),
                    cb.like(cb.lower(cb.coalesce(root.get("description"), "")), like));
        };
        // Sorted by name ascending. The response reports the page number and size actually used
        // after clamping.
        Page<Role> result =
                roleRepo.findAll(spec, PageRequest.of(p, s, Sort.by(Sort.Direction.ASC, "name")));
        List<RoleResponse> items = result.getContent().stream().map(this::toResponse).toList();
        return new PageResponse<>(items, result.getNumber(), result.getSize(),
                result.getTotalElements(), result.getTotalPages());
    }

    public RoleResponse getRole(Long id) {
        return toResponse(find(id));
    }

    /** Every permission that exists in the system, ordered by code. */
    public List<PermissionResponse> listPermissions() {
        return permissionRepo.findAllByOrderByPermissionCodeAsc().stream()
                .map(p -> new PermissionResponse(p.getId(), p.getPermissionCode(), p.getDescription()))
                .toList();
    }

    /** Creates a custom (non-system) role, optionally assigning permissions. */
    @Transactional
    public RoleResponse create(RoleRequest request) {
        // A null code becomes empty text and fails the pattern. Codes are normalised before all
        // checks, so " lab_tech " is checked and stored as "LAB_TECH".
        String code = request.getCode() == null ? "" : request.getCode().trim().toUpperCase(Locale.ROOT);
        if (!CODE_PATTERN.matcher(code).matches()) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_CODE",
                    "Role code must be 2-40 chars: A-Z, 0-9, underscore, starting with a letter");
        }
        // Checked against the enum rather than the database, so a UniversityRole name is refused
        // with SYSTEM_ROLE_CODE even when no role row has that code.
        if (Arrays.stream(UniversityRole.values()).anyMatch(r -> r.name().equals(code))) {
            throw new UdmsException(HttpStatus.CONFLICT, "SYSTEM_ROLE_CODE",
                    "That code is reserved for a system role");
        }
        if (roleRepo.existsByCode(code)) {
            throw new UdmsException(HttpStatus.CONFLICT, "DUPLICATE", "Role code already exists");
        }
        Role role = new Role();
        role.setCode(code);
        // The name must be non-null here, since it is trimmed before saving.
        role.setName(request.getName().trim());
        role.setDescription(request.getDescription());
        role.setSystemRole(false);
        Role saved = roleRepo.save(role);
        // Permissions need the saved id, so they are applied after save. When none are given, the
        // entry is evicted so the next read loads the role's rows from the database.
        if (request.getPermissions() != null && !request.getPermissions().isEmpty()) {
            applyPermissions(saved.getId(), request.getPermissions());
        } else {
            permissionLoaderService.evictRole(saved.getId());
        }
        auditService.record("ROLE_CREATE", actor(), "Created role " + code);
        return toResponse(saved);
    }

    /** Updates a role's name and description; the code is left unchanged. */
    @Transactional
    public RoleResponse update(Long id, RoleRequest request) {
        // Only name and description change; code, system flag, permissions and cache stay as they
        // are.
        Role role = find(id);
        role.setName(request.getName().trim());
        role.setDescription(request.getDescription());
        Role saved = roleRepo.save(role);
        auditService.record("ROLE_UPDATE", actor(), "Updated role " + saved.getCode());
        return toResponse(saved);
    }

    /** Saves the permission set assigned to a role (all-or-nothing, codes must exist). */
    @Transactional
    public RoleResponse setPermissions(Long id, List<String> codes) {
        Role role = find(id);
        // For a full-access code the posted list is ignored and the role is rewritten with every
        // code from allPermissionCodes, so a client cannot narrow it.
        if (UniversityRole.isFullAccessCode(role.getCode())) {
            // Full-access roles always get the entire catalogue — never the posted subset.
            applyPermissions(role.getId(), permissionLoaderService.allPermissionCodes());
            auditService.record("ROLE_PERMISSIONS_SET", actor(),
                    "Role " + role.getCode() + " kept at full catalogue (system full-access role)");
            return toResponse(role);
        }
        // An unknown code surfaces as INVALID_PERMISSION. The audit text reads the refreshed cache
        // entry, so it lists the normalised codes actually stored.
        applyPermissions(role.getId(), codes);
        auditService.record("ROLE_PERMISSIONS_SET", actor(),
                "Role " + role.getCode() + " permissions = "
                        + permissionLoaderService.getPermissionsForRole(id));
        return toResponse(role);
    }

    /** Deletes a role. Refused for system roles and for roles still assigned to users. */
    @Transactional
    public void delete(Long id) {
        Role role = find(id);
        // Uses the same system test as toResponse: the stored flag, or a code equal to a
        // UniversityRole name.
        boolean system = role.isSystemRole()
                || Arrays.stream(UniversityRole.values()).anyMatch(r -> r.name().equals(role.getCode()));
        if (system) {
            throw new UdmsException(HttpStatus.CONFLICT, "SYSTEM_ROLE", "System roles cannot be deleted");
        }
        // The count goes into the message; for example, 3 users gives "Role is assigned to 3
        // user(s)".
        long assigned = userAccountRepo.countByRoleId(id);
        if (assigned > 0) {
            throw new UdmsException(HttpStatus.CONFLICT, "ROLE_IN_USE",
                    "Role is assigned to " + assigned + " user(s) and cannot be deleted");
        }
        // Join rows are removed before the role row. The empty entry that setRolePermissions
        // caches is then evicted after the role is gone.
        permissionLoaderService.setRolePermissions(id, List.of());
        roleRepo.delete(role);
        permissionLoaderService.evictRole(id);
        auditService.record("ROLE_DELETE", actor(), "Deleted role " + role.getCode());
    }

    private void applyPermissions(Long roleId, List<String> codes) {
        // Turns the IllegalArgumentException for an unknown code into a BAD_REQUEST UdmsException
        // with the same message.
        try {
            permissionLoaderService.setRolePermissions(roleId, codes);
        } catch (IllegalArgumentException ex) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_PERMISSION", ex.getMessage());
        }
    }

    private Role find(Long id) {
        return roleRepo.findById(id)
                .orElseThrow(() -> new UdmsNotFoundException("Role not found"));
    }

    private String actor() {
        // Any exception from requireCurrentUser is caught and "system" is used instead, so the
        // audit step cannot make the operation fail.
        try {
            return currentUserService.requireCurrentUser().getUsername();
        } catch (Exception e) {
            return "system";
        }
    }

    private RoleResponse toResponse(Role role) {
        // deletable is true only for a non-system role with zero users. permissionsLocked marks
        // full-access codes whose set setPermissions will not let clients change, and the
        // permissions are read from the cache and sorted.
        long userCount = userAccountRepo.countByRoleId(role.getId());
        boolean system = role.isSystemRole() || Arrays.stream(UniversityRole.values())
                .anyMatch(r -> r.name().equals(role.getCode()));
        RoleResponse r = new RoleResponse();
        r.setId(role.getId());
        r.setCode(role.getCode());
        r.setName(role.getName());
        r.setDescription(role.getDescription());
        r.setUserCount(userCount);
        r.setSystemRole(system);
        r.setDeletable(!system && userCount == 0);
        r.setPermissionsLocked(UniversityRole.isFullAccessCode(role.getCode()));
        r.setPermissions(permissionLoaderService.getPermissionsForRole(role.getId())
                .stream().sorted().toList());
        return r;
    }
}
