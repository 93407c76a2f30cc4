/*
 * Builds a fixed-order plain-text diagnostics report from a loosely typed map, writing each known
 * key as key=value on its own line after a header. Each value passes through a validator for its
 * kind: a regex, an allow-list of lowercase names, a Boolean type check, or an integer range
 * check. Anything of the wrong type, out of range or not listed becomes NOT_AVAILABLE. Keys not
 * read by build never reach the output, and a null map yields a report with every field
 * NOT_AVAILABLE.
 */
package ua.renvenix.navigator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class SafeDiagnosticsReport {
    /**
     * Single placeholder written for any absent, mistyped or rejected value.
     */
    private static final String NOT_AVAILABLE = "NOT_AVAILABLE";
    /**
     * One to forty letters, digits, dots, underscores or hyphens; "1.4.2-beta" passes, while "1.4
     * beta" fails because the inner space survives trimming.
     */
    private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z._-]{1,40}");
    /**
     * Case-sensitive and not lowercased by patternValue: "pack-v3-0a1b2c3d" passes, but uppercase
     * hex digits or fewer than eight of them fail.
     */
    private static final Pattern REVISION = Pattern.compile("pack-v[0-9]+-[0-9a-f]{8,64}");
    private static final Set<String> BUILD_TYPES = values("owner_release", "profileable_qa", "debug");
    private static final Set<String> REGIONS = values("odesa_city", "odesa_oblast");
    private static final Set<String> INTERNET_STATES = values("validated_online", "offline", "unknown");
    private static final Set<String> GPS_QUALITY = values("missing", "live", "weak", "stored", "manual", "candidate", "rejected", "searching", "unavailable");
    private static final Set<String> ACCESS_STATES = values("checking", "active", "expired", "signed_out", "offline_locked", "revoked", "blocked", "error", "unknown");
    private static final Set<String> TRIP_STATES = values("none", "active", "paused", "continuing", "static_only", "unknown");
    private static final Set<String> CONTINUATION_STATES = values("none", "valid", "local_expiry", "static_only", "consumed", "revoked", "invalid", "unknown");
    /**
     * The voice allow-lists are the enum constant names lowercased, so adding an enum constant
     * widens the accepted values with no edit here.
     */
    private static final Set<String> VOICE_ENGINE_STATES = enumValues(OfflineVoiceReadiness.EngineState.values());
    private static final Set<String> VOICE_LOCALE_STATES = enumValues(OfflineVoiceReadiness.LocaleState.values());
    private static final Set<String> VOICE_STATES = enumValues(OfflineVoiceReadiness.VoiceState.values());
    private static final Set<String> VOICE_TEST_STATES = enumValues(OfflineVoiceReadiness.TestState.values());

    private SafeDiagnosticsReport() {
    }

    static String build(Map<String, ?> raw) {
        Map<String, ?> source = raw == null ? Collections.emptyMap() : raw;
        StringBuilder report = new StringBuilder(512);
        report.append("RENVENIX Route diagnostics v1\n");
        append(report, "versionName", patternValue(source.get("versionName"), VERSION));
        // versionCode must be at least 1, so zero or negative codes print as NOT_AVAILABLE.
        append(report, "versionCode", integerValue(source.get("versionCode"), 1L, Integer.MAX_VALUE));
        append(report, "buildType", enumValue(source.get("buildType"), BUILD_TYPES));
        append(report, "regionId", enumValue(source.get("regionId"), REGIONS));
        append(report, "loadedRevision", patternValue(source.get("loadedRevision"), REVISION));
        append(report, "servingRevision", patternValue(source.get("servingRevision"), REVISION));
        append(report, "internetState", enumValue(source.get("internetState"), INTERNET_STATES));
        append(report, "gpsPresent", booleanValue(source.get("gpsPresent")));
        // GPS age is capped at 86,400 seconds; older or negative ages are dropped rather than
        // clamped.
        append(report, "gpsAgeSeconds", integerValue(source.get("gpsAgeSeconds"), 0L, 86_400L));
        append(report, "gpsQuality", enumValue(source.get("gpsQuality"), GPS_QUALITY));
        append(report, "accessState", enumValue(source.get("accessState"), ACCESS_STATES));
        append(report, "mayStartNewTrip", booleanValue(source.get("mayStartNewTrip")));
        append(report, "mayFinishActiveTrip", booleanValue(source.get("mayFinishActiveTrip")));
        append(report, "activeTripState", enumValue(source.get("activeTripState"), TRIP_STATES));
        append(report, "continuationState", enumValue(source.get("continuationState"), CONTINUATION_STATES));
        append(report, "voiceEngineState", enumValue(source.get("voiceEngineState"), VOICE_ENGINE_STATES));
        append(report, "voiceLocaleState", enumValue(source.get("voiceLocaleState"), VOICE_LOCALE_STATES));
        append(report, "voiceState", enumValue(source.get("voiceState"), VOICE_STATES));
        append(report, "voiceTestState", enumValue(source.get("voiceTestState"), VOICE_TEST_STATES));
        return report.toString();
    }

    private static void append(StringBuilder report, String key, String value) {
        report.append(key).append('=').append(value).append('\n');
    }

    /**
     * The trimmed value is both matched and printed, so surrounding whitespace never reaches the
     * report.
     */
    private static String patternValue(Object raw, Pattern pattern) {
        if (!(raw instanceof String)) return NOT_AVAILABLE;
        String value = ((String) raw).trim();
        return pattern.matcher(value).matches() ? value : NOT_AVAILABLE;
    }

    private static String enumValue(Object raw, Set<String> allowed) {
        if (!(raw instanceof String)) return NOT_AVAILABLE;
        // Lowercasing with Locale.ROOT keeps letters stable under any device locale; example: "
        // Offline " becomes "offline" and matches.
        String value = ((String) raw).trim().toLowerCase(Locale.ROOT);
        return allowed.contains(value) ? value : NOT_AVAILABLE;
    }

    private static String booleanValue(Object raw) {
        // Only a real Boolean counts; the string "true" is reported as NOT_AVAILABLE.
        return raw instanceof Boolean ? raw.toString() : NOT_AVAILABLE;
    }

    /**
     * Rejects non-numbers, non-finite values, fractions and out-of-range values. Example: 12.5
     * gives doubleValue 12.5 and longValue 12, which differ, so it is rejected; 12.0 prints as
     * "12". NaN and infinities fail the isFinite check.
     */
    private static String integerValue(Object raw, long min, long max) {
        if (!(raw instanceof Number)) return NOT_AVAILABLE;
        Number number = (Number) raw;
        double decimal = number.doubleValue();
        long value = number.longValue();
        if (!Double.isFinite(decimal) || decimal != (double) value || value < min || value > max) {
            return NOT_AVAILABLE;
        }
        return Long.toString(value);
    }

    private static Set<String> values(String... names) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(names)));
    }

    private static Set<String> enumValues(Enum<?>[] values) {
        Set<String> names = new HashSet<>();
        for (Enum<?> value : values) names.add(value.name().toLowerCase(Locale.ROOT));
        return Collections.unmodifiableSet(names);
    }
}
