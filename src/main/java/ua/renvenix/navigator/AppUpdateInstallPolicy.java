/*
 * Gates opening an app-update installer on trip protection. A Gate wraps a protection check, a
 * guarded launcher and a reservation release. Checking and launching are separate calls, and the
 * launcher decides for itself.
 */
package ua.renvenix.navigator;

import java.util.function.BooleanSupplier;

final class AppUpdateInstallPolicy {
    private AppUpdateInstallPolicy() {}

    interface GuardedInstallerLaunch {
        boolean runIfAllowed(Runnable launchInstaller);
    }

    /**
     * All three callbacks are required, so constructing a Gate with any null throws
     * IllegalArgumentException.
     */
    static final class Gate {
        private final BooleanSupplier tripProtected;
        private final GuardedInstallerLaunch guardedInstallerLaunch;
        private final Runnable releaseInstallerReservation;

        Gate(
                BooleanSupplier tripProtected,
                GuardedInstallerLaunch guardedInstallerLaunch,
                Runnable releaseInstallerReservation
        ) {
            if (tripProtected == null
                    || guardedInstallerLaunch == null
                    || releaseInstallerReservation == null) {
                throw new IllegalArgumentException("installer authority boundaries are required");
            }
            this.tripProtected = tripProtected;
            this.guardedInstallerLaunch = guardedInstallerLaunch;
            this.releaseInstallerReservation = releaseInstallerReservation;
        }

        boolean canOpenInstallerNow() {
            // An exception from the protection check counts as protected, so the installer stays
            // closed.
            try {
                return canOpenInstaller(tripProtected.getAsBoolean());
            } catch (RuntimeException ignored) {
                return false;
            }
        }

        boolean launchInstallerIfAllowed(Runnable launchInstaller) {
            // A null launcher is refused without calling the guard; otherwise the guard's result
            // is returned.
            if (launchInstaller == null) return false;
            return guardedInstallerLaunch.runIfAllowed(launchInstaller);
        }

        void releaseInstallerReservation() {
            try {
                releaseInstallerReservation.run();
            } catch (RuntimeException ignored) {
                // Release failures are swallowed.
            }
        }
    }

    /**
     * Returns true only when no trip is protected.
     */
    static boolean canOpenInstaller(boolean tripProtected) {
        return !tripProtected;
    }
}
