/*
 * Accepts one of three shortcut actions, relaunches MainActivity carrying only that action, then
 * finishes itself whether or not an action matched.
 */
package ua.renvenix.navigator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Forwards a static shortcut action into MainActivity. */
public final class ShortcutTrampolineActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent is treated as no action, so the activity simply closes.
        String action = getIntent() == null ? null : getIntent().getAction();
        if ("ua.renvenix.navigator.shortcut.NEW_ROUTE".equals(action)
            || "ua.renvenix.navigator.shortcut.RENVENIX_OFFICE".equals(action)
            || "ua.renvenix.navigator.shortcut.CONTINUE_ROUTE".equals(action)) {
            // Only the known action is forwarded; no extras are copied.
            Intent launch = new Intent(this, MainActivity.class)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The flags reuse an existing MainActivity at the top of its task instead of stacking
            // a second copy.
            startActivity(launch);
        }
        // Finishing on every path keeps the trampoline from staying visible, including for unknown
        // actions.
        finish();
    }
}
