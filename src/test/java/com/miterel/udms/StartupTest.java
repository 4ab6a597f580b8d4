/*
 * Checks what application startup leaves in the test database (roles, accounts, the governance
 * approval chain and role permissions) and that the health endpoint answers without a token. Both
 * tests only read state, so they can share the context and database set up by ApiTestSupport with
 * other test classes.
 */
package com.miterel.udms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.miterel.udms.enums.PermissionName;
import com.miterel.udms.enums.UniversityRole;
import com.miterel.udms.repo.ApprovalLevelStepRepo;
import com.miterel.udms.repo.ApprovalSetupRepo;
import com.miterel.udms.repo.RoleRepo;
import com.miterel.udms.repo.UserAccountRepo;
import com.miterel.udms.service.PermissionLoaderService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Start (schema, reference data, permission sync, demo users) and health. */
class StartupTest extends ApiTestSupport {
    @Autowired RoleRepo roles;
    @Autowired UserAccountRepo users;
    @Autowired ApprovalSetupRepo setups;
    @Autowired ApprovalLevelStepRepo steps;
    @Autowired PermissionLoaderService permissions;

    @Test
    void startSeedsReferenceDataUsersAndFullAccessPermissions() {
        // Each UniversityRole constant needs a role row whose code equals the constant's name, so
        // adding a constant without matching seed data fails this loop.
        for (UniversityRole role : UniversityRole.values()) {
            assertThat(roles.findByCode(role.name())).as(role.name()).isPresent();
        }
        assertThat(users.findByUsernameIgnoreCase("s.student")).get()
                .satisfies(u -> assertThat(u.getRole().getCode()).isEqualTo("STUDENT"));
        // orElseThrow makes a missing setup code fail the test here instead of passing a null id
        // on.
        Long chainId = setups.findByCodeIgnoreCase("GOVERNANCE_CHAIN").orElseThrow().getId();
        assertThat(steps.findBySetupIdOrderByLevelNumberAsc(chainId)).hasSizeGreaterThanOrEqualTo(3);
        Long vcRole = roles.findByCode("VC").orElseThrow().getId();
        // The VC role must hold as many permissions as PermissionName has constants, which is what
        // the permission sync is expected to grant it.
        assertThat(permissions.getPermissionsForRole(vcRole)).hasSize(PermissionName.values().length);
    }

    @Test
    void healthAnswersWithoutSignIn() throws Exception {
        // mvc.perform is called directly, without the base class's as(), so no Authorization
        // header is sent; a 200 here proves the endpoint needs no sign-in.
        mvc.perform(get("/api/health"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.status").value("UP"))
                .andExpect(jsonPath("$.data.mayanReachable").value(true));
    }
}
