/*
 * Builds a notification subject and body. It looks up a stored template by code and channel,
 * ignoring case, and takes each field from the template when it has text, or from the caller's
 * default otherwise. It then fills {{name}} placeholders in both fields from the same variables.
 */
package com.miterel.udms.service;

import com.miterel.udms.model.MessageTemplate;
import com.miterel.udms.repo.MessageTemplateRepo;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/** Renders notification text: the stored template for code + channel when present, else the caller's defaults. */
@Service
public class MessageTemplateService {

    /**
     * Matches {{ name }} with optional inner spaces; names use letters, digits, underscore and
     * dot, so "{{ user.name }}" captures "user.name".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_.]+)\\s*}}");

    private final MessageTemplateRepo messageTemplateRepo;

    public MessageTemplateService(MessageTemplateRepo messageTemplateRepo) {
        this.messageTemplateRepo = messageTemplateRepo;
    }

    public record RenderedMessage(String subject, String body) {
    }

    public RenderedMessage render(String code, String channel, Map<String, String> vars,
                                  String defaultSubject, String defaultBody) {
        MessageTemplate template = messageTemplateRepo.findByCodeIgnoreCaseAndChannelIgnoreCase(code, channel).orElse(null);
        // Subject and body fall back separately, so a template with a blank subject still supplies
        // its body.
        String subject = template != null && StringUtils.hasText(template.getSubject()) ? template.getSubject() : defaultSubject;
        String body = template != null && StringUtils.hasText(template.getBody()) ? template.getBody() : defaultBody;
        return new RenderedMessage(fill(subject, vars), fill(body, vars));
    }

    /** Replaces {@code {{name}}} with vars' value (null → empty); unknown names are left as they are. */
    private static String fill(String text, Map<String, String> vars) {
        // Without variables the text is returned unchanged, placeholders included.
        if (text == null || vars == null || vars.isEmpty()) {
            return text;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            // With vars {a=x, b=null}, the text "{{a}}{{b}}{{c}}" becomes "x{{c}}".
            String value = vars.containsKey(name) ? (vars.get(name) != null ? vars.get(name) : "") : m.group();
            // quoteReplacement stops "$" and "\" in a value from being read as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
