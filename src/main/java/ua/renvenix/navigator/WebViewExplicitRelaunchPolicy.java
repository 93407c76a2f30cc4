package ua.renvenix.navigator;

/**
 * Decides whether an incoming intent is an explicit relaunch that should recreate the WebView.
 *
 * <p>Accepted are a launcher {@code MAIN} intent and the application's own
 * {@code <applicationId>.navigation.OPEN} action.</p>
 */
final class WebViewExplicitRelaunchPolicy {
    private static final String ACTION_MAIN = "android.intent.action.MAIN";

    private WebViewExplicitRelaunchPolicy() {}

    static boolean shouldRecreate(
        boolean browserFallbackEnabled,
        String action,
        boolean hasLauncherCategory
    ) {
        return shouldRecreate(browserFallbackEnabled, action, hasLauncherCategory, null);
    }

    static boolean shouldRecreate(
        boolean browserFallbackEnabled,
        String action,
        boolean hasLauncherCategory,
        String applicationId
    ) {
        // With a null or blank application ID no OPEN action exists, and only a launcher MAIN
        // intent counts.
        final String openAction =
            applicationId == null || applicationId.trim().isEmpty()
            ? null
            : applicationId + ".navigation.OPEN";
        // When browser fallback is off, nothing triggers recreation.
        return browserFallbackEnabled
            && ((ACTION_MAIN.equals(action) && hasLauncherCategory)
                || (openAction != null && openAction.equals(action)));
    }
}
