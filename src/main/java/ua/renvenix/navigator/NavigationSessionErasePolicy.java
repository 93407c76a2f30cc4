package ua.renvenix.navigator;

import java.util.function.BooleanSupplier;

/** Logout may go on only once the navigation session data is durably erased. */
final class NavigationSessionErasePolicy {
    private NavigationSessionErasePolicy() {}

    /**
     * @return true only when the erase reports success; a missing or throwing erase counts as
     *     failed, so the caller cancels the logout instead of leaving data behind.
     */
    static boolean eraseBeforeLogout(BooleanSupplier durableErase) {
        if (durableErase == null) return false;
        try {
            return durableErase.getAsBoolean();
        } catch (RuntimeException failed) {
            // Only unchecked exceptions are caught, so an Error thrown by the erase still
            // propagates instead of returning false.
            return false;
        }
    }
}
