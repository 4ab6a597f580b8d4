/*
 * Runs the payment flow with the gateway in test mode. A student requests a document in a priced
 * category, which leaves it AWAITING_PAYMENT, and then checks out. The payment is settled by a
 * poll, by a gateway callback, or by the scheduled poll that PaymentService runs. Success moves
 * the document to PENDING with an approval request. Failure leaves it awaiting payment, and the
 * next checkout opens a new transaction. A finance officer's listing is checked for its page count
 * and its per-category totals.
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
import com.miterel.udms.service.PaymentService;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** Payments for a priced request in the Redde gateway's test mode (no outside calls). */
class PaymentControllerTest extends ApiTestSupport {
    /**
     * Called directly so the scheduled poll runs inside the test thread.
     */
    @Autowired PaymentService payments;
    /**
     * Used only to backdate a transaction's created_at column.
     */
    @Autowired JdbcTemplate jdbc;

    /**
     * Runs before each test. With zero undo seconds a submitted request is routed at once, so the
     * approvalStatus checks see the outcome within the same test.
     */
    @BeforeEach
    void immediateRoutingInTestMode() throws Exception {
        ok("vc.admin", withJson(put("/api/settings/uploads"), Map.of("requestSubmitUndoSeconds", 0)));
        ok("vc.admin", withJson(put("/api/settings/payments"), Map.of("mode", "test")));
    }

    @Test
    void checkoutPollMovesPaymentThenRequestAndShowsInTotals() throws Exception {
        long categoryId = category(30);
        long docId = request(categoryId, "AWAITING_PAYMENT");

        // The amount comes from the category price of 30. In test mode the checkout URL carries a
        // "TEST-" reference.
        JsonNode tx = ok("s.student", withJson(post("/api/payments/checkout"), Map.of("documentId", docId)));
        assertThat(tx.path("status").asText()).isEqualTo("IN_PROGRESS");
        assertThat(tx.path("amount").decimalValue()).isEqualByComparingTo("30");
        assertThat(tx.path("checkoutUrl").asText()).contains("TEST-");
        long id = tx.path("id").asLong();
        // A second checkout while the first is IN_PROGRESS returns the same transaction rather
        // than opening another one.
        assertThat(ok("s.student", withJson(post("/api/payments/checkout"), Map.of("documentId", docId)))
                .path("id").asLong()).isEqualTo(id);
        assertThat(ok("s.student", get("/api/payments/by-ref/" + tx.path("clientReference").asText()))
                .path("id").asLong()).isEqualTo(id);

        // In test mode a poll reports success. The paid document then moves to PENDING and gains
        // an approval request id.
        JsonNode polled = ok("s.student", post("/api/payments/" + id + "/poll"));
        assertThat(polled.path("status").asText()).isEqualTo("SUCCESS");
        JsonNode doc = ok("s.student", get("/api/documents/" + docId));
        assertThat(doc.path("approvalStatus").asText()).isEqualTo("PENDING");
        assertThat(doc.path("approvalRequestId").isNull()).isFalse();
        // A paid document cannot be checked out again and gets ALREADY_PAID.
        as("s.student", withJson(post("/api/payments/checkout"), Map.of("documentId", docId)))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("ALREADY_PAID"));

        // The filter is this test's new category, so the page and the totals hold exactly this one
        // payment whatever other tests have paid.
        JsonNode list = ok("f.officer", get("/api/payments").param("categoryId", String.valueOf(categoryId)));
        assertThat(list.path("page").path("totalElements").asInt()).isEqualTo(1);
        JsonNode totals = list.path("totals");
        assertThat(totals.path("successCount").asInt()).isEqualTo(1);
        assertThat(totals.path("successAmount").decimalValue()).isEqualByComparingTo("30");
        assertThat(totals.path("byCategory").get(0).path("categoryId").asLong()).isEqualTo(categoryId);
        // An unknown status filter value gives 400.
        as("f.officer", get("/api/payments").param("status", "BOGUS")).andExpect(status().isBadRequest());
    }

    @Test
    void callbackFailsOrCompletesPaymentAndRefusesWhatCannotBePaid() throws Exception {
        long docId = request(category(20), "AWAITING_PAYMENT");
        JsonNode first = ok("s.student", withJson(post("/api/payments/checkout"), Map.of("documentId", docId)));
        // The callback names the transaction by providerClientTransId. CANCELLED marks the payment
        // FAILED and leaves the document awaiting payment.
        callback(Map.of("clienttransid", first.path("providerClientTransId").asText(), "status", "CANCELLED"));
        assertThat(ok("s.student", get("/api/payments/" + first.path("id").asLong())).path("status").asText())
                .isEqualTo("FAILED");
        assertThat(ok("s.student", get("/api/documents/" + docId)).path("approvalStatus").asText())
                .isEqualTo("AWAITING_PAYMENT");

        // A failed transaction is not reused, so checking out again yields a new id.
        JsonNode second = ok("s.student", withJson(post("/api/payments/checkout"), Map.of("documentId", docId)));
        assertThat(second.path("id").asLong()).isNotEqualTo(first.path("id").asLong());
        // The callback may name the transaction by clientReference instead. PAID marks it SUCCESS
        // and moves the document to PENDING.
        callback(Map.of("clientreference", second.path("clientReference").asText(), "status", "PAID"));
        assertThat(ok("s.student", get("/api/payments/" + second.path("id").asLong())).path("status").asText())
                .isEqualTo("SUCCESS");
        assertThat(ok("s.student", get("/api/documents/" + docId)).path("approvalStatus").asText()).isEqualTo("PENDING");

        // A callback for an unknown transaction id gets 404.
        as(null, withJson(post("/api/payments/redde/callback"), Map.of("clienttransid", "unknown", "status", "PAID")))
                .andExpect(status().isNotFound());
        // A price of 0 creates a free category, so the request goes straight to PENDING and
        // checkout is refused as NOT_AWAITING_PAYMENT.
        long freeDoc = request(category(0), "PENDING");
        as("s.student", withJson(post("/api/payments/checkout"), Map.of("documentId", freeDoc)))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("NOT_AWAITING_PAYMENT"));
    }

    @Test
    void scheduledPollAsksTheGatewayBeforeTimingOutAPayment() throws Exception {
        long docId = request(category(15), "AWAITING_PAYMENT");
        long id = ok("s.student", withJson(post("/api/payments/checkout"), Map.of("documentId", docId))).path("id").asLong();
        // Backdated by 31 minutes, so this transaction is one the scheduled poll may time out. The
        // SUCCESS below shows the poll asked the gateway first and took its answer.
        jdbc.update("update payment_transactions set created_at = now() - interval '31 minutes' where id = ?", id);
        payments.pollPendingPurchases();
        assertThat(ok("s.student", get("/api/payments/" + id)).path("status").asText()).isEqualTo("SUCCESS");
    }

    /**
     * Sends the callback with no logged-in user, as the gateway would, and expects 200.
     */
    private void callback(Map<String, Object> body) throws Exception {
        as(null, withJson(post("/api/payments/redde/callback"), body)).andExpect(status().isOk());
    }

    /** A student-requestable category; priced when price > 0. */
    private long category(int price) throws Exception {
        // A mutable copy, because the price fields are added only for priced categories and Map.of
        // cannot be changed.
        Map<String, Object> body = new HashMap<>(Map.of("code", "PAY_" + System.nanoTime(), "name", "Pay test",
                "audience", "STUDENT"));
        if (price > 0) {
            body.put("paymentRequired", true);
            body.put("currentPrice", price);
        }
        return ok("vc.admin", withJson(post("/api/document-categories"), body)).path("id").asLong();
    }

    /**
     * Files a request as the student, checks the status its category's price should give, and
     * returns the document id.
     */
    private long request(long categoryId, String expectedStatus) throws Exception {
        JsonNode doc = ok("s.student", withJson(post("/api/documents"),
                Map.of("title", "Request " + System.nanoTime(), "categoryId", categoryId)));
        assertThat(doc.path("approvalStatus").asText()).isEqualTo(expectedStatus);
        return doc.path("id").asLong();
    }
}
