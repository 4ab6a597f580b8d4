package com.miterel.udms;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.flyway.FlywayMigrationStrategy;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Base of the API tests: the whole application on the PostgreSQL database {@code udms_test}
 * (each database emptied once per run, before the first context on it migrates it), called through MockMvc with tokens from the real login.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=${TEST_DATASOURCE_URL:jdbc:postgresql://localhost:5432/udms_test}",
        "spring.flyway.clean-disabled=false",
        "udms.redde.poll-interval-ms=3600000"})
@AutoConfigureMockMvc
@Import(ApiTestSupport.CleanDatabase.class)
public abstract class ApiTestSupport {
    protected static final String PASSWORD = "ChangeMe123!";
    // Static, so tokens outlive Spring contexts for the whole JVM run. Keyed by datasource URL and
    // username because each database has its own accounts.
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    @Autowired protected MockMvc mvc;
    @Autowired protected ObjectMapper mapper;
    @Autowired private Environment env;

    @TestConfiguration
    static class CleanDatabase {
        /**
         * Static and shared by every context in the run. add returns true only for a URL's first
         * context, so later contexts on the same database migrate onto the data left by earlier
         * test classes.
         */
        private static final Set<String> CLEANED = ConcurrentHashMap.newKeySet();

        @Bean
        FlywayMigrationStrategy cleanThenMigrate(Environment env) {
            return flyway -> {
                // clean only works because the class properties set
                // spring.flyway.clean-disabled=false.
                if (CLEANED.add(env.getProperty("spring.datasource.url"))) flyway.clean();
                flyway.migrate();
            };
        }
    }

    /**
     * Signs in through {@code POST /api/auth/login} once per user and database and returns the bearer token;
     * the password is the seeded accounts' setting, which the tests' own users share.
     */
    protected String token(String username) throws Exception {
        String key = env.getProperty("spring.datasource.url") + " " + username;
        String cached = TOKENS.get(key);
        // A cached token is reused with no expiry check, so it must stay valid for the whole run.
        if (cached != null) return cached;
        // The password comes from udms.seed.default-password, so a class that overrides that
        // setting signs in with its own value.
        JsonNode data = read(mvc.perform(post("/api/auth/login").contentType(MediaType.APPLICATION_JSON)
                .content(json(Map.of("username", username,
                        "password", env.getProperty("udms.seed.default-password")))))
                .andExpect(status().isOk())).path("data");
        String token = data.path("token").asText();
        TOKENS.put(key, token);
        return token;
    }

    /** Performs the request as the signed-in user (no token when user is null). */
    protected ResultActions as(String user, MockHttpServletRequestBuilder request) throws Exception {
        // A null user sends no Authorization header, which exercises the endpoints open to
        // anonymous callers.
        if (user != null) request.header("Authorization", "Bearer " + token(user));
        return mvc.perform(request);
    }

    /** Performs the request as the user, expects 2xx and returns the body's {@code data}. */
    protected JsonNode ok(String user, MockHttpServletRequestBuilder request) throws Exception {
        // path returns a missing node rather than null when the body has no data field.
        return read(as(user, request).andExpect(status().is2xxSuccessful())).path("data");
    }

    protected MockHttpServletRequestBuilder withJson(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(json(body));
    }

    protected String json(Object body) throws Exception {
        return mapper.writeValueAsString(body);
    }

    protected JsonNode read(ResultActions result) throws Exception {
        return mapper.readTree(result.andReturn().getResponse().getContentAsByteArray());
    }
}
