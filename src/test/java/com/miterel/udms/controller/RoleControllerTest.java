/*
 * Drives the role endpoints through MockMvc as the VC admin. The first test takes a custom role
 * from creation through listing, search, rename, permission replacement and deletion. The second
 * checks the guarded cases: the full-access VC role keeps its whole permission set and cannot be
 * deleted, reserved codes are refused, and so are malformed codes, unknown permissions and
 * duplicate codes. A failed permission update changes nothing. Finally a user who holds a custom
 * role is allowed or refused endpoints exactly by that role's permissions, and a role in use
 * cannot be deleted.
 */
package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;
import com.miterel.udms.enums.PermissionName;

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/** Roles and permissions with RolePermissionService's rules for system and full-access roles. */
class RoleControllerTest extends ApiTestSupport {

    /**
     * findValuesAsText collects "code" at any depth, so it works on a plain array of roles and on
     * a page's items alike.
     */
    private static List<String> codes(JsonNode roles) {
        return roles.findValuesAsText("code");
    }

    /**
     * Turns a JSON array of strings into a list, keeping their order.
     */
    private static List<String> texts(JsonNode array) {
        return StreamSupport.stream(array.spliterator(), false).map(JsonNode::asText).toList();
    }

    @Test
    void createListSearchGetUpdateSetPermissionsAndDelete() throws Exception {
        // Code and permission names are sent partly lowercase and come back upper case, with both
        // permissions in the order sent.
        JsonNode created = ok("vc.admin", withJson(post("/api/roles"), Map.of("code", "role_t_life",
                "name", "Lifecycle Role", "description", "test", "permissions", List.of("AUDIT_VIEW", "role_view"))));
        long id = created.path("id").asLong();
        assertThat(created.path("code").asText()).isEqualTo("ROLE_T_LIFE");
        assertThat(texts(created.path("permissions"))).containsExactly("AUDIT_VIEW", "ROLE_VIEW");
        // A new role with no users is reported as deletable.
        assertThat(created.path("deletable").asBoolean()).isTrue();

        assertThat(codes(ok("vc.admin", get("/api/roles")))).contains("ROLE_T_LIFE", "VC");
        // The permission catalogue has one entry per PermissionName value.
        assertThat(ok("vc.admin", get("/api/roles/permissions")).findValuesAsText("permissionCode"))
                .hasSize(PermissionName.values().length).contains("ROLE_VIEW");
        // Search matches the role name regardless of case: "lifecycle" finds "Lifecycle Role".
        assertThat(codes(ok("vc.admin", get("/api/roles/search").param("q", "lifecycle")).path("items")))
                .containsExactly("ROLE_T_LIFE");

        // The code in an update is ignored: only the name changes and the code stays ROLE_T_LIFE.
        JsonNode updated = ok("vc.admin", withJson(put("/api/roles/" + id),
                Map.of("code", "IGNORED", "name", "Renamed Role")));
        assertThat(updated.path("code").asText()).isEqualTo("ROLE_T_LIFE");
        assertThat(updated.path("name").asText()).isEqualTo("Renamed Role");

        // PUT on /permissions replaces the whole set, so only DEPARTMENT_VIEW remains afterwards.
        ok("vc.admin", withJson(put("/api/roles/" + id + "/permissions"), Map.of("permissions", List.of("DEPARTMENT_VIEW"))));
        assertThat(texts(ok("vc.admin", get("/api/roles/" + id)).path("permissions"))).containsExactly("DEPARTMENT_VIEW");

        ok("vc.admin", delete("/api/roles/" + id));
        as("vc.admin", get("/api/roles/" + id)).andExpect(status().isNotFound());
    }

    @Test
    void systemFullAccessAndInUseRolesKeepTheirRules() throws Exception {
        // full-access role: posting a subset keeps the whole catalogue
        long vc = StreamSupport.stream(ok("vc.admin", get("/api/roles")).spliterator(), false)
                .filter(r -> r.path("code").asText().equals("VC")).findFirst().orElseThrow().path("id").asLong();
        // VC was found by its code. Sending one permission still leaves it with the full catalogue
        // and permissionsLocked true.
        JsonNode kept = ok("vc.admin", withJson(put("/api/roles/" + vc + "/permissions"),
                Map.of("permissions", List.of("DEPARTMENT_VIEW"))));
        assertThat(kept.path("permissionsLocked").asBoolean()).isTrue();
        assertThat(kept.path("permissions")).hasSize(PermissionName.values().length);
        // A system role cannot be deleted and gets SYSTEM_ROLE.
        as("vc.admin", delete("/api/roles/" + vc)).andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("SYSTEM_ROLE"));

        // A new role may not take the code of a system role such as REGISTRAR.
        as("vc.admin", withJson(post("/api/roles"), Map.of("code", "REGISTRAR", "name", "x")))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("SYSTEM_ROLE_CODE"));
        // A code that starts with a digit is refused as INVALID_CODE.
        as("vc.admin", withJson(post("/api/roles"), Map.of("code", "9BAD", "name", "x")))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("INVALID_CODE"));
        // An unknown permission refuses the whole create, and the search below confirms that no
        // role was stored.
        as("vc.admin", withJson(post("/api/roles"), Map.of("code", "ROLE_T_BAD", "name", "x", "permissions", List.of("NOPE"))))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("INVALID_PERMISSION"));
        as("vc.admin", get("/api/roles/search").param("q", "ROLE_T_BAD")).andExpect(jsonPath("$.data.totalElements").value(0));

        long id = ok("vc.admin", withJson(post("/api/roles"), Map.of("code", "ROLE_T_USED", "name", "Used Role",
                "permissions", List.of("DEPARTMENT_VIEW")))).path("id").asLong();
        // Duplicate codes are detected regardless of case, since "role_t_used" is upper-cased
        // first.
        as("vc.admin", withJson(post("/api/roles"), Map.of("code", "role_t_used", "name", "x")))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("DUPLICATE"));
        // a bad code in the set leaves the role's permissions as they were
        as("vc.admin", withJson(put("/api/roles/" + id + "/permissions"),
                Map.of("permissions", List.of("AUDIT_VIEW", "BOGUS")))).andExpect(status().isBadRequest());
        assertThat(texts(ok("vc.admin", get("/api/roles/" + id)).path("permissions"))).containsExactly("DEPARTMENT_VIEW");

        // the role's permissions are what its user may do
        ok("vc.admin", withJson(post("/api/users"), Map.of("username", "role.user", "fullName", "Role User",
                "password", PASSWORD, "roleCode", "ROLE_T_USED", "departmentCode", "IT")));
        // The user's role grants DEPARTMENT_VIEW but not AUDIT_VIEW, so departments load and the
        // audit endpoint gives 403.
        ok("role.user", get("/api/departments"));
        as("role.user", get("/api/audit")).andExpect(status().isForbidden());
        // A role that a user holds cannot be deleted and gets ROLE_IN_USE.
        as("vc.admin", delete("/api/roles/" + id)).andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("ROLE_IN_USE"));
    }
}
