/*
 * Sends one plain-text message per call and reports through its boolean result whether the mail
 * sender accepted it. The enable switch is checked first, and a sender bean is then looked up at
 * call time, so the application still runs when no mail server is configured. Failures are logged
 * and returned as false rather than thrown.
 */
package com.miterel.udms.integration.mail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/** Sends plain-text mail through Spring's JavaMailSender when {@code udms.mail.enabled} is true. */
@Component
public class MailNotificationClient {

    private static final Logger log = LoggerFactory.getLogger(MailNotificationClient.class);

    private final MailProperties properties;
    /**
     * Wrapped in a provider, so a missing sender bean yields null at send time instead of failing
     * at startup.
     */
    private final ObjectProvider<JavaMailSender> mailSender;

    public MailNotificationClient(MailProperties properties, ObjectProvider<JavaMailSender> mailSender) {
        this.properties = properties;
        this.mailSender = mailSender;
    }

    public boolean send(String to, String subject, String body) {
        if (!properties.isEnabled()) {
            log.info("[Mail disabled] to={} subject={}", to, subject);
            return false;
        }
        JavaMailSender sender = mailSender.getIfAvailable();
        if (sender == null) {
            log.warn("Mail enabled but no JavaMailSender configured (spring.mail.*); mail to {} skipped", to);
            return false;
        }
        SimpleMailMessage message = new SimpleMailMessage();
        // The from address is set only when it has text; otherwise this code leaves the message
        // without an explicit sender address.
        if (StringUtils.hasText(properties.getFrom())) {
            message.setFrom(properties.getFrom());
        }
        message.setTo(to);
        message.setSubject(subject);
        message.setText(body);
        try {
            sender.send(message);
            log.info("Mail sent to {} subject={}", to, subject);
            return true;
        } catch (Exception ex) {
            log.error("Mail to {} failed: {}", to, ex.getMessage());
            return false;
        }
    }
}
