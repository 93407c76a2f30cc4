/*
 * Drives the main activity through AppHost with various launch intents and lifecycle steps,
 * reading the JavaScript the page receives. Requests from the shortcut trampoline, geo: URIs and
 * shared text are held until javascriptReady and then sent as onNativeExternalRouteRequest; an
 * out-of-range geo: URI sends nothing. Pause, resume and a lost renderer are reported to the page.
 * Back asks the page first and finishes the activity only when the page answers false.
 */
package ua.renvenix.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 15 (shortcuts and shared links), 16 (navigator defaults) and 17 (back, pause, resume, renderer loss). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ShortcutAndLifecycleJobsTest {
    /**
     * The exact query the activity evaluates on Back; pressBack compares against it.
     */
    private static final String BACK_QUERY = "window.onAndroidBack ? window.onAndroidBack() : false";

    @Test
    public void shortcutsAndSharedLinksReachThePageOnceItIsReady() {
        Activity trampoline = Robolectric.buildActivity(ShortcutTrampolineActivity.class,
                new Intent("ua.renvenix.navigator.shortcut.NEW_ROUTE")).create().get();
        // The trampoline forwards to MainActivity and finishes; the forwarded intent is then
        // launched as a fresh host.
        Intent forwarded = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        assertTrue(trampoline.isFinishing());
        assertTrue(routeRequestOnceReady(forwarded).contains("shortcut_new_route"));

        String geo = routeRequestOnceReady(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:46.4825,30.7233?z=15")));
        // The coordinates arrive formatted as "lat, lon", with the source tagged geo_uri.
        assertTrue(geo, geo.contains("46.4825, 30.7233") && geo.contains("geo_uri"));
        String shared = routeRequestOnceReady(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Дерибасівська 1, Одеса"));
        assertTrue(shared, shared.contains("Дерибасівська 1, Одеса") && shared.contains("shared_text"));
        // Latitude 91 and longitude 200 are out of range, so no request is sent at all.
        assertNull(routeRequestOnceReady(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:91,200"))));
    }

    /** Launches with the intent; the request waits for javascriptReady and is then sent, if at all. */
    private static String routeRequestOnceReady(Intent intent) {
        AppHost host = AppHost.launch(intent);
        // Nothing may be sent before the page reports that it is ready.
        assertNull(host.lastScript("onNativeExternalRouteRequest"));
        host.call("javascriptReady");
        return host.lastScript("onNativeExternalRouteRequest");
    }

    @Test
    public void navigatorDefaultsOpensTheOpenByDefaultSettings() {
        AppHost host = AppHost.launch();
        host.call("openNavigatorDefaults");
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, started.getAction());
        assertEquals("package:ua.renvenix.navigator", started.getDataString());
    }

    @Test
    public void pausesResumesAndRendererLossReachThePageAndBackFinishesOnlyWhenUnhandled() {
        AppHost host = AppHost.launch();
        // Key events are tracked (down, then up) only through a window on screen.
        host.controller.visible();
        host.call("javascriptReady");
        host.controller.pause();
        assertEquals("window.onNativePause && window.onNativePause(false);", host.lastScript("onNativePause"));
        host.controller.resume();
        assertTrue(host.lastScript("onNativeResume").startsWith("window.onNativeResume && window.onNativeResume("));

        WebView lost = host.webView();
        // Returning true from onRenderProcessGone claims the crash; the host must then destroy the
        // lost WebView and replace it.
        assertTrue(shadowOf(lost).getWebViewClient().onRenderProcessGone(lost, null));
        assertNotSame(lost, host.webView());
        assertTrue(shadowOf(lost).wasDestroyCalled());
        // The new WebView starts without a page, so the page is loaded again, and its
        // javascriptReady sends a second onAndroidReady.
        host.loadPage();
        host.call("javascriptReady");
        assertEquals(2, host.scripts().stream().filter(s -> s.contains("window.onAndroidReady()")).count());

        // The answer true means the page handled Back and the activity stays; false lets the
        // activity finish.
        pressBack(host, "true");
        assertFalse(host.activity.isFinishing());
        pressBack(host, "false");
        assertTrue(host.activity.isFinishing());
    }

    /** Presses Back and answers the page's onAndroidBack query with the given value. */
    private static void pressBack(AppHost host, String answer) {
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The answer to Back comes back asynchronously: the evaluateJavascript callback is invoked
        // by hand with the page's answer, and then the host is idled.
        assertEquals(BACK_QUERY, shadowOf(host.webView()).getLastEvaluatedJavascript());
        shadowOf(host.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        host.idle();
    }
}
