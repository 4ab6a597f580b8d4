package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

/** Users and students (CSV import through /api/users/import). */
class UserControllerTest extends ApiTestSupport {
    private static final String ADMIN = "vc.admin";
    /**
     * A short base-36 suffix. JUnit makes a new instance per test method, so each test gets its
     * own tag.
     */
    private final String tag = Long.toString(System.nanoTime(), 36);

    @Test
    void adminManagesUsersThenDeactivatesAndReactivatesOne() throws Exception {
        String name = "uc.user." + tag;
        // A mutable copy, because Map.of is immutable and the body is reused for the duplicate
        // attempt.
        Map<String, Object> body = new HashMap<>(Map.of("username", name, "fullName", "Kwame Mensah " + tag,
                "email", "km@u.example", "roleCode", "RECORDS_OFFICER", "departmentCode", "IT", "password", "Secret-" + tag));
        long id = ok(ADMIN, withJson(post("/api/users"), body)).path("id").asLong();

        assertThat(ok(ADMIN, get("/api/users")).findValuesAsText("username")).contains(name);
        // A lower-case query matches the mixed-case full name. The tag narrows the result to
        // exactly this user.
        JsonNode found = ok(ADMIN, get("/api/users/search").param("q", "mensah " + tag).param("active", "true"));
        assertThat(found.path("totalElements").asInt()).isEqualTo(1);
        assertThat(ok(ADMIN, get("/api/users/" + id)).path("role").asText()).isEqualTo("RECORDS_OFFICER");

        // roleCode is omitted on purpose, and the role is kept.
        JsonNode updated = ok(ADMIN, withJson(put("/api/users/" + id),
                Map.of("fullName", "Kwame M. " + tag, "departmentCode", "LAW")));
        assertThat(updated.path("departmentCode").asText()).isEqualTo("LAW");
        assertThat(updated.path("role").asText()).isEqualTo("RECORDS_OFFICER");

        // Username uniqueness ignores case, so the upper-cased copy conflicts.
        body.put("username", name.toUpperCase());
        as(ADMIN, withJson(post("/api/users"), body)).andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("DUPLICATE"));

        ok(ADMIN, withJson(patch("/api/users/" + id + "/active"), Map.of("active", false)));
        assertThat(ok(ADMIN, withJson(patch("/api/users/" + id + "/active"), Map.of("active", true)))
                .path("active").asBoolean()).isTrue();
        // After being deactivated and reactivated, the user logs in with the original password.
        login(name, "Secret-" + tag).andExpect(status().isOk());
    }

    @Test
    void studentsListSearchExportCreateAndCsvImport() throws Exception {
        // Taken before the create, so the ±60 s window covers the stored creation time even if it
        // differs slightly from this clock.
        Instant before = Instant.now();
        String name = "uc.stu." + tag;
        ok(ADMIN, withJson(post("/api/users/students"), Map.of("username", name, "fullName", "Ama Owusu " + tag,
                "email", "ama@u.example", "departmentCode", "BUS", "password", "Secret-" + tag)));
        login(name, "Secret-" + tag).andExpect(status().isOk());
        assertThat(ok(ADMIN, get("/api/users/students")).findValuesAsText("username")).contains(name, "s.student");

        String q = "owusu " + tag;
        JsonNode inRange = ok(ADMIN, get("/api/users/students/search").param("q", q)
                .param("from", before.minusSeconds(60).toString()).param("to", Instant.now().plusSeconds(60).toString()));
        assertThat(inRange.path("items").findValuesAsText("role")).containsExactly("STUDENT");
        // A "to" bound before the creation excludes the student.
        assertThat(ok(ADMIN, get("/api/users/students/search").param("q", q).param("to", before.minusSeconds(60).toString()))
                .path("totalElements").asInt()).isZero();
        // a non-student matching the name is not a student
        assertThat(ok(ADMIN, get("/api/users/students/search").param("q", "vc.admin")).path("totalElements").asInt()).isZero();

        JsonNode export = ok(ADMIN, get("/api/users/students/export").param("q", q));
        assertThat(export.path("count").asInt()).isEqualTo(1);
        // Column order is username, full name, email, an empty phone, department code, then the
        // active flag.
        assertThat(export.path("csv").asText()).startsWith("username,").contains(name + ",Ama Owusu " + tag + ",ama@u.example,,BUS,true");

        // The header uses display names. The quoted "Esi, B" stays one field, and an empty
        // department code is stored as null.
        String csv = "Username,Full Name,Email,Phone,Department Code\n"
                + "uc.a." + tag + ",Kofi A,kofi@u.example,5550101,BUS\n"
                + "uc.b." + tag + ",\"Esi, B\",esi@u.example,,\n"
                + "uc.c." + tag + ",Bad Row,not-an-email,,\n";
        JsonNode result = ok(ADMIN, multipart("/api/users/import").file(csvFile(csv)));
        assertThat(result.path("created").asInt()).isEqualTo(2);
        assertThat(result.path("skipped").asInt()).isEqualTo(1);
        // Row numbers count the header as row 1, so the third data row is Row 4. The bad row is
        // skipped, not fatal.
        assertThat(result.path("errors").get(0).asText()).isEqualTo("Row 4: Bad email: not-an-email");
        assertThat(ok(ADMIN, get("/api/users/search").param("q", tag)).findValuesAsText("username"))
                .contains("uc.a." + tag, "uc.b." + tag).doesNotContain("uc.c." + tag);
        JsonNode esi = ok(ADMIN, get("/api/users/students/search").param("q", "uc.b." + tag)).path("items").get(0);
        assertThat(esi.path("fullName").asText()).isEqualTo("Esi, B");
        assertThat(esi.path("departmentCode").isNull()).isTrue();
    }

    @Test
    void createAndImportRefusals() throws Exception {
        // An unknown role or department is 404, not 400.
        as(ADMIN, withJson(post("/api/users"), Map.of("username", "uc.r1." + tag, "fullName", "R", "roleCode", "NOPE")))
                .andExpect(status().isNotFound());
        as(ADMIN, withJson(post("/api/users/students"), Map.of("username", "uc.r2." + tag, "fullName", "R", "departmentCode", "NOPE")))
                .andExpect(status().isNotFound());
        as(ADMIN, withJson(post("/api/users"), Map.of("username", " ", "fullName", "R"))).andExpect(status().isBadRequest());
        as(ADMIN, get("/api/users/999999")).andExpect(status().isNotFound());
        // None of the refused creates left a user behind.
        assertThat(ok(ADMIN, get("/api/users/search").param("q", "uc.r")).findValuesAsText("username"))
                .noneMatch(u -> u.endsWith(tag));
        // A header without the expected columns is rejected before any row is read.
        as(ADMIN, multipart("/api/users/import").file(csvFile("name,mail\nx,y\n")))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("INVALID_CSV"));
        // A header followed only by a blank line counts as no rows.
        as(ADMIN, multipart("/api/users/import").file(csvFile("username,fullName,email\n\n")))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("NO_ROWS"));
    }

    private static MockMultipartFile csvFile(String text) {
        return new MockMultipartFile("file", "students.csv", "text/csv", text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends no user of its own and returns the raw result, so callers assert the status
     * themselves.
     */
    private ResultActions login(String username, String password) throws Exception {
        return mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", username, "password", password))));
    }
}
