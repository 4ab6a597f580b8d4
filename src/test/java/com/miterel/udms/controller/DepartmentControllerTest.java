/*
 * Checks department create, list and update, and the cases those endpoints refuse. idOf finds a
 * department's id by scanning the full list, inactive ones included. The first test shows that
 * codes are stored in upper case, that the type filter and the inactive flag narrow the list, and
 * that an update without a parent clears it. The second test covers duplicate codes, a department
 * set as its own parent or its child's child, missing records and a missing type.
 */
package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Departments list, create, update. */
class DepartmentControllerTest extends ApiTestSupport {

    private long idOf(String code) throws Exception {
        // includeInactive=true makes the scan find departments even after they are deactivated.
        for (JsonNode d : ok("vc.admin", get("/api/departments").param("includeInactive", "true"))) {
            if (d.path("code").asText().equals(code)) return d.path("id").asLong();
        }
        // Failing with an AssertionError names the missing code instead of returning a default id.
        throw new AssertionError("no department " + code);
    }

    @Test
    void createListAndUpdateDepartments() throws Exception {
        long bus = idOf("BUS");
        JsonNode created = ok("vc.admin", withJson(post("/api/departments"),
                Map.of("code", "dept_t_sci", "name", " Science ", "type", "ACADEMIC", "parentDepartmentId", bus)));
        long id = created.path("id").asLong();
        assertThat(created.path("code").asText()).isEqualTo("DEPT_T_SCI");
        assertThat(created.path("parentDepartmentId").asLong()).isEqualTo(bus);
        // The type filter keeps academic departments such as BUS and leaves out REGISTRY.
        assertThat(ok("vc.admin", get("/api/departments").param("type", "ACADEMIC")).findValuesAsText("code"))
                .contains("DEPT_T_SCI", "BUS").doesNotContain("REGISTRY");

        // The update sends no parentDepartmentId, and the answer shows the parent cleared, so an
        // update replaces the parent rather than keeping it.
        JsonNode updated = ok("vc.admin", withJson(put("/api/departments/" + id),
                Map.of("code", "dept_t_sci2", "name", "Sciences", "type", "NON_ACADEMIC", "active", false)));
        assertThat(updated.path("code").asText()).isEqualTo("DEPT_T_SCI2");
        assertThat(updated.path("active").asBoolean()).isFalse();
        assertThat(updated.path("parentDepartmentId").isNull()).isTrue();
        // The default list hides the now inactive department; it shows up only with
        // includeInactive=true.
        assertThat(ok("vc.admin", get("/api/departments")).findValuesAsText("code")).doesNotContain("DEPT_T_SCI2");
        assertThat(ok("vc.admin", get("/api/departments").param("type", "NON_ACADEMIC").param("includeInactive", "true"))
                .findValuesAsText("code")).contains("DEPT_T_SCI2");
    }

    @Test
    void duplicateCodesOwnParentAndMissingRecordsAreRefused() throws Exception {
        long id = ok("vc.admin", withJson(post("/api/departments"),
                Map.of("code", "DEPT_T_RULES", "name", "Rules", "type", "ACADEMIC"))).path("id").asLong();
        // Codes are compared without regard to case, so dept_t_rules collides with DEPT_T_RULES.
        as("vc.admin", withJson(post("/api/departments"), Map.of("code", "dept_t_rules", "name", "x", "type", "ACADEMIC")))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("DUPLICATE"));
        // Renaming to a code that another department already has is refused as a duplicate.
        as("vc.admin", withJson(put("/api/departments/" + id), Map.of("code", "law", "name", "x", "type", "ACADEMIC")))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("DUPLICATE"));
        // A department cannot be its own parent.
        as("vc.admin", withJson(put("/api/departments/" + id),
                Map.of("code", "DEPT_T_RULES", "name", "x", "type", "ACADEMIC", "parentDepartmentId", id)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("INVALID_PARENT"));
        long child = ok("vc.admin", withJson(post("/api/departments"), Map.of("code", "DEPT_T_CHILD", "name", "Child",
                "type", "ACADEMIC", "parentDepartmentId", id))).path("id").asLong();
        // Making the department's own child its parent would form a loop, so it is refused as
        // INVALID_PARENT.
        as("vc.admin", withJson(put("/api/departments/" + id),
                Map.of("code", "DEPT_T_RULES", "name", "x", "type", "ACADEMIC", "parentDepartmentId", child)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("INVALID_PARENT"));
        // A parent id that does not exist gives 404, as does updating a department id that does
        // not exist.
        as("vc.admin", withJson(post("/api/departments"),
                Map.of("code", "DEPT_T_ORPHAN", "name", "x", "type", "ACADEMIC", "parentDepartmentId", 999999)))
                .andExpect(status().isNotFound());
        as("vc.admin", withJson(put("/api/departments/999999"), Map.of("code", "DEPT_T_Q", "name", "x", "type", "ACADEMIC")))
                .andExpect(status().isNotFound());
        // Leaving out type fails request validation, and the message names the field and the rule.
        as("vc.admin", withJson(post("/api/departments"), Map.of("code", "DEPT_T_NOTYPE", "name", "x")))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.message").value("type: must not be null"));
    }
}
