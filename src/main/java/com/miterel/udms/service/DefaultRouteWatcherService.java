/*
 * Keeps the set of default-route watchers, users stored by id in their own table. list returns
 * them as user responses in user-id order, resolveActiveWatchers returns only active accounts, and
 * replace swaps the whole set after checking that every id names an active user. Rows whose user
 * cannot be found are skipped by both readers.
 */
package com.miterel.udms.service;

import com.miterel.udms.dto.UserResponse;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsNotFoundException;
import com.miterel.udms.model.DefaultRouteWatcher;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.DefaultRouteWatcherRepo;
import com.miterel.udms.repo.UserAccountRepo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DefaultRouteWatcherService {

    private final DefaultRouteWatcherRepo watcherRepo;
    private final UserAccountRepo userAccountRepo;
    private final AuditService auditService;
    private final CurrentUserService currentUserService;

    public DefaultRouteWatcherService(
            DefaultRouteWatcherRepo watcherRepo,
            UserAccountRepo userAccountRepo,
            AuditService auditService,
            CurrentUserService currentUserService) {
        this.watcherRepo = watcherRepo;
        this.userAccountRepo = userAccountRepo;
        this.auditService = auditService;
        this.currentUserService = currentUserService;
    }

    public List<UserResponse> list() {
        List<UserResponse> out = new ArrayList<>();
        for (DefaultRouteWatcher w : watcherRepo.findAllByOrderByUserIdAsc()) {
            // Uses the mapped user when present and otherwise looks it up by id, which covers rows
            // saved with only an id.
            UserAccount user = w.getUser() != null ? w.getUser()
                    : userAccountRepo.findById(w.getUserId()).orElse(null);
            if (user != null) {
                out.add(toResponse(user));
            }
        }
        return out;
    }

    /**
     * Unlike list, inactive users are dropped here.
     */
    public List<UserAccount> resolveActiveWatchers() {
        List<UserAccount> users = new ArrayList<>();
        for (DefaultRouteWatcher w : watcherRepo.findAllByOrderByUserIdAsc()) {
            UserAccount user = w.getUser() != null ? w.getUser()
                    : userAccountRepo.findById(w.getUserId()).orElse(null);
            if (user != null && user.isActive()) {
                users.add(user);
            }
        }
        return users;
    }

    @Transactional
    public List<UserResponse> replace(List<Long> userIds) {
        // Duplicates and nulls are dropped while first-seen order is kept, e.g. [3, null, 3, 7]
        // becomes {3, 7}; a null or empty list gives an empty set, which clears all watchers.
        Set<Long> unique = new LinkedHashSet<>();
        if (userIds != null) {
            for (Long id : userIds) {
                if (id != null) {
                    unique.add(id);
                }
            }
        }
        // The limit applies after de-duplication, so 60 ids with 10 repeats pass.
        if (unique.size() > 50) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "TOO_MANY",
                    "You can configure at most 50 default-route watchers");
        }
        // Every id is checked before anything is deleted, so an unknown or inactive user aborts
        // with the existing watchers untouched.
        for (Long id : unique) {
            UserAccount user = userAccountRepo.findById(id)
                    .orElseThrow(() -> new UdmsNotFoundException("User not found: " + id));
            if (!user.isActive()) {
                throw new UdmsException(HttpStatus.BAD_REQUEST, "INACTIVE",
                        "Cannot add inactive user as watcher: " + user.getUsername());
            }
        }
        // flush pushes the deletes to the database before the new rows are saved.
        watcherRepo.deleteAll();
        watcherRepo.flush();
        Instant now = Instant.now();
        for (Long id : unique) {
            DefaultRouteWatcher row = new DefaultRouteWatcher();
            row.setUserId(id);
            row.setCreatedAt(now);
            watcherRepo.save(row);
        }
        String actor;
        // Falls back to "system" when no signed-in user can be resolved, so the audit entry is
        // still written.
        try {
            actor = currentUserService.requireCurrentUser().getUsername();
        } catch (Exception e) {
            actor = "system";
        }
        auditService.record("DEFAULT_ROUTE_WATCHERS", actor,
                "Updated default-route watchers (" + unique.size() + " people)");
        // Re-reads the table, so the result reflects what was saved.
        return list();
    }

    /**
     * Role and department fields stay unset when the user has none.
     */
    private UserResponse toResponse(UserAccount user) {
        UserResponse r = new UserResponse();
        r.setId(user.getId());
        r.setUsername(user.getUsername());
        r.setFullName(user.getFullName());
        r.setEmail(user.getEmail());
        r.setPhone(user.getPhone());
        r.setActive(user.isActive());
        if (user.getRole() != null) {
            r.setRole(user.getRole().getCode());
            r.setRoleId(user.getRole().getId());
            r.setRoleName(user.getRole().getName());
        }
        if (user.getDepartment() != null) {
            r.setDepartmentId(user.getDepartment().getId());
            r.setDepartmentName(user.getDepartment().getName());
            r.setDepartmentCode(user.getDepartment().getCode());
        }
        return r;
    }
}
