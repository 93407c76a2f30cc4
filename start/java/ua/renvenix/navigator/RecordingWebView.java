package ua.renvenix.navigator;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in for the WebView engine's script runner: Robolectric keeps only the last evaluated
 * script, so this shadow records every one, from every WebView, in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * The list is static, so scripts from every WebView, replacements included, land in one list.
     * Every access synchronizes on the list itself.
     */
    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
        // super keeps Robolectric's own last-script record and its callback handling.
        super.evaluateJavascript(script, callback);
    }
}
