package ua.renvenix.navigator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import ua.renvenix.navigator.stub.RouteServiceStandIn;

/**
 * The host's part for MainActivity under Robolectric: builds the activity as the launcher does,
 * plays the WebView engine's page load on the activity's own WebViewClient, and plays the page's
 * calls into AndroidBridge. The app's classes are the real ones; Robolectric runs no page script.
 */
final class AppHost {
    /** Background work counts as finished once nothing new happened for this long. */
    private static final long QUIET_MS = 400;
    /**
     * This is the upper bound for one idle(). Work that keeps producing scripts stops here instead
     * of looping forever.
     */
    private static final long MAX_WAIT_MS = 20000;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    WebResourceResponse page;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static AppHost launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static AppHost launch(Intent intent) {
        RouteServiceStandIn.ensureStarted();
        // SCRIPTS is static and shared by every host in this JVM. Clearing it lets lastScript see
        // only this launch, and the lock matches every other access to the list.
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
        AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class, intent));
        // loadPage reads the client and URL the activity set during these callbacks, so it must
        // run after them.
        host.controller.create().start().resume();
        host.loadPage();
        return host;
    }

    /** The activity's current WebView: the content view, which a renderer loss replaces. */
    WebView webView() {
        // This holds only while the WebView is the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Plays the engine's part for the last URL the current WebView was asked to load. */
    void loadPage() {
        WebView view = webView();
        ShadowWebView shadow = shadowOf(view);
        WebViewClient client = shadow.getWebViewClient();
        String url = shadow.getLastLoadedUrl();
        // Start, intercept, finish is the engine's order. page keeps whatever the client returned,
        // which is null if it lets the load through.
        client.onPageStarted(view, url, null);
        page = client.shouldInterceptRequest(view, request(url));
        client.onPageFinished(view, url);
        idle();
    }

    /** Calls a bridge method by name, as the page would; String arguments become its parameter types. */
    Object call(String name, String... args) {
        // The bridge is looked up on each call because the current WebView can be replaced.
        Object bridge = shadowOf(webView()).getJavascriptInterface("AndroidBridge");
        for (Method method : bridge.getClass().getMethods()) {
            // Overloads are told apart only by argument count. With two of the same count,
            // whichever getMethods lists first is called.
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[args.length];
            // A parameter type that convert lacks fails with IllegalArgumentException before
            // anything is invoked.
            for (int i = 0; i < args.length; i++) values[i] = convert(args[i], types[i]);
            try {
                Object result = method.invoke(bridge, values);
                // Idling after each call lets the work it started push its scripts before the
                // caller reads them.
                idle();
                return result;
            } catch (ReflectiveOperationException e) {
                // This unwraps InvocationTargetException so the bridge's own exception becomes the
                // cause.
                throw new IllegalStateException(name + " failed", e.getCause() != null ? e.getCause() : e);
            }
        }
        throw new IllegalArgumentException("AndroidBridge has no " + name + " with " + args.length + " arguments");
    }

    List<String> scripts() {
        synchronized (RecordingWebView.SCRIPTS) {
            // A copy is returned, so callers can iterate while other threads keep adding.
            return new ArrayList<>(RecordingWebView.SCRIPTS);
        }
    }

    String lastScript(String fragment) {
        List<String> all = scripts();
        // The search runs newest first, so the latest matching state wins.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).contains(fragment)) return all.get(i);
        }
        return null;
    }

    /** Lets the main looper and the managers' background threads finish what they started. */
    void idle() {
        // Wall-clock time: Robolectric's SystemClock stands still while background threads run.
        long deadline = System.currentTimeMillis() + MAX_WAIT_MS;
        long quietSince = System.currentTimeMillis();
        int seen = -1;
        // The loop ends once QUIET_MS pass with no new script, or at MAX_WAIT_MS. A script at 100
        // ms restarts the window, so the earliest return is then near 500 ms. Work that pushes no
        // script is waited for only 400 ms.
        while (System.currentTimeMillis() - quietSince < QUIET_MS && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            int scriptCount = scripts().size();
            if (scriptCount != seen) {
                seen = scriptCount;
                quietSince = System.currentTimeMillis();
            }
            try {
                // The sleep gives background threads time to post to the main looper between
                // drains.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is kept for the caller, and idle returns early.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A final drain means nothing posted during the last sleep stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object convert(String value, Class<?> type) {
        if (type == String.class) return value;
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type == double.class) return Double.parseDouble(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        throw new IllegalArgumentException("unsupported parameter type " + type);
    }

    private static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            // This is a main-frame GET with no headers, as the engine sends for the top page.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
