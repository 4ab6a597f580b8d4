/*
 * Drives the document-category endpoints through MockMvc as an admin and as a student, and checks
 * both the JSON replies and the price history rows read straight from the repository. The first
 * test creates a priced category, finds it by search, updates it twice and reads back its history.
 * The second test covers the refusals and shows that a category without a student audience stays
 * hidden from students. Each code ends in System.nanoTime(), so searches and duplicate checks meet
 * only the categories that test created.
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
import com.miterel.udms.model.CategoryPriceHistory;
import com.miterel.udms.repo.CategoryPriceHistoryRepo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Document categories with prices; a price change closes the open CategoryPriceHistory row. */
class DocumentCategoryControllerTest extends ApiTestSupport {
    /**
     * Read directly so the test can check the history rows that the two updates below write.
     */
    @Autowired CategoryPriceHistoryRepo history;

    @Test
    void createSearchUpdateAndRecordPriceChanges() throws Exception {
        // The code is upper case plus digits. It is sent lowercased and the assertion expects it
        // back upper case, so creation normalises codes to upper case.
        String code = "CAT_" + System.nanoTime();
        JsonNode created = ok("vc.admin", withJson(post("/api/document-categories"), Map.of(
                "code", code.toLowerCase(), "name", "Transcript " + code, "audience", "STUDENT",
                "paymentRequired", true, "currentPrice", 30)));
        long id = created.path("id").asLong();
        assertThat(created.path("code").asText()).isEqualTo(code);
        // Neither forRequest nor forUpload is sent, so these two assertions check the defaults:
        // requestable, but not an upload category.
        assertThat(created.path("forRequest").asBoolean()).isTrue();
        assertThat(created.path("forUpload").asBoolean()).isFalse();

        JsonNode found = ok("vc.admin", get("/api/document-categories/search").param("q", code.toLowerCase())
                .param("audience", "STUDENT"));
        // Exactly 1, because the nanoTime suffix lets the query match only this category.
        assertThat(found.path("totalElements").asInt()).isEqualTo(1);
        // A student sees the category in the plain listing because its audience is STUDENT.
        assertThat(ok("s.student", get("/api/document-categories")).findValuesAsText("code")).contains(code);

        // The price moves from 30 to 45.5, which closes the open row for 30 and opens a new one.
        ok("vc.admin", withJson(put("/api/document-categories/" + id),
                Map.of("code", code, "name", "Renamed", "currentPrice", 45.5)));
        // 45.50 equals 45.5 as a number, so this update changes only the name and must not add a
        // third history row. The size of 2 checked below depends on that.
        ok("vc.admin", withJson(put("/api/document-categories/" + id),
                Map.of("code", code, "name", "Renamed again", "currentPrice", 45.50)));
        // Newest first: index 0 is the open 45.50 row and index 1 is the closed 30 row.
        List<CategoryPriceHistory> rows = history.findByCategoryIdOrderByEffectiveFromDesc(id);
        assertThat(rows).hasSize(2);
        // isEqualByComparingTo ignores scale, so a stored 45.5 and the expected 45.50 compare
        // equal.
        assertThat(rows.get(0).getPrice()).isEqualByComparingTo(new BigDecimal("45.50"));
        assertThat(rows.get(0).getEffectiveTo()).isNull();
        // changedBy holds the account that made the price change, here the admin.
        assertThat(rows.get(0).getChangedBy().getUsername()).isEqualTo("vc.admin");
        assertThat(rows.get(1).getPrice()).isEqualByComparingTo("30");
        assertThat(rows.get(1).getEffectiveTo()).isNotNull();
    }

    @Test
    void refusesBadCategoriesAndHidesAdminCategoriesFromStudents() throws Exception {
        String code = "ADM_" + System.nanoTime();
        // Created with no audience, price or usage flags. The next two assertions show that a
        // student finds it neither in the listing nor through a search with audience ADMIN.
        long id = ok("vc.admin", withJson(post("/api/document-categories"), Map.of("code", code, "name", "Admin only")))
                .path("id").asLong();
        assertThat(ok("s.student", get("/api/document-categories")).findValuesAsText("code")).doesNotContain(code);
        assertThat(ok("s.student", get("/api/document-categories/search").param("audience", "ADMIN"))
                .path("totalElements").asInt()).isZero();

        // Reusing an existing code gives 409 with error code DUPLICATE.
        as("vc.admin", withJson(post("/api/document-categories"), Map.of("code", code, "name", "Dup")))
                .andExpect(status().isConflict()).andExpect(jsonPath("$.code").value("DUPLICATE"));
        // paymentRequired without currentPrice is refused as PRICE_REQUIRED.
        as("vc.admin", withJson(post("/api/document-categories"),
                Map.of("code", code + "P", "name", "No price", "paymentRequired", true)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("PRICE_REQUIRED"));
        // A category that is used for neither requests nor uploads is refused as CATEGORY_USAGE.
        as("vc.admin", withJson(post("/api/document-categories"),
                Map.of("code", code + "U", "name", "Unused", "forRequest", false, "forUpload", false)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("CATEGORY_USAGE"));
        // Naming the category as its own parent is refused as INVALID_PARENT.
        as("vc.admin", withJson(put("/api/document-categories/" + id),
                Map.of("code", code, "name", "Loop", "parentCategoryId", id)))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("INVALID_PARENT"));
    }
}
