/*
 * Drives the in-app update flow through the JavaScript bridge of a launched host. getAppInfo
 * reports the installed version, and checkForUpdates and downloadUpdate report progress as
 * window.onNativeUpdateStatus scripts. installDownloadedUpdate is gated first by the
 * install-unknown-apps permission, then by a reservation held until the installer activity
 * returns. awaitStatus parses the newest status script and idles the host until the wanted state
 * appears or 20 seconds pass.
 */
package ua.renvenix.navigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppUpdateTest {
    private static final String STATUS = "window.onNativeUpdateStatus(";

    @Test
    public void checkDownloadAndInstallThroughTheTripGate() throws Exception {
        AppHost host = AppHost.launch();
        host.call("javascriptReady");
        JSONObject info = new JSONObject((String) host.call("getAppInfo"));
        assertEquals("0.25.3-owner.1", info.getString("versionName"));
        assertEquals(40, info.getInt("versionCode"));

        host.call("checkForUpdates");
        // 41 is one above the installed versionCode 40, so the offer is a newer build.
        JSONObject offered = awaitStatus(host, "available");
        assertEquals("0.25.4", offered.getString("versionName"));
        assertEquals(41, offered.getInt("versionCode"));

        host.call("downloadUpdate");
        awaitStatus(host, "downloaded");
        // The downloaded file must match, byte for byte, the APK published under route.stub.files.
        assertArrayEquals(
            Files.readAllBytes(Paths.get(System.getProperty("route.stub.files"),
                "navigator-updates/v1/renvenix-navigator-41.apk")),
            Files.readAllBytes(UpdateFileProvider.updateFile(host.activity).toPath()));

        // Without the install permission only the screen that grants it opens.
        ShadowActivity activity = shadowOf(host.activity);
        host.call("installDownloadedUpdate");
        Intent settings = activity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:ua.renvenix.navigator"), settings.getData());
        // Only one activity was started: the settings screen, with no installer after it.
        assertNull(activity.getNextStartedActivityForResult());

        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        host.call("installDownloadedUpdate");
        ShadowActivity.IntentForResult installer = activity.getNextStartedActivityForResult();
        assertEquals(Uri.parse("content://ua.renvenix.navigator.updates/update.apk"), installer.intent.getData());
        assertEquals("application/vnd.android.package-archive", installer.intent.getType());
        // The installer reads the APK through a content URI, so the intent must carry the read
        // grant flag.
        assertTrue((installer.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The open installer holds the reservation until its result comes back.
        host.call("installDownloadedUpdate");
        assertNull(activity.getNextStartedActivityForResult());
        // Cancelling frees the reservation, and idle() lets the result be handled before the next
        // attempt.
        activity.receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
        host.idle();
        host.call("installDownloadedUpdate");
        assertNotNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void installBeforeAnyDownloadOpensNothing() {
        AppHost host = AppHost.launch();
        host.call("javascriptReady");
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);

        host.call("installDownloadedUpdate");

        assertNull(shadowOf(host.activity).getNextStartedActivity());
        assertTrue(host.scripts().stream()
            .anyMatch(s -> s.contains(STATUS) && s.contains("\"state\":\"error\"")));
    }

    /** The manifest and APK come over a real TLS connection, which may outlast one idle(). */
    private static JSONObject awaitStatus(AppHost host, String state) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            String js = host.lastScript(STATUS);
            // The status JSON is the text between the STATUS prefix and the last ");". With no
            // status script yet, an empty object is used, whose optString("state") is empty and
            // never matches.
            JSONObject status = js == null ? new JSONObject()
                : new JSONObject(js.substring(js.indexOf(STATUS) + STATUS.length(), js.lastIndexOf(");")));
            // On a match, or once the deadline has passed, the assertion runs, so a timeout fails
            // with the last state seen instead of looping forever.
            if (state.equals(status.optString("state")) || System.currentTimeMillis() > deadline) {
                assertEquals(state, status.optString("state"));
                return status;
            }
            host.idle();
        }
    }
}
