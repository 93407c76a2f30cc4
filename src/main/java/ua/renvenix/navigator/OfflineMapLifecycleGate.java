/*
 * Orders a trip pin against deferred release or startup-cleanup work using a generation counter.
 * Each pin and each runIfCurrent that gets past its checks bump the counter. A ticket captured
 * earlier runs its operation only if the counter is unchanged and no pin is held. Every method
 * locks the gate, so a ticket's check and its operation run under one lock.
 */
package ua.renvenix.navigator;

final class OfflineMapLifecycleGate {
    enum Boundary { RELEASE, STARTUP_CLEANUP }

    static final class Ticket {
        final long generation;
        final Boundary boundary;

        private Ticket(long generation, Boundary boundary) {
            this.generation = generation;
            this.boundary = boundary;
        }
    }

    interface CheckedSupplier<T> { T get() throws Exception; }
    interface CheckedOperation { void run() throws Exception; }

    private boolean currentProcessTripPinned;
    private long generation;

    synchronized <T> T pin(CheckedSupplier<T> creator) throws Exception {
        // The creator runs first, so one that throws leaves neither the pin flag nor the
        // generation changed.
        T pin = creator.get();
        currentProcessTripPinned = true;
        generation++;
        return pin;
    }

    synchronized Ticket captureRelease() {
        currentProcessTripPinned = false;
        return new Ticket(generation, Boundary.RELEASE);
    }

    synchronized Ticket captureStartupCleanup() {
        if (currentProcessTripPinned) return null;
        return new Ticket(generation, Boundary.STARTUP_CLEANUP);
    }

    /**
     * The finally bump makes each ticket work at most once, even when the operation throws.
     * Example: a ticket taken at generation 3 returns false once a pin has moved the counter to 4.
     */
    synchronized boolean runIfCurrent(Ticket ticket, CheckedOperation operation) throws Exception {
        if (ticket == null || ticket.generation != generation) return false;
        if (currentProcessTripPinned) return false;
        try {
            operation.run();
        } finally {
            generation++;
        }
        return true;
    }

    synchronized boolean hasCurrentProcessTripPin() { return currentProcessTripPinned; }
}
