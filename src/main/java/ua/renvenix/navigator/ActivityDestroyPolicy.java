/*
 * Ends a running native trip on destroy only when it isn't kept for recreation.
 */
package ua.renvenix.navigator;

final class ActivityDestroyPolicy {
    private ActivityDestroyPolicy() {}

    static boolean shouldTerminateNativeTrip(boolean nativeTripRunning, boolean keepForRecreate) {
        return nativeTripRunning && !keepForRecreate;
    }
}
