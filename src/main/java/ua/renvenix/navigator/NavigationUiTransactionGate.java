package ua.renvenix.navigator;

/**
 * Numbers the native navigation transactions (start, resume, finish) so that the UI-thread half
 * of a transaction runs only if no newer transaction was issued meanwhile and the activity still
 * hosts the page.
 *
 * <p>MainActivity calls it under its transaction lock; the methods are synchronized as well so
 * the gate is safe on its own.</p>
 */
final class NavigationUiTransactionGate {
    private long latestGeneration;      // 0 = nothing issued yet
    private NavigationEventScope latestScope;
    private boolean retired;

    /** A new generation, strictly above every earlier one, that supersedes them all. */
    synchronized long issue(NavigationEventScope scope) {
        // The gate refuses to wrap, because an overflowed generation would fall below earlier ones
        // and break the strictly increasing rule.
        if (latestGeneration == Long.MAX_VALUE) {
            throw new IllegalStateException("navigation transaction generation exhausted");
        }
        latestScope = scope;
        return ++latestGeneration;
    }

    /** True only for the newest issued generation, for the trip it was issued for, on a live host. */
    synchronized boolean isCurrent(long generation, String tripId, long tripGeneration) {
        // A generation of 0 is never issued, so it is never current, even before the first issue
        // when latestGeneration is still 0.
        return !retired
                && generation > 0L
                && generation == latestGeneration
                && latestScope != null
                && latestScope.matches(tripId, tripGeneration);
    }

    synchronized boolean canAcceptTransactions() {
        return !retired;
    }

    /** onDestroy: nothing issued before is current any more and no new transaction is accepted. */
    synchronized void retireHost() {
        retired = true;
    }
}
