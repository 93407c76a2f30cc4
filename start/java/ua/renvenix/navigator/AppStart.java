package ua.renvenix.navigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ua.renvenix.navigator.stub.RouteServiceStandIn;

/**
 * The app's start in its host, Robolectric: MainActivity as the launcher builds it, the page load,
 * then the page's calls into AndroidBridge named on the command line ("name" or "name:arg|arg"),
 * printing each return value and every script the activity evaluates in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public final class AppStart {
    private static final String CALLS = "app.start.calls";

    public static void main(String[] args) {
        RouteServiceStandIn.ensureStarted();
        // The Robolectric sandbox has its own copy of this class, so the calls go by property.
        System.setProperty(CALLS, String.join("\n", args));
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        AppHost host = AppHost.launch();
        System.out.println("page " + host.page.getStatusCode() + " " + host.page.getMimeType());
        int printed = print(host, 0);
        String calls = System.getProperty(CALLS, "");
        for (String call : calls.isEmpty() ? new String[0] : calls.split("\n")) {
            int colon = call.indexOf(':');
            String name = colon < 0 ? call : call.substring(0, colon);
            List<String> args = colon < 0 ? new ArrayList<>()
                : Arrays.asList(call.substring(colon + 1).split("\\|", -1));
            Object value = host.call(name, args.toArray(new String[0]));
            System.out.println("> " + name + args + " = " + value);
            printed = print(host, printed);
        }
    }

    private static int print(AppHost host, int from) {
        List<String> scripts = host.scripts();
        for (String script : scripts.subList(from, scripts.size())) System.out.println("js: " + script);
        return scripts.size();
    }
}
