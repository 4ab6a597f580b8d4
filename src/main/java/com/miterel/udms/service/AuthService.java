/*
 * Handles sign-in and the forgot/reset password flow for user accounts. login checks the password
 * hash and returns a signed token with the role's permissions. forgotPassword retires any open
 * reset codes, stores a hashed six-digit code and sends the plain code through
 * NotificationService. resetPassword checks the newest open code, counts wrong guesses, and on a
 * match replaces the password hash and retires every open code. All three share the
 * PasswordResetOtp rows and one PasswordEncoder, which hashes both passwords and codes, and each
 * successful step is written to the audit log.
 */
package com.miterel.udms.service;

import com.miterel.udms.config.JwtUtil;
import com.miterel.udms.dto.ForgotPasswordRequest;
import com.miterel.udms.dto.ForgotPasswordResponse;
import com.miterel.udms.dto.LoginRequest;
import com.miterel.udms.dto.LoginResponse;
import com.miterel.udms.dto.ResetPasswordRequest;
import com.miterel.udms.exception.UdmsException;
import com.miterel.udms.exception.UdmsSecurityException;
import com.miterel.udms.model.PasswordResetOtp;
import com.miterel.udms.model.UserAccount;
import com.miterel.udms.repo.PasswordResetOtpRepo;
import com.miterel.udms.repo.UserAccountRepo;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class AuthService {

    /**
     * Codes live for 10 minutes, which the responses report as 600 seconds.
     */
    public static final int OTP_EXPIRY_MINUTES = 10;
    /**
     * A code is refused once its attempt count reaches 5, so five wrong guesses lock it.
     */
    public static final int OTP_MAX_ATTEMPTS = 5;
    public static final int OTP_LENGTH = 6;

    private final UserAccountRepo userAccountRepo;
    private final PasswordResetOtpRepo passwordResetOtpRepo;
    private final PasswordEncoder passwordEncoder;
    private final JwtUtil jwtUtil;
    private final AuditService auditService;
    private final PermissionLoaderService permissionLoaderService;
    private final NotificationService notificationService;
    /**
     * One generator instance serves every reset code this service creates.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    public AuthService(
            UserAccountRepo userAccountRepo,
            PasswordResetOtpRepo passwordResetOtpRepo,
            PasswordEncoder passwordEncoder,
            JwtUtil jwtUtil,
            AuditService auditService,
            PermissionLoaderService permissionLoaderService,
            NotificationService notificationService) {
        this.userAccountRepo = userAccountRepo;
        this.passwordResetOtpRepo = passwordResetOtpRepo;
        this.passwordEncoder = passwordEncoder;
        this.jwtUtil = jwtUtil;
        this.auditService = auditService;
        this.permissionLoaderService = permissionLoaderService;
        this.notificationService = notificationService;
    }

    public LoginResponse login(LoginRequest request) {
        // Unknown usernames and wrong passwords raise the same message, so the response does not
        // tell which check failed.
        UserAccount user = userAccountRepo.findByUsernameIgnoreCase(request.getUsername())
                .orElseThrow(() -> new UdmsSecurityException("Invalid username or password"));
        // The active check runs before the password is compared, so an inactive account gets
        // FORBIDDEN whatever password is sent.
        if (!user.isActive()) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "INACTIVE", "Account is inactive");
        }
        if (!passwordEncoder.matches(request.getPassword(), user.getPasswordHash())) {
            throw new UdmsSecurityException("Invalid username or password");
        }
        String token = jwtUtil.generateToken(user.getUsername(), user.getId(), user.getRole().getCode());
        LoginResponse response = new LoginResponse();
        response.setToken(token);
        response.setUserId(user.getId());
        response.setUsername(user.getUsername());
        response.setFullName(user.getFullName());
        response.setRole(user.getRole().getCode());
        // Permissions are sorted, giving the same order on every login.
        response.setPermissions(permissionLoaderService.getPermissionsForRole(user.getRole().getId())
                .stream()
                .sorted()
                .toList());
        // Users without a department leave both department fields unset.
        if (user.getDepartment() != null) {
            response.setDepartmentId(user.getDepartment().getId());
            response.setDepartmentName(user.getDepartment().getName());
        }
        auditService.record("LOGIN", user.getUsername(), "Successful login");
        return response;
    }

    @Transactional
    public ForgotPasswordResponse forgotPassword(ForgotPasswordRequest request) {
        ForgotPasswordResponse response = new ForgotPasswordResponse();
        // 10 × 60 = 600 seconds, set up front so the generic reply for unknown accounts carries it
        // too.
        response.setExpiresInSeconds(OTP_EXPIRY_MINUTES * 60);
        // The username is trimmed before the case-insensitive lookup.
        Optional<UserAccount> found = userAccountRepo.findByUsernameIgnoreCase(request.getUsername().trim());
        // Unknown or inactive accounts get sent=false with a neutral hint and no code is created,
        // so the reply does not reveal whether the account exists.
        if (found.isEmpty() || !found.get().isActive()) {
            response.setSent(false);
            response.setChannelHint("If an account exists with contact details, a code was sent.");
            return response;
        }
        UserAccount user = found.get();
        boolean hasPhone = StringUtils.hasText(user.getPhone());
        boolean hasEmail = StringUtils.hasText(user.getEmail());
        // An account with neither phone nor email cannot receive a code, so this case fails with
        // NO_CONTACT instead of the neutral reply.
        if (!hasPhone && !hasEmail) {
            throw new UdmsException(HttpStatus.BAD_REQUEST, "NO_CONTACT",
                    "No phone or email is registered on this account. Contact IT support to reset your password.");
        }
        // Retiring earlier open codes first leaves the code created below as the only one
        // resetPassword can match.
        passwordResetOtpRepo.consumeAllOpenForUser(user.getId(), Instant.now());
        String otp = generateOtp();
        PasswordResetOtp row = new PasswordResetOtp();
        row.setUser(user);
        // Only the hash is stored; the plain code is kept just long enough to be handed to the
        // notifier.
        row.setOtpHash(passwordEncoder.encode(otp));
        row.setExpiresAt(Instant.now().plusSeconds(OTP_EXPIRY_MINUTES * 60L));
        row.setCreatedAt(Instant.now());
        passwordResetOtpRepo.save(row);

        boolean delivered = notificationService.notifyPasswordResetOtp(user, otp, OTP_EXPIRY_MINUTES);
        response.setSent(delivered);
        response.setExpiresInSeconds(OTP_EXPIRY_MINUTES * 60);
        // The hint and masked destination follow the contact details on file, not which channel
        // the notifier actually reached.
        if (hasEmail && hasPhone) {
            response.setChannelHint("SMS and email");
            response.setMaskedDestination(maskPhone(user.getPhone()) + " / " + maskEmail(user.getEmail()));
        } else if (hasPhone) {
            response.setChannelHint("SMS");
            response.setMaskedDestination(maskPhone(user.getPhone()));
        } else {
            response.setChannelHint("email");
            response.setMaskedDestination(maskEmail(user.getEmail()));
        }
        // The audit entry is written before the delivery check, so failed sends are logged too,
        // marked "(delivery failed)".
        auditService.record("PASSWORD_RESET_OTP", user.getUsername(),
                "OTP issued via " + response.getChannelHint() + (delivered ? "" : " (delivery failed)"));
        if (!delivered) {
            throw new UdmsException(HttpStatus.BAD_GATEWAY, "OTP_DELIVERY_FAILED",
                    "Could not deliver the reset code. Try again or contact IT support.");
        }
        return response;
    }

    /**
     * UdmsException does not roll back, so attempt counts and consumed marks saved before each
     * thrown error stay in the database.
     */
    @Transactional(noRollbackFor = UdmsException.class)
    public void resetPassword(ResetPasswordRequest request) {
        UserAccount user = userAccountRepo.findByUsernameIgnoreCase(request.getUsername().trim())
                .orElseThrow(() -> new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_OTP", "Invalid or expired code"));
        if (!user.isActive()) {
            throw new UdmsException(HttpStatus.FORBIDDEN, "INACTIVE", "Account is inactive");
        }
        // Only the most recently created unconsumed code is checked; older open codes are ignored.
        PasswordResetOtp row = passwordResetOtpRepo
                .findFirstByUserIdAndConsumedAtIsNullOrderByCreatedAtDesc(user.getId())
                .orElseThrow(() -> new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_OTP", "Invalid or expired code"));
        // An expired or locked code is marked consumed before the error, so it is never picked
        // again and the user must request a new one.
        if (row.isExpired()) {
            row.setConsumedAt(Instant.now());
            passwordResetOtpRepo.save(row);
            throw new UdmsException(HttpStatus.GONE, "OTP_EXPIRED", "This code has expired. Request a new one.");
        }
        // Checked before the code is compared, so even a correct code is refused once 5 wrong
        // guesses are recorded.
        if (row.getAttempts() >= OTP_MAX_ATTEMPTS) {
            row.setConsumedAt(Instant.now());
            passwordResetOtpRepo.save(row);
            throw new UdmsException(HttpStatus.TOO_MANY_REQUESTS, "OTP_LOCKED",
                    "Too many incorrect attempts. Request a new code.");
        }
        // A missing code is compared as an empty string.
        String otp = request.getOtp() != null ? request.getOtp().trim() : "";
        if (!passwordEncoder.matches(otp, row.getOtpHash())) {
            row.setAttempts(row.getAttempts() + 1);
            passwordResetOtpRepo.save(row);
            // Example: attempts goes from 2 to 3, leaving 2; on the fifth miss left is 0 and the
            // lock message is shown, and the next call hits the OTP_LOCKED branch.
            int left = OTP_MAX_ATTEMPTS - row.getAttempts();
            throw new UdmsException(HttpStatus.BAD_REQUEST, "INVALID_OTP",
                    left > 0
                            ? "Incorrect code. " + left + " attempt(s) remaining."
                            : "Too many incorrect attempts. Request a new code.");
        }
        user.setPasswordHash(passwordEncoder.encode(request.getNewPassword()));
        userAccountRepo.save(user);
        row.setConsumedAt(Instant.now());
        passwordResetOtpRepo.save(row);
        // Also retires any other open codes for this user, not only the one just matched.
        passwordResetOtpRepo.consumeAllOpenForUser(user.getId(), Instant.now());
        auditService.record("PASSWORD_RESET", user.getUsername(), "Password reset via OTP");
    }

    private String generateOtp() {
        // With OTP_LENGTH 6, bound is 1,000,000 and min is 100,000.
        int bound = (int) Math.pow(10, OTP_LENGTH);
        int min = bound / 10;
        // nextInt(min, bound) draws from 100000 to 999999, so the code always has exactly six
        // digits and never a leading zero.
        int n = secureRandom.nextInt(min, bound);
        return String.valueOf(n);
    }

    private static String maskEmail(String email) {
        if (!StringUtils.hasText(email) || !email.contains("@")) {
            return "***";
        }
        // The limit of 2 keeps everything after the first "@" as the domain.
        String[] parts = email.split("@", 2);
        String local = parts[0];
        String domain = parts[1];
        // Longer local parts keep two characters, e.g. "user@host" becomes "us***@host"; one or
        // two characters show the first then "*", e.g. "ab@host" becomes "a*@host".
        String visible = local.length() <= 2 ? local.charAt(0) + "*" : local.substring(0, 2) + "***";
        return visible + "@" + domain;
    }

    private static String maskPhone(String phone) {
        if (!StringUtils.hasText(phone)) {
            return "***";
        }
        // Only whitespace is removed, so other separators count toward the length; e.g. "1234 567
        // 890" becomes "1234567890" and is shown as "****7890".
        String digits = phone.replaceAll("\\s+", "");
        // Numbers of four or fewer characters reveal nothing.
        if (digits.length() <= 4) {
            return "****";
        }
        return "****" + digits.substring(digits.length() - 4);
    }
}
