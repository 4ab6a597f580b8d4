/*
 * Sends approval-workflow, document-sharing and account notices to users by SMS and email. Most
 * public methods build a map of placeholder values, often starting from baseVars, and pass it to
 * notifyWithTemplate with a template code and a built-in default subject and body.
 * notifyWithTemplate renders one message per channel through MessageTemplateService and picks
 * channels from the app settings unless told to force both. It then sends to whichever of the
 * user's phone and email are present. notifyUsers skips templates and settings and sends plain
 * text on every channel the user has contact data for.
 */
package com.miterel.udms.service;

import com.miterel.udms.integration.mail.MailNotificationClient;
import com.miterel.udms.integration.sms.FrogSmsClient;
import com.miterel.udms.integration.sms.SmsSendResult;
import com.miterel.udms.model.ApprovalLevelStep;
import com.miterel.udms.model.ApprovalRequest;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.UserAccountRepo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NotificationService {

    private static final Logger log = LoggerFactory.getLogger(NotificationService.class);

    private final FrogSmsClient frogSmsClient;
    private final MailNotificationClient mailNotificationClient;
    private final MessageTemplateService messageTemplateService;
    /**
     * Read on every templated send to decide the SMS and email channels; it is not consulted when
     * forceBothChannels is true.
     */
    private final AppSettingsService appSettingsService;
    /**
     * Used only by notifyStageUpdate, to load the active users of the previous step's department.
     */
    private final UserAccountRepo userAccountRepo;

    public NotificationService(FrogSmsClient frogSmsClient,
                               MailNotificationClient mailNotificationClient,
                               MessageTemplateService messageTemplateService,
                               AppSettingsService appSettingsService,
                               UserAccountRepo userAccountRepo) {
        this.frogSmsClient = frogSmsClient;
        this.mailNotificationClient = mailNotificationClient;
        this.messageTemplateService = messageTemplateService;
        this.appSettingsService = appSettingsService;
        this.userAccountRepo = userAccountRepo;
    }

    /**
     * Logs a warning and returns false, sending nothing, when the request has no assignee.
     * Otherwise the result is whatever notifyWithTemplate reports, with channels chosen by the app
     * settings. The request's document link must be non-null because baseVars reads its title and
     * reference.
     */
    public boolean notifyPendingApproval(ApprovalRequest request) {
        UserAccount assignee = request.getAssignedTo();
        if (assignee == null) {
            log.warn("No assignee for approval request id={}", request.getId());
            return false;
        }
        Map<String, String> vars = baseVars(request, assignee);
        return notifyWithTemplate(
                "APPROVAL_PENDING",
                assignee,
                vars,
                "AMU UDMS: Approval pending",
                "AMU UDMS: Approval pending for '{{title}}' ({{reference}}). Please review in the portal."
        );
    }

    public boolean notifyDecision(ApprovalRequest request, boolean approved) {
        // A missing requester returns false silently, unlike notifyPendingApproval, which logs a
        // warning.
        UserAccount requester = request.getRequestedBy();
        if (requester == null) {
            return false;
        }
        Map<String, String> vars = baseVars(request, requester);
        // When not approved, the outcome is the name of the request's current status, so the
        // status must already be set before this call or getStatus().name() throws.
        vars.put("outcome", approved ? "APPROVED" : request.getStatus().name());
        return notifyWithTemplate(
                "APPROVAL_DECISION",
                requester,
                vars,
                "AMU UDMS: Request {{outcome}}",
                "AMU UDMS: Document '{{title}}' was {{outcome}}."
        );
    }

    /** Sends plain text (not templated) to each user; a failure for one user is logged and skipped. */
    public boolean notifyUsers(Collection<UserAccount> users, String subject, String body) {
        boolean any = false;
        for (UserAccount user : users) {
            try {
                // notifyUser ignores the app's channel toggles. The |= keeps the result true once
                // any user succeeds, and an exception for one user does not stop the loop.
                any |= notifyUser(user, subject, body);
            } catch (Exception ex) {
                log.warn("Notification to {} failed: {}", user.getUsername(), ex.getMessage());
            }
        }
        return any;
    }

    /**
     * Each approver gets a fresh vars map because fullName differs per user. The level numbers are
     * turned into strings, so level 2 of 3 renders as "(level 2/3)". The approvers collection and
     * its elements are used without null checks.
     */
    public boolean notifyPendingApprovalLevel(ApprovalRequest request,
                                              Collection<UserAccount> approvers,
                                              String levelLabel,
                                              int level,
                                              int totalLevels) {
        boolean any = false;
        for (UserAccount user : approvers) {
            Map<String, String> vars = baseVars(request, user);
            vars.put("levelLabel", levelLabel);
            vars.put("level", String.valueOf(level));
            vars.put("totalLevels", String.valueOf(totalLevels));
            any |= notifyWithTemplate(
                    "APPROVAL_LEVEL",
                    user,
                    vars,
                    "AMU UDMS: Approval pending - {{levelLabel}}",
                    "AMU UDMS: '{{title}}' ({{reference}}) awaits approval at {{levelLabel}} (level "
                            + "{{level}}/{{totalLevels}}). Please review in the portal."
            );
        }
        return any;
    }

    /**
     * Informs watchers of the default route about a request at the given level,
     * skipping users that were already notified.
     */
    public boolean notifyDefaultRouteWatchers(ApprovalRequest request,
                                              Collection<UserAccount> watchers,
                                              String levelLabel,
                                              Collection<UserAccount> alreadyNotified) {
        // A null or empty watcher collection returns false before any lookup.
        if (watchers == null || watchers.isEmpty()) {
            return false;
        }
        // Holds the ids of users who already received a message. Entries that are null or have no
        // id cannot be matched, so they are not added.
        Set<Long> skip = new HashSet<>();
        if (alreadyNotified != null) {
            for (UserAccount u : alreadyNotified) {
                if (u != null && u.getId() != null) {
                    skip.add(u.getId());
                }
            }
        }
        // The requester name falls back from full name to username, and becomes an empty string
        // when there is no requester.
        String requesterName = request.getRequestedBy() != null
                ? (request.getRequestedBy().getFullName() != null
                ? request.getRequestedBy().getFullName()
                : request.getRequestedBy().getUsername())
                : "";
        boolean any = false;
        for (UserAccount user : watchers) {
            // Skips watchers that are null, have no id, or whose id is in skip. Each remaining
            // watcher is sent a message.
            if (user == null || user.getId() == null || skip.contains(user.getId())) {
                continue;
            }
            Map<String, String> vars = baseVars(request, user);
            vars.put("levelLabel", levelLabel != null ? levelLabel : "");
            vars.put("requesterName", requesterName);
            any |= notifyWithTemplate(
                    "DEFAULT_ROUTE_WATCH",
                    user,
                    vars,
                    "AMU UDMS: Default-route request {{reference}}",
                    "AMU UDMS: New request '{{title}}' ({{reference}}) entered the default approval route at "
                            + "{{levelLabel}}. Requester: {{requesterName}}."
            );
        }
        return any;
    }

    /**
     * Builds its vars directly instead of through baseVars because there is no approval request
     * here, so no stage value is set. The recipient and author must be non-null, and each name
     * falls back to the username when there is no full name.
     */
    public boolean notifyDocumentMessage(UserAccount recipient,
                                         UserAccount author,
                                         String title,
                                         String reference) {
        Map<String, String> vars = new HashMap<>();
        vars.put("fullName", recipient.getFullName() != null ? recipient.getFullName() : recipient.getUsername());
        vars.put("authorName", author.getFullName() != null ? author.getFullName() : author.getUsername());
        vars.put("title", title);
        vars.put("reference", reference);
        return notifyWithTemplate(
                "DOCUMENT_DM",
                recipient,
                vars,
                "AMU UDMS: Message on {{reference}}",
                "AMU UDMS: {{authorName}} sent you a message on '{{title}}' ({{reference}}). Open the repository "
                        + "to reply."
        );
    }

    /**
     * Passes forceBothChannels false explicitly, which behaves the same as the five-argument
     * overload: channels follow the app settings.
     */
    public boolean notifyCollaboratorAdded(UserAccount recipient,
                                           UserAccount author,
                                           String title,
                                           String reference) {
        Map<String, String> vars = new HashMap<>();
        vars.put("fullName", recipient.getFullName() != null ? recipient.getFullName() : recipient.getUsername());
        vars.put("authorName", author.getFullName() != null ? author.getFullName() : author.getUsername());
        vars.put("title", title);
        vars.put("reference", reference);
        return notifyWithTemplate(
                "COLLABORATOR_ADDED",
                recipient,
                vars,
                "AMU UDMS: Shared document {{reference}}",
                "AMU UDMS: You were added as a collaborator on '{{title}}' ({{reference}}).",
                false
        );
    }

    /**
     * Notifies the document originator and the active users of the previous step's department
     * about approval progress.
     *
     * @param forceBothChannels when true, send SMS and email for every notified user.
     */
    public boolean notifyStageUpdate(ApprovalRequest request,
                                     UserAccount actor,
                                     String outcome,
                                     String levelLabel,
                                     ApprovalLevelStep previousStep,
                                     boolean forceBothChannels) {
        // Tracks the ids already notified in this call. The originator is added first, so an
        // originator who also belongs to the previous department receives only one message.
        Set<Long> seen = new HashSet<>();
        boolean any = false;

        UserAccount originator = request.getRequestedBy();
        if (originator != null) {
            seen.add(originator.getId());
            any |= notifyStageUser(originator, request, actor, outcome, levelLabel, forceBothChannels);
        }

        if (previousStep != null && previousStep.getDepartment() != null) {
            // Returns only active users of that department, ordered by full name, which is also
            // the order they are notified in.
            List<UserAccount> prior = userAccountRepo.findByDepartmentIdAndActiveTrueOrderByFullNameAsc(previousStep.getDepartment().getId());
            for (UserAccount u : prior) {
                // Set.add returns false for an id already present, so each user is notified at
                // most once.
                if (seen.add(u.getId())) {
                    any |= notifyStageUser(u, request, actor, outcome, levelLabel, forceBothChannels);
                }
            }
        }
        return any;
    }

    /**
     * Forces both channels, so the credentials are sent by SMS and email whatever the settings
     * say. A channel is still skipped when the user has no phone or email for it.
     */
    public boolean notifyAccountCreated(UserAccount user, String tempPassword) {
        Map<String, String> vars = new HashMap<>();
        vars.put("fullName", user.getFullName() != null ? user.getFullName() : user.getUsername());
        vars.put("username", user.getUsername());
        vars.put("tempPassword", tempPassword);
        return notifyWithTemplate(
                "ACCOUNT_CREATED",
                user,
                vars,
                "AMU UDMS: Your account credentials",
                "AMU UDMS: Your account {{username}} was created. Temp password: {{tempPassword}}. Please sign in and change it.",
                true
        );
    }

    /**
     * Also forces both channels. expiryMinutes is stringified for the template, so 10 renders as
     * "It expires in 10 minutes".
     */
    public boolean notifyPasswordResetOtp(UserAccount user, String otp, int expiryMinutes) {
        Map<String, String> vars = new HashMap<>();
        vars.put("fullName", user.getFullName() != null ? user.getFullName() : user.getUsername());
        vars.put("username", user.getUsername());
        vars.put("otp", otp);
        vars.put("expiryMinutes", String.valueOf(expiryMinutes));
        return notifyWithTemplate(
                "PASSWORD_RESET_OTP",
                user,
                vars,
                "AMU UDMS: Password reset code",
                "AMU UDMS: Your password reset code is {{otp}}. It expires in {{expiryMinutes}} minutes. Do not share it.",
                true
        );
    }

    /**
     * The actor name falls back from full name to username, and becomes an empty string when no
     * actor is given. The default body's {{stage}} comes from baseVars.
     */
    private boolean notifyStageUser(UserAccount user, ApprovalRequest request, UserAccount actor, String outcome, String levelLabel, boolean forceBothChannels) {
        Map<String, String> vars = baseVars(request, user);
        vars.put("outcome", outcome);
        vars.put("levelLabel", levelLabel != null ? levelLabel : "");
        vars.put("actorName", actor != null && actor.getFullName() != null ? actor.getFullName() : (actor != null ? actor.getUsername() : ""));
        return notifyWithTemplate(
                "APPROVAL_STAGE_UPDATE",
                user,
                vars,
                "AMU UDMS: {{outcome}} — {{reference}}",
                "AMU UDMS: '{{title}}' ({{reference}}) was {{outcome}} at {{levelLabel}}. "
                        + "Current stage: {{stage}}.",
                forceBothChannels
        );
    }

    /**
     * Defaults forceBothChannels to false, so channel choice follows the app settings.
     */
    private boolean notifyWithTemplate(String code,
                                       UserAccount user,
                                       Map<String, String> vars,
                                       String defaultSubject,
                                       String defaultBody) {
        return notifyWithTemplate(code, user, vars, defaultSubject, defaultBody, false);
    }

    private boolean notifyWithTemplate(String code,
                                       UserAccount user,
                                       Map<String, String> vars,
                                       String defaultSubject,
                                       String defaultBody,
                                       boolean forceBothChannels) {
        // Both channels are rendered up front with the same defaults, even if one will not be
        // sent. The template code and channel name let the stored templates differ between SMS and
        // email.
        MessageTemplateService.RenderedMessage sms = messageTemplateService.render(
                code, "SMS", vars, defaultSubject, defaultBody);
        MessageTemplateService.RenderedMessage email = messageTemplateService.render(
                code, "EMAIL", vars, defaultSubject, defaultBody);

        // Forcing overrides only the settings toggles. A user with no phone or email still misses
        // that channel.
        boolean sendSms = forceBothChannels || appSettingsService.isApprovalNotifySms();
        boolean sendEmail = forceBothChannels || appSettingsService.isApprovalNotifyEmail();

        boolean ok = false;
        // The SMS result sets ok first. A missing or blank phone only logs a warning, and only
        // when SMS was wanted.
        if (sendSms && user.getPhone() != null && !user.getPhone().isBlank()) {
            SmsSendResult result = frogSmsClient.sendSms(user.getPhone(), sms.body());
            log.info("SMS template={} to {} success={} ref={}", code, user.getPhone(), result.isSuccess(), result.getProviderReference());
            ok = result.isSuccess();
        } else if (sendSms) {
            log.warn("No phone for user {} — SMS skipped ({})", user.getUsername(), code);
        }
        // A missing email is skipped without a log, unlike a missing phone.
        if (sendEmail && user.getEmail() != null && !user.getEmail().isBlank()) {
            boolean mailOk = mailNotificationClient.send(user.getEmail(), email.subject(), email.body());
            // The mail call has already run, so the result is true if either channel succeeded: a
            // failed SMS and a delivered email give true.
            ok = ok || mailOk;
        }
        return ok;
    }

    /**
     * Sends on every channel the user has contact data for, without checking the settings toggles.
     * Returns false when the user has neither a phone nor an email.
     */
    private boolean notifyUser(UserAccount user, String subject, String body) {
        boolean ok = false;
        if (user.getPhone() != null && !user.getPhone().isBlank()) {
            SmsSendResult sms = frogSmsClient.sendSms(user.getPhone(), body);
            ok = sms.isSuccess();
        }
        if (user.getEmail() != null && !user.getEmail().isBlank()) {
            // The send call comes before || ok so that the email still goes out when the SMS
            // already succeeded; with the operands reversed, short-circuiting would skip it.
            ok = mailNotificationClient.send(user.getEmail(), subject, body) || ok;
        }
        return ok;
    }

    /**
     * Supplies the shared keys fullName, title, reference and stage, which callers then extend.
     * fullName falls back to the username, and stage becomes an empty string when the request has
     * no stage label. The document link must be non-null.
     */
    private Map<String, String> baseVars(ApprovalRequest request, UserAccount user) {
        Map<String, String> vars = new HashMap<>();
        vars.put("fullName", user.getFullName() != null ? user.getFullName() : user.getUsername());
        vars.put("title", request.getDocumentLink().getTitle());
        vars.put("reference", request.getDocumentLink().getReferenceNumber());
        vars.put("stage", request.getStageLabel() != null ? request.getStageLabel() : "");
        return vars;
    }
}
