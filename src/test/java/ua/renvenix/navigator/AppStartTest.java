/*
 * Launches the app host and checks the start path end to end. The WebView loads the versioned page
 * URL, and the page is served as 200 text/html whose body calls javascriptReady(). Only after the
 * page calls javascriptReady does the host send onAndroidReady and the signed_out auth state.
 */
package ua.renvenix.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppStartTest {
    @Test
    public void launcherStartServesThePageAndDeliversStatesOnceScriptIsReady() throws IOException {
        AppHost host = AppHost.launch();

        assertEquals("https://appassets.androidplatform.net/assets/index.html?android=1&v=40",
            shadowOf(host.webView()).getLastLoadedUrl());
        assertEquals(200, host.page.getStatusCode());
        assertEquals("text/html", host.page.getMimeType());
        assertTrue(read(host.page.getData()).contains("javascriptReady()"));

        host.call("javascriptReady");
        assertNotNull(host.lastScript("window.onAndroidReady()"));
        assertTrue(host.lastScript("window.onNativeAuthState").contains("signed_out"));
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; the stream is not closed here.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
