package com.miterel.udms.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;
import com.miterel.udms.model.UserAccount;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

/** Managed student import (template, upload, background validation, batches and rows, account creation). */
class StudentImportTest extends ApiTestSupport {
    private static final String ADMIN = "vc.admin";
    private static final String BASE = "/api/users/students/import";
    private final String tag = Long.toString(System.nanoTime(), 36);

    /** Spied to read the temporary passwords sent to the created accounts. */
    @MockitoSpyBean NotificationService notifications;

    @Test
    void uploadValidateCreateAccountsThenImportedStudentsSignIn() throws Exception {
        as(ADMIN, get(BASE + "/template")).andExpect(status().isOk())
                .andExpect(content().string("username,fullName,email,phone,departmentCode\n"));

        String a = "si.a." + tag, b = "si.b." + tag;
        long id = upload("username,fullName,email,phone,departmentCode\n"
                + a + ",Yaw A,yaw@u.example,5550201,BUS\n"
                + b + ",Abena B,abena@u.example,5550202,\n"
                + "s.student,Taken,t@u.example,,\n");
        JsonNode batch = awaitBatch(id, "VALIDATED");
        assertThat(batch.path("validRows").asInt()).isEqualTo(2);
        assertThat(batch.path("invalidRows").asInt()).isEqualTo(1);
        assertThat(ok(ADMIN, get(BASE + "/batches")).path("items").findValuesAsText("id")).contains(String.valueOf(id));
        JsonNode invalid = ok(ADMIN, get(BASE + "/batches/" + id + "/rows").param("status", "invalid")).path("items");
        assertThat(invalid).hasSize(1);
        assertThat(invalid.get(0).path("message").asText()).isEqualTo("Username already taken: s.student");

        ok(ADMIN, post(BASE + "/batches/" + id + "/create"));
        batch = awaitBatch(id, "COMPLETED");
        assertThat(batch.path("createdRows").asInt()).isEqualTo(2);
        JsonNode rows = ok(ADMIN, get(BASE + "/batches/" + id + "/rows")).path("items");
        assertThat(rows.findValuesAsText("status")).containsExactly("CREATED", "CREATED", "INVALID");
        assertThat(rows.get(0).path("createdUserId").asLong()).isPositive();
        as(ADMIN, post(BASE + "/batches/" + id + "/create")).andExpect(status().isConflict())
                .andExpect(jsonPath("$.code").value("NOT_VALIDATED"));

        ArgumentCaptor<UserAccount> users = ArgumentCaptor.forClass(UserAccount.class);
        ArgumentCaptor<String> passwords = ArgumentCaptor.forClass(String.class);
        verify(notifications, times(2)).notifyAccountCreated(users.capture(), passwords.capture());
        Map<String, String> sent = new HashMap<>();
        for (int i = 0; i < 2; i++) sent.put(users.getAllValues().get(i).getUsername(), passwords.getAllValues().get(i));
        assertThat(sent).containsOnlyKeys(a, b);
        for (String user : sent.keySet()) {
            JsonNode me = read(mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                    .content(json(Map.of("username", user, "password", sent.get(user))))).andExpect(status().isOk()));
            assertThat(me.path("data").path("token").asText()).isNotBlank();
        }
        assertThat(ok(ADMIN, get("/api/users/" + rows.get(0).path("createdUserId").asLong())).path("role").asText())
                .isEqualTo("STUDENT");
    }

    @Test
    void validationMarksEachRuleAndRefusesBatchWithoutValidRows() throws Exception {
        String d = "si.dup." + tag;
        long id = upload("username,fullName,email,phone,departmentCode\n"
                + "si.m." + tag + ",,,,\n"
                + ",No Name,bad-email,,\n"
                + "VC.ADMIN,Taken,vc@u.example,,\n"
                + d + ",Dup One,d1@u.example,,NOPE\n"
                + d.toUpperCase() + ",Dup Two,d2@u.example,,BUS\n");
        assertThat(awaitBatch(id, "VALIDATED").path("invalidRows").asInt()).isEqualTo(5);
        JsonNode rows = ok(ADMIN, get(BASE + "/batches/" + id + "/rows")).path("items");
        assertThat(rows.findValuesAsText("message")).containsExactly(
                "Missing fullName, email",
                "Missing username; Bad email: bad-email",
                "Username already taken: VC.ADMIN",
                "Unknown department: NOPE",
                "Duplicate username in file (row 5)");
        as(ADMIN, post(BASE + "/batches/" + id + "/create")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("NO_VALID_ROWS"));
        as(ADMIN, get(BASE + "/batches/" + id + "/rows").param("status", "bogus")).andExpect(status().isBadRequest());
        as(ADMIN, get(BASE + "/batches/999999")).andExpect(status().isNotFound());
    }

    private long upload(String csv) throws Exception {
        MockMultipartFile file = new MockMultipartFile("file", "students.csv", "text/csv",
                csv.getBytes(StandardCharsets.UTF_8));
        JsonNode batch = read(as(ADMIN, multipart(BASE).file(file)).andExpect(status().isAccepted())).path("data");
        return batch.path("id").asLong();
    }

    /** Polls the batch until its background job has left VALIDATING/CREATING; expects the given status. */
    private JsonNode awaitBatch(long id, String expected) throws Exception {
        JsonNode batch = null;
        for (int i = 0; i < 100; i++) {
            batch = ok(ADMIN, get(BASE + "/batches/" + id));
            String s = batch.path("status").asText();
            if (!s.equals("VALIDATING") && !s.equals("CREATING")) break;
            Thread.sleep(100);
        }
        assertThat(batch.path("status").asText()).isEqualTo(expected);
        return batch;
    }
}
