/*
 * Checks sign-in, permission refusals and the forgot/reset-password flow over HTTP. login posts
 * credentials straight through mvc so raw statuses and messages can be checked. createUser makes a
 * REGISTRAR with a phone number, so a reset code goes out by SMS. OutputCaptureExtension captures
 * console output, and the reset test reads the six-digit code from the SMS mock's log line before
 * trying wrong and right codes.
 */
package com.miterel.udms.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.ResultActions;

/** Sign in, forgot and reset password, permission checks and error bodies. */
@ExtendWith(OutputCaptureExtension.class)
class AuthControllerTest extends ApiTestSupport {

    private ResultActions login(String username, String password) throws Exception {
        return mvc.perform(withJson(post("/api/auth/login"), Map.of("username", username, "password", password)));
    }

    /**
     * Each test passes a different phone number, so the log line for one user's code cannot be
     * confused with another's.
     */
    private long createUser(String username, String phone) throws Exception {
        return ok("vc.admin", withJson(post("/api/users"), Map.of("username", username, "fullName", "Auth Test",
                "phone", phone, "password", PASSWORD, "roleCode", "REGISTRAR", "departmentCode", "REGISTRY")))
                .path("id").asLong();
    }

    @Test
    void signInReturnsTokenAndPermissionsAndRefusesBadCredentialsAndInactiveUsers() throws Exception {
        // The filter expression checks that ROLE_VIEW is one of the permission strings in the
        // sign-in answer.
        login("vc.admin", PASSWORD).andExpect(status().isOk())
                .andExpect(jsonPath("$.data.token").isNotEmpty())
                .andExpect(jsonPath("$.data.role").value("VC"))
                .andExpect(jsonPath("$.data.permissions[?(@ == 'ROLE_VIEW')]").exists());
        // A wrong password and an unknown username get the same 403 message, so the answer does
        // not show which part was wrong.
        login("vc.admin", "wrong-password").andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("Invalid username or password"));
        login("auth.nobody", PASSWORD).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("Invalid username or password"));

        long id = createUser("auth.inactive", "0244100001");
        // The token is taken before deactivation; afterwards both a new sign-in and that older
        // token are refused.
        String oldToken = token("auth.inactive");
        ok("vc.admin", withJson(patch("/api/users/" + id + "/active"), Map.of("active", false)));
        login("auth.inactive", PASSWORD).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("INACTIVE"));
        // the token issued before deactivation no longer signs the user in
        mvc.perform(get("/api/departments").header("Authorization", "Bearer " + oldToken))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void permissionChecksAnswerWithTheExceptionsStatusAndCode() throws Exception {
        ok("vc.admin", get("/api/roles"));
        // A signed-in user without ROLE_VIEW gets 403 naming the missing permission, while no
        // token or a malformed token gets 401.
        as("s.student", get("/api/roles")).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("FORBIDDEN"))
                .andExpect(jsonPath("$.message").value("Missing permission: ROLE_VIEW"));
        as(null, get("/api/roles")).andExpect(status().isUnauthorized());
        mvc.perform(get("/api/roles").header("Authorization", "Bearer not-a-token"))
                .andExpect(status().isUnauthorized());
        // An id that does not exist gives 404 with code NOT_FOUND.
        as("vc.admin", get("/api/roles/999999")).andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code").value("NOT_FOUND"));
    }

    @Test
    void forgotPasswordSendsCodeBySmsAndResetCountsDownWrongCodes(CapturedOutput output) throws Exception {
        String phone = "0244100002";
        createUser("auth.reset", phone);
        JsonNode sent = ok(null, withJson(post("/api/auth/forgot-password"), Map.of("username", "auth.reset")));
        assertThat(sent.path("sent").asBoolean()).isTrue();
        assertThat(sent.path("channelHint").asText()).isEqualTo("SMS");
        // The regex takes the six digits after "code is" on the log line addressed to this user's
        // phone.
        Matcher m = Pattern.compile("destination=" + phone + " message=.*code is (\\d{6})").matcher(output.getAll());
        assertThat(m.find()).as("SMS mock log carries the code").isTrue();
        String code = m.group(1);
        // The wrong code only has to differ from the real one: if the real code is 111111, 222222
        // is used instead.
        String wrong = code.equals("111111") ? "222222" : "111111";

        Map<String, String> reset = Map.of("username", "auth.reset", "otp", wrong, "newPassword", "NewSecret456!");
        // Each wrong code lowers the remaining count by one, from 4 to 3, so five tries are
        // allowed in total.
        as(null, withJson(post("/api/auth/reset-password"), reset)).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("INVALID_OTP"))
                .andExpect(jsonPath("$.message").value("Incorrect code. 4 attempt(s) remaining."));
        as(null, withJson(post("/api/auth/reset-password"), reset)).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("Incorrect code. 3 attempt(s) remaining."));
        // The right code still works after two misses, sets the new password and makes the old one
        // fail.
        ok(null, withJson(post("/api/auth/reset-password"),
                Map.of("username", "auth.reset", "otp", code, "newPassword", "NewSecret456!")));
        login("auth.reset", "NewSecret456!").andExpect(status().isOk());
        login("auth.reset", PASSWORD).andExpect(status().isForbidden());
        // the code is spent
        as(null, withJson(post("/api/auth/reset-password"),
                Map.of("username", "auth.reset", "otp", code, "newPassword", "Other789!")))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("INVALID_OTP"));

        // An unknown username still gets a successful answer, with sent false.
        JsonNode neutral = ok(null, withJson(post("/api/auth/forgot-password"), Map.of("username", "auth.ghost")));
        assertThat(neutral.path("sent").asBoolean()).isFalse();
    }
}
