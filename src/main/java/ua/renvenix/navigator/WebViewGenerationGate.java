package ua.renvenix.navigator;

/**
 * Owns the monotonically increasing identifier of the current WebView page generation.
 *
 * <p>A result tagged with an older generation is rejected once another generation has been
 * opened or the old one retired.</p>
 */
final class WebViewGenerationGate {
    private long currentGeneration;

    /** @return the newly active generation identifier */
    synchronized long openNext() {
        // Generation 0 is never issued, so 0 stays a "none" value that isCurrent rejects.
        if (currentGeneration == Long.MAX_VALUE) {
            throw new IllegalStateException("WebView generation exhausted");
        }
        return ++currentGeneration;
    }

    synchronized boolean isCurrent(long generation) {
        // Any non-positive tag is rejected even before the first openNext.
        return generation > 0 && generation == currentGeneration;
    }

    /**
     * Advances past {@code generation} exactly once.
     *
     * <p>The check and increment are atomic, so retiring the same generation twice advances only once.</p>
     */
    synchronized void retire(long generation) {
        // Only the current generation can be retired; stale or repeated calls do nothing.
        if (!isCurrent(generation)) return;
        if (currentGeneration == Long.MAX_VALUE) {
            throw new IllegalStateException("WebView generation exhausted");
        }
        // After a retire no generation is current until the number moves on, so results from the
        // retired page are rejected.
        currentGeneration++;
    }

    synchronized long current() {
        return currentGeneration;
    }
}
