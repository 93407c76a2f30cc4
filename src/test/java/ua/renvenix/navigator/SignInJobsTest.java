/*
 * Drives MainActivity's AndroidBridge through AppHost, as the page would, and checks three kinds
 * of output: the scripts evaluated back into the WebView, the activities started and the values
 * the bridge returns. Each test launches a fresh host, and most first call javascriptReady through
 * readyHost. Sign-in goes over HTTPS to the local route service, whose /navigator-auth/ answer is
 * always 403. That reply arrives on a background thread, so awaitScript polls for it instead of
 * reading the scripts once.
 */
package ua.renvenix.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Sign-in, access management, logout and driver chat through MainActivity's bridge. The
 * route-service stand-in refuses every /navigator-auth/ call with 403 no_entitlement, so the app
 * never holds a licence here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SignInJobsTest {
    /**
     * lastScript matches by substring, so these prefixes pick the newest auth-state or chat-state
     * push among all recorded scripts.
     */
    private static final String AUTH_STATE = "window.onNativeAuthState && window.onNativeAuthState(";
    private static final String CHAT_STATE = "window.onNativeChatState && window.onNativeChatState(";

    @Test
    public void signInRefusedByTheServiceEndsInTheStartError() {
        AppHost host = readyHost();
        // Once javascriptReady is called, the page has already been handed a signed-out state
        // before any sign-in starts.
        assertTrue(host.lastScript(AUTH_STATE).contains("\"status\":\"signed_out\""));
        host.call("beginTelegramAuthorization");
        // Polls until an error state appears, or until 20 seconds pass.
        String state = awaitScript(host, AUTH_STATE, "\"status\":\"error\"");
        assertTrue(state, state.contains("\"canNavigate\":false")
                && state.contains("Не вдалося розпочати вхід. Перевірте інтернет."));
        // The refusal carries no bot link, so Telegram is not opened.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void manageNavigatorAccessOpensTheAccessBot() {
        AppHost host = AppHost.launch();
        host.call("manageNavigatorAccess");
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The exact URL is checked, including the start parameter that opens the access flow.
        assertEquals("https://t.me/EXAMPLE_FLEET_BOT?start=navigator_access", started.getDataString());
    }

    @Test
    public void bothLogoutCallsSendSignedOutAndTellThePage() {
        AppHost host = readyHost();
        // Marks where this test's own scripts begin, so the count below ignores the scripts from
        // launch and from javascriptReady.
        int before = host.scripts().size();
        host.call("logoutNavigatorAccess");
        assertTrue(host.lastScript(AUTH_STATE).contains("\"status\":\"signed_out\""));
        assertTrue(host.lastScript(AUTH_STATE).contains("Ви вийшли з облікового запису."));
        host.call("logoutNavigator");
        // Each of the two logout calls must evaluate the logout callback exactly once, so the
        // slice after before holds 2 matches.
        assertEquals(2, host.scripts().subList(before, host.scripts().size()).stream()
                .filter(s -> s.contains("window.onNativeNavigatorLogout()")).count());
    }

    @Test
    public void driverChatValidatesTheTextThenNeedsSignIn() {
        AppHost host = readyHost();
        // Empty text fails validation and returns false, and the chat error state carries the
        // length-limit message.
        assertFalse((Boolean) host.call("sendDriverChatMessage", "{\"text\":\"\"}"));
        String invalid = host.lastScript(CHAT_STATE);
        assertTrue(invalid, invalid.contains("\"status\":\"error\"")
                && invalid.contains("Введіть повідомлення до 500 символів."));
        // Valid text is still refused while signed out: false is returned, and the state reports
        // signed_out with canSend false.
        assertFalse((Boolean) host.call("sendDriverChatMessage", "{\"text\":\"Стою біля складу\"}"));
        String refused = host.lastScript(CHAT_STATE);
        assertTrue(refused, refused.contains("\"status\":\"signed_out\"")
                && refused.contains("\"canSend\":false"));
    }

    /**
     * Launches a host and signals that the page is ready, which makes the activity push its first
     * auth state.
     */
    private static AppHost readyHost() {
        AppHost host = AppHost.launch();
        host.call("javascriptReady");
        return host;
    }

    /** The first HTTPS call (device key, TLS handshake) may outlast one quiet period of idle(). */
    private static String awaitScript(AppHost host, String prefix, String fragment) {
        // Wall-clock deadline of 20 s; each idle() call itself waits for a quiet period, so the
        // loop runs only a few times once scripts stop changing.
        long deadline = System.currentTimeMillis() + 20_000;
        String last = host.lastScript(prefix);
        while ((last == null || !last.contains(fragment)) && System.currentTimeMillis() < deadline) {
            host.idle();
            last = host.lastScript(prefix);
        }
        // String.valueOf turns a missing script into "null", so the caller's contains check fails
        // with a message rather than a NullPointerException.
        return String.valueOf(last);
    }
}
