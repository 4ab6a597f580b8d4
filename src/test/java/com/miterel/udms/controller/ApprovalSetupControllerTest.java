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
import com.miterel.udms.repo.ApprovalSetupRepo;
import com.miterel.udms.repo.DepartmentRepo;
import com.miterel.udms.repo.DocumentCategoryRepo;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Job 12: approval setups (routes) with their levels. */
class ApprovalSetupControllerTest extends ApiTestSupport {
    @Autowired DepartmentRepo departments;
    @Autowired DocumentCategoryRepo categories;
    @Autowired ApprovalSetupRepo setups;

    private Map<String, Object> level(int number, String deptCode, String label) {
        return Map.of("levelNumber", number, "label", label,
                "departmentId", departments.findByCodeIgnoreCase(deptCode).orElseThrow().getId());
    }

    private List<String> codes(String query) throws Exception {
        return ok("pro.vc", get("/api/approval-setups" + query)).findValuesAsText("code");
    }

    @Test
    void setupIsCreatedReadUpdatedGivenNewLevelsAndDeactivated() throws Exception {
        String code = "ROUTE_" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        JsonNode created = ok("vc.admin", withJson(post("/api/approval-setups"), Map.of("code", code.toLowerCase(),
                "name", "Route", "levels", List.of(level(1, "REGISTRY", "Registry"), level(2, "VC_OFFICE", "VC")))));
        assertThat(created.path("code").asText()).isEqualTo(code);
        assertThat(created.path("numberOfLevels").asInt()).isEqualTo(2);
        long id = created.path("id").asLong();
        assertThat(codes("")).contains(code, "GOVERNANCE_CHAIN");

        Long exams = categories.findByCodeIgnoreCase("EXAMS").orElseThrow().getId();
        JsonNode updated = ok("vc.admin", withJson(put("/api/approval-setups/" + id),
                Map.of("name", "Exam route", "categoryId", exams)));
        assertThat(updated.path("categoryName").asText()).isEqualTo("Exams");
        assertThat(updated.path("levels")).hasSize(2);

        ok("vc.admin", withJson(put("/api/approval-setups/" + id + "/levels"), Map.of("levels", List.of(
                level(3, "VC_OFFICE", "VC"), level(1, "BUS", "Dean"), level(2, "REGISTRY", "Registry")))));
        JsonNode read = ok("pro.vc", get("/api/approval-setups/" + id));
        assertThat(read.path("name").asText()).isEqualTo("Exam route");
        assertThat(read.path("numberOfLevels").asInt()).isEqualTo(3);
        assertThat(read.path("levels").findValuesAsText("departmentCode")).containsExactly("BUS", "REGISTRY", "VC_OFFICE");

        assertThat(ok("vc.admin", delete("/api/approval-setups/" + id)).path("active").asBoolean()).isFalse();
        assertThat(codes("")).doesNotContain(code);
        assertThat(codes("?includeInactive=true")).contains(code);
    }

    @Test
    void invalidSetupsAndTheDefaultRouteAreRefused() throws Exception {
        String code = "GAP_" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        refused("vc.admin", withJson(post("/api/approval-setups"), Map.of("code", code, "name", "Gap",
                "levels", List.of(level(1, "REGISTRY", "R"), level(3, "VC_OFFICE", "V")))), 400, "INVALID_LEVELS");
        assertThat(codes("?includeInactive=true")).doesNotContain(code);
        refused("vc.admin", withJson(post("/api/approval-setups"), Map.of("code", "9BAD", "name", "Bad",
                "levels", List.of(level(1, "REGISTRY", "R")))), 400, "INVALID_CODE");
        refused("vc.admin", withJson(post("/api/approval-setups"), Map.of("code", "governance_chain", "name", "Dup",
                "levels", List.of(level(1, "REGISTRY", "R")))), 409, "DUPLICATE");
        refused("vc.admin", withJson(post("/api/approval-setups"), Map.of("code", code, "name", "None",
                "levels", List.of())), 400, "NO_LEVELS");
        refused("e.registrar", withJson(post("/api/approval-setups"), Map.of("code", code, "name", "Nope",
                "levels", List.of(level(1, "REGISTRY", "R")))), 403, "FORBIDDEN");
        Long chain = setups.findByCodeIgnoreCase("GOVERNANCE_CHAIN").orElseThrow().getId();
        refused("vc.admin", delete("/api/approval-setups/" + chain), 409, "DEFAULT_SETUP");
    }

    private void refused(String user, MockHttpServletRequestBuilder request, int status, String code) throws Exception {
        as(user, request).andExpect(status().is(status)).andExpect(jsonPath("$.code").value(code));
    }
}
