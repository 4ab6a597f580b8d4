package com.miterel.udms.integration.redde;

import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Generates payment references: our client reference and the per-attempt Redde client transaction id. */
public final class ReddePaymentSupport {

    /**
     * One shared SecureRandom; it is safe to use from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Two digits each for year, month and day, e.g. 241210.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyMMdd");

    private ReddePaymentSupport() {
    }

    /** E.g. {@code UDMS-241210-3F9A0C21}. */
    public static String newClientReference() {
        // The day is taken in UTC, so near midnight it can differ from the local date. %08X gives
        // 8 uppercase hex digits, zero-padded; a negative int prints as its two's complement, e.g.
        // -1 gives FFFFFFFF.
        return "UDMS-" + ZonedDateTime.now(ZoneOffset.UTC).format(DAY) + "-"
                + String.format(Locale.ROOT, "%08X", RANDOM.nextInt());
    }

    /** Alphanumeric id derived from the client reference plus a random suffix, e.g. {@code UDMS2412103F9A0C21T482913}. */
    public static String newClientTransId(String clientReference) {
        // A null reference falls back to "UDMS"; hyphens and other non-alphanumerics are dropped.
        String base = clientReference == null ? "UDMS" : clientReference.replaceAll("[^A-Za-z0-9]", "");
        // The suffix runs from 000000 to 999999, zero-padded to six digits.
        return base + "T" + String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
    }
}
