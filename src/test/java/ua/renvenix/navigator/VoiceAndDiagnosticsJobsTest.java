/*
 * Checks the offline voice readiness flow and the diagnostics report through AndroidBridge. The
 * voice test controls Robolectric's speech-engine shadow by hand: it declares uk-UA available,
 * answers the engine's init itself, and only then adds an installed voice. The readiness state the
 * page receives moves from missing to offline, then to synthesized-but-unconfirmed. The
 * diagnostics test checks that page state is clamped, lowercased and stripped of coordinates.
 * Input that is too large is not parsed at all, and the copy call puts the same bounded report on
 * the clipboard.
 */
package ua.renvenix.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 5 (offline voice check) and 6 (diagnostics), played through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class VoiceAndDiagnosticsJobsTest {
    /**
     * The Ukrainian locale that the voice check requires; it is used both for language
     * availability and for the installed voice.
     */
    private static final Locale UK_UA = new Locale("uk", "UA");

    @Test
    public void offlineVoiceNeedsAnInstalledUkrainianVoiceAndThenSpeaksTheTestPhrase() {
        // The language is reported as available, but no voice for it is added yet.
        ShadowTextToSpeech.addLanguageAvailability(UK_UA);
        AppHost host = AppHost.launch();
        host.call("javascriptReady");

        // The engine answers success but holds no Ukrainian voice yet.
        assertEquals(true, host.call("prepareOfflineVoice"));
        // prepareOfflineVoice creates the engine; its init listener is called here by hand, and
        // the rest of the test relies on this same instance doing the speaking.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Lets the activity handle the init on the main looper and push its readiness state.
        host.idle();
        String missing = host.lastScript("window.onNativeVoiceReadinessState(");
        assertTrue(missing, missing.contains("\"engine\":\"ready\"")
                && missing.contains("\"voice\":\"missing\"") && missing.contains("\"offlineReady\":false"));

        // The fifth argument, false, means the voice needs no network connection, which is what
        // qualifies it as offline.
        ShadowTextToSpeech.addVoice(new Voice("uk-ua-x-local", UK_UA, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        // Preparing again re-checks the voices, now finding the installed uk-UA one.
        host.call("prepareOfflineVoice");
        String ready = host.lastScript("window.onNativeVoiceReadinessState(");
        assertTrue(ready, ready.contains("\"voice\":\"offline\"") && ready.contains("\"offlineReady\":true"));

        // The spoken phrase is read from the same engine captured above.
        assertEquals(true, host.call("testOfflineVoice"));
        assertEquals("Перевірка голосу RENVENIX. Якщо ви це чуєте, голос працює.",
                shadowOf(engine).getLastSpokenText());
        // The engine reported the utterance done; the driver still has to confirm hearing it.
        String spoken = host.lastScript("window.onNativeVoiceReadinessState(");
        assertTrue(spoken, spoken.contains("\"test\":\"synthesized_unconfirmed\""));
    }

    @Test
    public void diagnosticsReportIsBoundedAndCopiedToTheClipboard() {
        AppHost host = AppHost.launch();
        // Page state with an oversized GPS age and a latitude, to check clamping and that
        // coordinates are dropped.
        String report = (String) host.call("getSafeDiagnosticsReport",
                "{\"gpsPresent\":true,\"gpsAgeSeconds\":100000,\"gpsQuality\":\"LIVE\",\"lat\":46.4825}");
        // 100000 seconds is reported as 86400, a one-day cap; the quality LIVE becomes live, and
        // access is reported as signed_out.
        assertTrue(report, report.startsWith("RENVENIX Route diagnostics v1\n")
                && report.contains("gpsPresent=true\n") && report.contains("gpsAgeSeconds=86400\n")
                && report.contains("gpsQuality=live\n") && report.contains("accessState=signed_out\n"));
        // The latitude value must not leak into the report.
        assertFalse(report, report.contains("46.4825"));

        // Page state over 4096 characters is not parsed at all.
        String oversized = "{\"gpsPresent\":true,\"gpsQuality\":\"live\",\"pad\":\""
                + "x".repeat(4096) + "\"}";
        String bounded = (String) host.call("getSafeDiagnosticsReport", oversized);
        // Unparsed state falls back to NOT_AVAILABLE for presence and unavailable for quality.
        assertTrue(bounded, bounded.contains("gpsPresent=NOT_AVAILABLE\n")
                && bounded.contains("gpsQuality=unavailable\n"));
        // Copying the same oversized state must put exactly the bounded report text on the
        // clipboard.
        assertEquals(true, host.call("copySafeDiagnostics", oversized));
        ClipboardManager clipboard = host.activity.getSystemService(ClipboardManager.class);
        assertEquals(bounded, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
