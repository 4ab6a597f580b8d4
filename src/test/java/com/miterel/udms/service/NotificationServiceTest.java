package com.miterel.udms.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mockingDetails;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.miterel.udms.ApiTestSupport;
import com.miterel.udms.integration.sms.FrogSmsClient;
import com.miterel.udms.model.MessageTemplate;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.MessageTemplateRepo;
import com.miterel.udms.repo.UserAccountRepo;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.invocation.Invocation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

/**
 * Password-reset and approval notifications render the stored MessageTemplate for code and channel,
 * the defaults otherwise, and reach the (mock-mode) SMS client and, with mail enabled, the mail sender.
 */
@TestPropertySource(properties = "udms.mail.enabled=true")
class NotificationServiceTest extends ApiTestSupport {
    /**
     * A spy keeps the real mock-mode client working while recording sendSms calls for smsTo.
     */
    @MockitoSpyBean FrogSmsClient sms;
    /**
     * Mail is enabled by the test property, so sends reach this mock and are recorded.
     */
    @MockitoBean JavaMailSender mailSender;
    @Autowired MessageTemplateRepo templates;
    @Autowired UserAccountRepo users;

    @AfterEach
    void removeTemplatesAndRestoreChannels() throws Exception {
        templates.deleteAll(templates.findAll().stream()
                .filter(t -> List.of("PASSWORD_RESET_OTP", "APPROVAL_LEVEL").contains(t.getCode())).toList());
        ok("vc.admin", withJson(put("/api/settings/payments"),
                Map.of("approvalNotifySms", true, "approvalNotifyEmail", true)));
    }

    @Test
    void passwordResetOtpUsesDefaultsThenStoredTemplatesPerChannel() throws Exception {
        UserAccount dean = users.findByUsernameIgnoreCase("d.dean").orElseThrow();
        forgot("d.dean");
        // The default SMS carries a 6-digit code and a 10-minute expiry.
        assertThat(smsTo(dean.getPhone())).anyMatch(m -> m.matches(
                "AMU UDMS: Your password reset code is \\d{6}\\. It expires in 10 minutes\\. Do not share it\\."));
        assertThat(mailsTo(dean.getEmail())).anyMatch(m -> "AMU UDMS: Password reset code".equals(m.getSubject()));

        // Spaces inside the braces are allowed, so expiryMinutes renders 10. The unknown {{nope}}
        // is left as written.
        template("PASSWORD_RESET_OTP", "SMS", null, "Hi {{fullName}}, code {{otp}} for {{ expiryMinutes }} min {{nope}}");
        template("PASSWORD_RESET_OTP", "EMAIL", "Reset for {{username}}", "Your code: {{otp}}");
        forgot("d.dean");
        // Uses the last SMS to that phone, because the first forgot call already sent one.
        Matcher smsText = Pattern.compile("Hi " + Pattern.quote(dean.getFullName()) + ", code (\\d{6}) for 10 min \\{\\{nope}}")
                .matcher(smsTo(dean.getPhone()).get(smsTo(dean.getPhone()).size() - 1));
        assertThat(smsText.matches()).isTrue();
        SimpleMailMessage mail = mailsTo(dean.getEmail()).get(mailsTo(dean.getEmail()).size() - 1);
        assertThat(mail.getSubject()).isEqualTo("Reset for d.dean");
        // One request puts the same code in both the SMS and the mail.
        assertThat(mail.getText()).isEqualTo("Your code: " + smsText.group(1));
    }

    @Test
    void approvalLevelNotificationFollowsChannelSettingsAndTemplates() throws Exception {
        ok("vc.admin", withJson(put("/api/settings/uploads"), Map.of("requestSubmitUndoSeconds", 0)));
        ok("vc.admin", withJson(put("/api/settings/payments"), Map.of("approvalNotifySms", true, "approvalNotifyEmail", false)));
        template("APPROVAL_LEVEL", "SMS", null, "{{reference}} waits at {{levelLabel}} ({{level}}/{{totalLevels}}) for {{fullName}}");
        long categoryId = ok("vc.admin", withJson(post("/api/document-categories"), Map.of(
                "code", "NOTE_" + System.nanoTime(), "name", "Notify test", "audience", "STUDENT"))).path("id").asLong();
        UserAccount registrar = users.findByUsernameIgnoreCase("e.registrar").orElseThrow();

        JsonNode first = submit(categoryId);
        String ref = first.path("referenceNumber").asText();
        // The first notice is for level 1 of totalLevels, sent to the registrar.
        assertThat(smsTo(registrar.getPhone())).contains(ref + " waits at " + first.path("stageLabel").asText()
                + " (1/" + first.path("totalLevels").asInt() + ") for " + registrar.getFullName());
        assertThat(mailsTo(registrar.getEmail())).noneMatch(m -> m.getText().contains(ref));

        ok("vc.admin", withJson(put("/api/settings/payments"), Map.of("approvalNotifySms", false, "approvalNotifyEmail", true)));
        String ref2 = submit(categoryId).path("referenceNumber").asText();
        assertThat(smsTo(registrar.getPhone())).noneMatch(m -> m.contains(ref2));
        // Only an SMS template exists, so the mail falls back to the default subject and text.
        assertThat(mailsTo(registrar.getEmail())).anyMatch(m -> m.getSubject().equals(
                "AMU UDMS: Approval pending - " + first.path("stageLabel").asText())
                && m.getText().startsWith("AMU UDMS: '") && m.getText().contains("(" + ref2 + ") awaits approval"));
    }

    private JsonNode submit(long categoryId) throws Exception {
        JsonNode doc = ok("s.student", withJson(post("/api/documents"),
                Map.of("title", "Notify " + System.nanoTime(), "categoryId", categoryId)));
        // Only a PENDING document triggers the approval notice asserted by the callers.
        assertThat(doc.path("approvalStatus").asText()).isEqualTo("PENDING");
        return doc;
    }

    private void forgot(String username) throws Exception {
        // The request runs without a user and must report sent=true.
        assertThat(ok(null, withJson(post("/api/auth/forgot-password"), Map.of("username", username)))
                .path("sent").asBoolean()).isTrue();
    }

    /**
     * A template is keyed by code and channel. SMS templates pass a null subject.
     */
    private void template(String code, String channel, String subject, String body) {
        MessageTemplate t = new MessageTemplate();
        t.setCode(code);
        t.setChannel(channel);
        t.setSubject(subject);
        t.setBody(body);
        templates.save(t);
    }

    /**
     * sendSms takes the phone first and the text second.
     */
    private List<String> smsTo(String phone) {
        return calls(sms, "sendSms").filter(i -> phone.equals(i.getArgument(0)))
                .map(i -> (String) i.getArgument(1)).toList();
    }

    private List<SimpleMailMessage> mailsTo(String email) {
        // getTo() may be null, so such messages are skipped before matching the recipient.
        return calls(mailSender, "send").map(i -> (SimpleMailMessage) i.getArgument(0))
                .filter(m -> m.getTo() != null && List.of(m.getTo()).contains(email)).toList();
    }

    /**
     * Matches by method name only. Every recorded send must take a SimpleMailMessage, or the cast
     * in mailsTo fails.
     */
    private static Stream<Invocation> calls(Object mock, String method) {
        return mockingDetails(mock).getInvocations().stream().filter(i -> i.getMethod().getName().equals(method));
    }
}
