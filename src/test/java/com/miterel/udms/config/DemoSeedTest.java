/*
 * Starts the application with demo documents seeded into a database of its own, then checks the
 * seeded documents and that each pending approval reaches every active user of its level's
 * department. The base class's CleanDatabase keys its once-per-run clean on the datasource URL, so
 * this database is also emptied and migrated on first use. The token cache is keyed by URL plus
 * username, so tokens from the shared database are not reused here. DirtiesContext closes this
 * context after the class, so later classes never pick up the demo settings.
 */
package com.miterel.udms.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.UserAccountRepo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * The demo seed on a fresh database of its own ({@code <test database>_demo}), leaving the shared one alone;
 * its accounts sign in with the password the setting gives them.
 */
@TestPropertySource(properties = {"udms.seed.demo-documents=true", "udms.seed.default-password=Demo-Seed-Pass-7"})
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
class DemoSeedTest extends ApiTestSupport {
    @Autowired UserAccountRepo users;

    // Runs before the context is built, so the database must exist by the time Flyway migrates it.
    @DynamicPropertySource
    static void freshDemoDatabase(DynamicPropertyRegistry registry) throws Exception {
        String url = System.getenv().getOrDefault("TEST_DATASOURCE_URL", "jdbc:postgresql://localhost:5432/udms_test");
        String name = url.substring(url.lastIndexOf('/') + 1) + "_demo";
        try (Connection c = DriverManager.getConnection(url,
                System.getenv().getOrDefault("SPRING_DATASOURCE_USERNAME", "postgres"),
                System.getenv().getOrDefault("SPRING_DATASOURCE_PASSWORD", "postgres"));
             Statement s = c.createStatement()) {
            // PostgreSQL's CREATE DATABASE has no IF NOT EXISTS, so pg_database is queried first
            // and the database is created only when the name is absent.
            if (!s.executeQuery("select 1 from pg_database where datname = '" + name + "'").next()) {
                s.execute("create database " + name);
            }
        }
        registry.add("spring.datasource.url", () -> url.substring(0, url.lastIndexOf('/') + 1) + name);
    }

    @Test
    void demoDocumentsArePendingWithTheApproversOfTheirLevel() throws Exception {
        // The admin must see exactly nine documents, two of which are checked by title.
        assertThat(ok("vc.admin", get("/api/documents")).findValuesAsText("title"))
                .hasSize(9).contains("Council Minutes — 14 Oct 2026 (Draft)", "Exam Timetable Sem 2 2026");
        JsonNode pending = ok("vc.admin", get("/api/approvals/pending"));
        assertThat(pending).hasSize(5);
        List<Integer> levels = new ArrayList<>();
        for (JsonNode approval : pending) {
            levels.add(approval.path("currentLevel").asInt());
            // An approval's approvers are taken to be the active users of the department named by
            // levelDepartmentId; at least one must exist.
            List<UserAccount> approvers = users.findByDepartmentIdAndActiveTrueOrderByFullNameAsc(
                    approval.path("levelDepartmentId").asLong());
            assertThat(approvers).isNotEmpty();
            for (UserAccount approver : approvers) {
                // Each of those users signs in, and the approval's title must appear in their own
                // pending list.
                assertThat(ok(approver.getUsername(), get("/api/approvals/pending/me")).findValuesAsText("title"))
                        .as(approver.getUsername()).contains(approval.path("title").asText());
            }
        }
        // The five pending approvals must cover levels 1, 2 and 3 between them.
        assertThat(levels).contains(1, 2, 3);
    }
}
