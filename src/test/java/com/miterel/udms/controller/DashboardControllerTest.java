/*
 * Checks staff statistics over a time range and a student's own statistics. Helpers create a fresh
 * student with a unique username and upload a small PDF request in a given category, either
 * submitted or left as a draft. Each test first sets the submit-undo delay to zero so submitted
 * requests route at once. The range test also switches payments to test mode and pays for one
 * request, then compares what a finance user and a clerk see for the same range.
 */
package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/** Staff statistics for a date range (revenue only with FINANCE_VIEW) and a student's own statistics. */
class DashboardControllerTest extends ApiTestSupport {

    private static MockMultipartFile pdf() {
        // 1200 zero bytes named d.pdf with no content type is enough for the upload endpoints.
        return new MockMultipartFile("file", "d.pdf", null, new byte[1200]);
    }

    private JsonNode newStudent() throws Exception {
        // nanoTime keeps usernames unique across calls and runs.
        String username = "dash" + System.nanoTime();
        return ok("vc.admin", withJson(post("/api/users"), Map.of("username", username, "fullName", "Dash " + username,
                "email", username + "@dash.example", "password", PASSWORD, "roleCode", "STUDENT", "departmentCode", "BUS")));
    }

    private JsonNode request(String student, String categoryId, boolean submit) throws Exception {
        return ok(student, multipart("/api/documents/upload").file(pdf()).param("title", "Dash " + categoryId)
                .param("categoryId", categoryId).param("submitForApproval", String.valueOf(submit)));
    }

    @Test
    void statsForRangeShowRevenueOnlyToFinance() throws Exception {
        ok("vc.admin", withJson(put("/api/settings/uploads"), Map.of("requestSubmitUndoSeconds", 0)));
        ok("vc.admin", withJson(put("/api/settings/payments"), Map.of("mode", "test")));
        String student = newStudent().path("username").asText();
        // The range starts before any uploads and ends after the payment poll, so it covers
        // exactly the requests made here; Instant prints in ISO-8601 form.
        Instant from = Instant.now();
        long paid = request(student, "1", true).path("id").asLong();
        request(student, "8", false);
        // Checkout is made for the submitted request, and the poll that follows is what the
        // revenue checks below rely on.
        long tx = ok(student, withJson(post("/api/payments/checkout"), Map.of("documentId", paid))).path("id").asLong();
        ok(student, post("/api/payments/" + tx + "/poll"));
        String range = "?from=" + from + "&to=" + Instant.now();

        JsonNode finance = ok("f.officer", get("/api/dashboard/stats" + range));
        // Two requests fall in the range and one of them, the unsubmitted one, counts as a draft.
        assertThat(finance.path("documentsSecured").asLong()).isEqualTo(2);
        assertThat(finance.path("draftDocuments").asLong()).isEqualTo(1);
        assertThat(finance.path("financeVisible").asBoolean()).isTrue();
        // isEqualByComparingTo compares amounts numerically, so 50 and 50.00 both pass.
        assertThat(finance.path("revenueTotal").decimalValue()).isEqualByComparingTo("50");
        assertThat(finance.path("revenueByCategory").get(0).path("categoryName").asText()).isEqualTo("Student Records");
        assertThat(finance.path("departmentActivity").findValues("departmentCode").get(0).asText()).isEqualTo("BUS");

        // The clerk sees the same document counts, but financeVisible is false and the revenue
        // total is zero.
        JsonNode clerk = ok("r.clerk", get("/api/dashboard/stats" + range));
        assertThat(clerk.path("documentsSecured").asLong()).isEqualTo(2);
        assertThat(clerk.path("financeVisible").asBoolean()).isFalse();
        assertThat(clerk.path("revenueTotal").decimalValue()).isEqualByComparingTo("0");
    }

    @Test
    void studentSeesOwnStats() throws Exception {
        ok("vc.admin", withJson(put("/api/settings/uploads"), Map.of("requestSubmitUndoSeconds", 0)));
        JsonNode user = newStudent();
        String student = user.path("username").asText();
        request(student, "8", true);
        request(student, "8", false);
        long owner = user.path("id").asLong();
        // A record filed by the clerk for this student counts toward the student's own statistics.
        ok("r.clerk", multipart("/api/document-records/upload").file(pdf()).param("title", "Filed")
                .param("categoryId", "1").param("ownerUserId", String.valueOf(owner)));

        JsonNode stats = ok(student, get("/api/dashboard/student-stats"));
        // Three items belong to the student: the submitted request, which is the one pending; the
        // draft; and the filed record, which is the only approved document.
        assertThat(stats.path("totalRequests").asLong()).isEqualTo(3);
        assertThat(stats.path("pendingRequests").asLong()).isEqualTo(1);
        assertThat(stats.path("approvedDocuments").asLong()).isEqualTo(1);
        assertThat(stats.path("approvedDocumentsList").findValuesAsText("title")).containsExactly("Filed");
        assertThat(stats.path("recentRequests")).hasSize(3);
    }
}
