/*
 * Reads and writes string settings in the app_settings table through AppSettingRepo, turning each
 * value into an int or boolean with a default and a minimum. Gateway settings come together in
 * EffectiveReddeConfig: six values come from redde_* rows, falling back to udms.redde.*
 * properties, and five come only from properties. No value is cached, so every getter reads the
 * store again and changes show up on the next call.
 */
package com.miterel.udms.service;

import com.miterel.udms.model.AppSetting;
import com.miterel.udms.repo.AppSettingRepo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Key/value settings from {@code app_settings}; a missing or unreadable row falls back to the default.
 * Redde settings: rows ({@code redde_*}) win over {@code udms.redde.*} properties.
 */
@Service
public class AppSettingsService {

    public static final int DEFAULT_UPLOAD_MIN_SIZE_KB = 1;
    public static final int DEFAULT_UPLOAD_MAX_SIZE_MB = 25;
    public static final int DEFAULT_UPLOAD_MAX_FILES = 5;
    /**
     * Unlike the other defaults, this one has a floor of 0 rather than 1 in
     * getRequestSubmitUndoSeconds.
     */
    public static final int DEFAULT_REQUEST_SUBMIT_UNDO_SECONDS = 120;

    private final AppSettingRepo appSettingRepo;
    private final Environment env;

    public AppSettingsService(AppSettingRepo appSettingRepo, Environment env) {
        this.appSettingRepo = appSettingRepo;
        this.env = env;
    }

    /**
     * Creates the row when the key is missing, so put works both as an update and as an insert.
     * The value is saved exactly as given, with no trimming or checking.
     */
    @Transactional
    public void put(String key, String value) {
        AppSetting setting = appSettingRepo.findById(key).orElseGet(() -> {
            AppSetting s = new AppSetting();
            s.setKey(key);
            return s;
        });
        setting.setValue(value);
        appSettingRepo.save(setting);
    }

    public int getUploadMinSizeKb() {
        return getInt("upload_min_size_kb", DEFAULT_UPLOAD_MIN_SIZE_KB, 1);
    }

    public int getUploadMaxSizeMb() {
        return getInt("upload_max_size_mb", DEFAULT_UPLOAD_MAX_SIZE_MB, 1);
    }

    public int getUploadMaxFiles() {
        return getInt("upload_max_files", DEFAULT_UPLOAD_MAX_FILES, 1);
    }

    public int getRequestSubmitUndoSeconds() {
        // The minimum is 0 here, so a stored "0" is kept, while a negative value falls back to
        // 120.
        return getInt("request_submit_undo_seconds", DEFAULT_REQUEST_SUBMIT_UNDO_SECONDS, 0);
    }

    public boolean isApprovalNotifySms() {
        // Any text other than "true" in any letter case reads as false, so a stored "yes" gives
        // false. An empty or missing row gives true.
        return getBoolean("approval_notify_sms", true);
    }

    public boolean isApprovalNotifyEmail() {
        return getBoolean("approval_notify_email", true);
    }

    public Map<String, Object> uploadSettingsForAdmin() {
        return uploadLimitsPublic();
    }

    public Map<String, Object> uploadLimitsPublic() {
        // A LinkedHashMap keeps the entries in the order they are put in.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("minSizeKb", getUploadMinSizeKb());
        m.put("maxSizeMb", getUploadMaxSizeMb());
        m.put("maxFiles", getUploadMaxFiles());
        m.put("requestSubmitUndoSeconds", getRequestSubmitUndoSeconds());
        return m;
    }

    /** Payment/notify settings as the payments PUT reads them; the API key is masked (the PUT ignores keys with '*'). */
    public Map<String, Object> reddeSettingsForAdmin() {
        // Builds the full configuration, which issues one repository lookup per row-backed
        // setting.
        EffectiveReddeConfig cfg = effectiveRedde();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mode", cfg.getMode());
        m.put("appId", cfg.getAppId());
        // Only a masked form of the key leaves this method. The real key is never placed in the
        // map.
        m.put("apiKey", mask(cfg.getApiKey()));
        m.put("merchantName", cfg.getMerchantName());
        m.put("successCallbackUrl", cfg.getSuccessCallbackUrl());
        m.put("failureCallbackUrl", cfg.getFailureCallbackUrl());
        m.put("approvalNotifySms", isApprovalNotifySms());
        m.put("approvalNotifyEmail", isApprovalNotifyEmail());
        return m;
    }

    public EffectiveReddeConfig effectiveRedde() {
        // The first six values prefer a non-blank stored row. The last five read only udms.redde.*
        // properties, and the timeout falls back to 30 when the property is unset.
        return new EffectiveReddeConfig(
                redde("redde_mode", "mode", "test"),
                redde("redde_app_id", "app-id", null),
                redde("redde_api_key", "api-key", null),
                redde("redde_merchant_name", "merchant-name", null),
                redde("redde_success_callback_url", "success-callback-url", null),
                redde("redde_failure_callback_url", "failure-callback-url", null),
                env.getProperty("udms.redde.logo-link"),
                env.getProperty("udms.redde.base-url", "https://api.reddeonline.com/v1"),
                env.getProperty("udms.redde.checkout-path", "/checkout/"),
                env.getProperty("udms.redde.checkout-status-path", "/checkoutstatus"),
                env.getProperty("udms.redde.timeout-seconds", Integer.class, 30));
    }

    private String redde(String key, String property, String fallback) {
        String stored = get(key);
        // A blank or whitespace-only stored value is treated as absent. For example, a redde_mode
        // row of "  " falls through to udms.redde.mode, or to "test" when that is unset.
        return StringUtils.hasText(stored) ? stored.trim() : env.getProperty("udms.redde." + property, fallback);
    }

    private String get(String key) {
        // Answers null both when the row is missing and when it holds a null value.
        return appSettingRepo.findById(key).map(AppSetting::getValue).orElse(null);
    }

    /**
     * With upload_max_files at min 1, a stored "0" gives 5, " 8 " gives 8, "abc" gives 5, and
     * "99999999999" overflows int and also gives 5.
     */
    private int getInt(String key, int fallback, int min) {
        String raw = get(key);
        if (!StringUtils.hasText(raw)) {
            return fallback;
        }
        try {
            int v = Integer.parseInt(raw.trim());
            return v >= min ? v : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private boolean getBoolean(String key, boolean fallback) {
        String v = get(key);
        return StringUtils.hasText(v) ? Boolean.parseBoolean(v.trim()) : fallback;
    }

    private static String mask(String secret) {
        // A null or blank key is shown as an empty string, so an unset key can be told apart from
        // a masked one.
        if (!StringUtils.hasText(secret)) {
            return "";
        }
        // For example, "abcd1234" becomes "****1234", while any key of four characters or fewer
        // becomes "****" so that none of it is shown.
        return secret.length() <= 4 ? "****" : "****" + secret.substring(secret.length() - 4);
    }

    /** Redde gateway configuration in effect; {@link #isLive()} only when the mode is {@code live}. */
    public static class EffectiveReddeConfig {
        private final String mode;
        private final String appId;
        private final String apiKey;
        private final String merchantName;
        private final String successCallbackUrl;
        private final String failureCallbackUrl;
        private final String logoLink;
        private final String baseUrl;
        private final String checkoutPath;
        private final String checkoutStatusPath;
        private final int timeoutSeconds;

        public EffectiveReddeConfig(String mode, String appId, String apiKey, String merchantName,
                                    String successCallbackUrl, String failureCallbackUrl, String logoLink,
                                    String baseUrl, String checkoutPath, String checkoutStatusPath, int timeoutSeconds) {
            this.mode = mode;
            this.appId = appId;
            this.apiKey = apiKey;
            this.merchantName = merchantName;
            this.successCallbackUrl = successCallbackUrl;
            this.failureCallbackUrl = failureCallbackUrl;
            this.logoLink = logoLink;
            this.baseUrl = baseUrl;
            this.checkoutPath = checkoutPath;
            this.checkoutStatusPath = checkoutStatusPath;
            this.timeoutSeconds = timeoutSeconds;
        }

        public boolean isLive() {
            // Surrounding spaces and letter case are ignored, so " LIVE " counts as live. Any
            // other value, including null, does not.
            return mode != null && "live".equalsIgnoreCase(mode.trim());
        }

        public String getMode() {
            return mode;
        }

        public String getAppId() {
            return appId;
        }

        public String getApiKey() {
            return apiKey;
        }

        public String getMerchantName() {
            return merchantName;
        }

        public String getSuccessCallbackUrl() {
            return successCallbackUrl;
        }

        public String getFailureCallbackUrl() {
            return failureCallbackUrl;
        }

        public String getLogoLink() {
            return logoLink;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getCheckoutPath() {
            return checkoutPath;
        }

        public String getCheckoutStatusPath() {
            return checkoutStatusPath;
        }

        public int getTimeoutSeconds() {
            return timeoutSeconds;
        }
    }
}
