/*
 * Checks the audit endpoints after a department is created and renamed and a user is created. The
 * event log must name the action, actor and detail; the field-level trail must give, for each
 * record, rows with old and new values, acting user, user id and request route, newest first.
 * rowsFor picks one record's rows out of the grouped trail answer. The test also checks that
 * password hashes are masked, that business events appear in the trail under the acting user, and
 * how start and end dates are validated.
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

import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/** Audit events and the field-level audit trail with its table names. */
class AuditControllerTest extends ApiTestSupport {

    /** The detail rows of one record in a grouped audit-trail answer. */
    private List<JsonNode> rowsFor(JsonNode page, long key) {
        // Collects every details array under content, flattens them into single rows and keeps
        // those whose keyValue equals the record id as text, for example key 42 matches "42".
        return page.path("content").findValues("details").stream()
                .flatMap(d -> StreamSupport.stream(d.spliterator(), false))
                .filter(r -> r.path("keyValue").asText().equals(String.valueOf(key))).toList();
    }

    @Test
    void eventsAndFieldLevelTrailRecordWhoChangedWhat() throws Exception {
        long id = ok("vc.admin", withJson(post("/api/departments"),
                Map.of("code", "AUD_T_DEPT", "name", "Before", "type", "ACADEMIC"))).path("id").asLong();
        ok("vc.admin", withJson(put("/api/departments/" + id), Map.of("code", "AUD_T_DEPT", "name", "After", "type", "ACADEMIC")));

        JsonNode events = ok("vc.admin", get("/api/audit"));
        // The log holds many events, so it is enough that one of them is this department's
        // creation by vc.admin.
        assertThat(events.findParents("action")).anySatisfy(e -> {
            assertThat(e.path("action").asText()).isEqualTo("DEPARTMENT_CREATE");
            assertThat(e.path("actorUsername").asText()).isEqualTo("vc.admin");
            assertThat(e.path("detail").asText()).isEqualTo("Created AUD_T_DEPT");
        });
        assertThat(ok("vc.admin", get("/api/audit-trail/table-names")))
                .extracting(JsonNode::asText).contains("departments", "business_event");

        // The table name is sent in upper case while the names list is lower case, so the trail
        // filter matches table names without regard to case.
        List<JsonNode> names = rowsFor(ok("vc.admin", get("/api/audit-trail")
                .param("tableName", "DEPARTMENTS").param("fieldName", "name")), id);
        // Rows come newest first: the rename, then the insert that first set the name.
        assertThat(names).extracting(r -> r.path("action").asText()).containsExactly("UPDATED", "INSERTED");
        JsonNode update = names.get(0);
        assertThat(update.path("oldValue").asText()).isEqualTo("Before");
        assertThat(update.path("newValue").asText()).isEqualTo("After");
        assertThat(update.path("username").asText()).isEqualTo("vc.admin");
        // The route records the HTTP method and path of the request that made the change.
        assertThat(update.path("route").asText()).isEqualTo("PUT /api/departments/" + id);
        assertThat(update.path("userId").asText()).isNotEmpty();

        // password hashes are masked, business events are mirrored with the acting user
        long userId = ok("vc.admin", withJson(post("/api/users"), Map.of("username", "audit.user", "fullName", "Audit User",
                "password", PASSWORD, "roleCode", "STUDENT", "departmentCode", "BUS"))).path("id").asLong();
        // The new user's passwordHash row shows "***" instead of the stored value.
        assertThat(rowsFor(ok("vc.admin", get("/api/audit-trail").param("tableName", "user_accounts")
                .param("fieldName", "passwordHash")), userId))
                .singleElement().satisfies(r -> assertThat(r.path("newValue").asText()).isEqualTo("***"));
        // Business events appear with action EVENT and the event name as fieldName, and filtering
        // by the user id taken from the rename row finds the user-creation event.
        JsonNode mirrored = ok("vc.admin", get("/api/audit-trail").param("action", "EVENT")
                .param("fieldName", "user_create").param("userId", update.path("userId").asText()));
        assertThat(mirrored.findValuesAsText("newValue")).contains("Created user audit.user (STUDENT)");

        // A start time that cannot be parsed is refused with INVALID_DATE rather than ignored.
        as("vc.admin", get("/api/audit-trail").param("startTime", "yesterday"))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("INVALID_DATE"));
        // An end time long before any test data leaves no rows, which also shows the "yyyy-MM-dd
        // HH:mm:ss" form is accepted.
        assertThat(ok("vc.admin", get("/api/audit-trail").param("endTime", "2000-01-01 00:00:00"))
                .path("totalElements").asLong()).isZero();
    }
}
