package ua.renvenix.navigator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import ua.renvenix.navigator.stub.RouteServiceStandIn;

/**
 * The app's start in its host, Robolectric: MainActivity as the launcher builds it, the page load,
 * then the page's calls into AndroidBridge named on the command line ("name" or "name:arg|arg"),
 * printing each return value, every script the activity evaluates in the WebView, each activity it
 * starts, each new toast and what it speaks. The device's speech engine is played as the tests play
 * it: a phone with an installed offline uk-UA voice whose engine answers its init with success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public final class AppStart {
    private static final String CALLS = "app.start.calls";
    private static final Locale UK_UA = new Locale("uk", "UA");

    private int printed;
    private TextToSpeech engine;
    private int spoken;
    private int toasts;

    public static void main(String[] args) {
        RouteServiceStandIn.ensureStarted();
        // The Robolectric sandbox has its own copy of this class, so the calls go by property.
        System.setProperty(CALLS, String.join("\n", args));
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when run() passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        ShadowTextToSpeech.addLanguageAvailability(UK_UA);
        ShadowTextToSpeech.addVoice(new Voice("uk-ua-x-local", UK_UA, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        AppHost host = AppHost.launch();
        // This prints the status and type of the response the activity's client gave for the start
        // URL.
        System.out.println("page " + host.page.getStatusCode() + " " + host.page.getMimeType());
        print(host);
        String calls = System.getProperty(CALLS, "");
        // An empty property means no calls, not one call with an empty name.
        for (String call : calls.isEmpty() ? new String[0] : calls.split("\n")) {
            // Only the first colon splits, so arguments may contain colons, but an argument cannot
            // contain "|".
            int colon = call.indexOf(':');
            String name = colon < 0 ? call : call.substring(0, colon);
            List<String> args = colon < 0 ? new ArrayList<>()
                : Arrays.asList(call.substring(colon + 1).split("\\|", -1));
            Object value = host.call(name, args.toArray(new String[0]));
            System.out.println("> " + name + args + " = " + value);
            print(host);
        }
    }

    private void print(AppHost host) {
        // Each new engine gets its init answer, as the device's engine would give it.
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (last != null && last != engine) {
            engine = last;
            // The spoken list belongs to each engine, so counting restarts with a new one.
            spoken = 0;
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            // This lets the app's reaction to init push its state before printing.
            host.idle();
        }
        List<String> scripts = host.scripts();
        // printed counts the scripts already output, so each script is printed once.
        for (String script : scripts.subList(printed, scripts.size())) System.out.println("js: " + script);
        printed = scripts.size();
        if (engine != null) {
            List<String> texts = shadowOf(engine).getSpokenTextList();
            for (String text : texts.subList(spoken, texts.size())) System.out.println("speaks: " + text);
            spoken = texts.size();
        }
        // getNextStartedActivity removes each intent it returns, so every opens line appears once.
        for (Intent started; (started = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
            System.out.println("opens: " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
        // Robolectric keeps the text of the newest toast only.
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Only the count is tracked, so several toasts from one call print once, with the newest
        // text.
        toasts = ShadowToast.shownToastCount();
    }
}
