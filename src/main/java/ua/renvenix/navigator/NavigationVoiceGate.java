package ua.renvenix.navigator;

/**
 * Decides which voice generation may speak. Each page load owns its own range of generations,
 * the page opens a session for one generation at a time, and a stop cancels every generation up
 * to its bound for good.
 *
 * <p>Called from the JavaScript bridge thread and the UI thread, so all state is guarded by this
 * object's monitor.</p>
 */
final class NavigationVoiceGate {
    // Large enough for any number of sessions in one page load, small enough that the
    // generations of a few million page loads stay exact as JavaScript numbers (below 2^53).
    private static final long GENERATIONS_PER_PAGE = 1_000_000_000L;

    private long currentGeneration;     // generation of the newest opened session; 0 = none
    private long cancelledThrough;      // every generation up to this one is silenced for good
    private long lastSpokenGeneration;  // generation of the last accepted speech; 0 = none
    private boolean sessionOpen;
    // Starts above -1, the value the bridge returns to a document that is not current.
    private long safetyEpoch = 1L;

    static final class Decision {
        private static final Decision REFUSED = new Decision(false, false);
        private static final Decision SAME_GENERATION = new Decision(true, false);
        private static final Decision NEWER_GENERATION = new Decision(true, true);

        private final boolean accepted;
        private final boolean replacesOlderGeneration;

        private Decision(boolean accepted, boolean replacesOlderGeneration) {
            this.accepted = accepted;
            this.replacesOlderGeneration = replacesOlderGeneration;
        }

        boolean isAccepted() { return accepted; }

        /** True for the first accepted speech of a newer generation: older queued text must go. */
        boolean replacesOlderGeneration() { return replacesOlderGeneration; }
    }

    /**
     * The lowest generation of page load {@code webPageGeneration}. onPageStarted cancels through
     * it, so everything of the earlier pages is silenced and the page's sessions use the numbers
     * above it.
     */
    static long pageGenerationBase(long webPageGeneration) {
        // Page load 3 gets base 3,000,000,000 and owns 3,000,000,000 to 3,999,999,999. A zero or
        // negative page generation maps to 0.
        return webPageGeneration <= 0L ? 0L : webPageGeneration * GENERATIONS_PER_PAGE;
    }

    /** Ranges of different page loads never overlap, so a reload never accepts the old page's numbers. */
    static boolean belongsToPage(long generation, long webPageGeneration) {
        if (webPageGeneration <= 0L) return false;
        long base = pageGenerationBase(webPageGeneration);
        // The upper bound is exclusive. For page 3, 3,999,999,999 belongs to it and 4,000,000,000
        // already belongs to page 4.
        return generation >= base && generation - base < GENERATIONS_PER_PAGE;
    }

    synchronized long currentGeneration() {
        return currentGeneration;
    }

    synchronized long safetyEpoch() {
        return safetyEpoch;
    }

    /** Generations up to and including {@code bound} never speak again; a lower bound changes nothing. */
    synchronized void cancelThrough(long bound) {
        // The bound only ever rises, so a late stop carrying an older bound cannot bring cancelled
        // generations back.
        if (bound > cancelledThrough) cancelledThrough = bound;
    }

    /**
     * Opens voice for {@code generation} only if it is newer than every opened session and not
     * cancelled, and only if {@code sessionId} is the current safety epoch: a page that read the
     * epoch before the latest terminal-GPS suspension cannot reopen voice with it.
     */
    synchronized boolean openSession(long sessionId, long generation) {
        // The generation must be strictly above currentGeneration, so after a suspension the same
        // generation cannot reopen even with the new epoch, and the page must open a newer one.
        if (sessionId != safetyEpoch
                || generation <= currentGeneration
                || generation <= cancelledThrough) {
            return false;
        }
        currentGeneration = generation;
        sessionOpen = true;
        return true;
    }

    /** No trusted GPS fix can come: voice stays silent until the page opens a new session. */
    synchronized void suspendForTerminalGps() {
        // Bumping the epoch invalidates every session id read before it, and clearing sessionOpen
        // silences the current generation at once.
        safetyEpoch++;
        sessionOpen = false;
    }

    synchronized Decision onSpeak(long generation) {
        if (!isCurrentAndAllowed(generation)) return Decision.REFUSED;
        // The same generation is accepted again (text queued until the engine is ready comes
        // back here) without dropping what it queued itself.
        if (generation == lastSpokenGeneration) return Decision.SAME_GENERATION;
        // This is recorded only after the checks, so a refused generation never changes which
        // queued text counts as older.
        lastSpokenGeneration = generation;
        return Decision.NEWER_GENERATION;
    }

    /** Only the open session's own generation speaks, and only while it is neither cancelled nor suspended. */
    synchronized boolean isCurrentAndAllowed(long generation) {
        // sessionOpen covers suspension and cancelledThrough covers stops. Either one alone
        // silences the generation.
        return sessionOpen
                && generation == currentGeneration
                && generation > cancelledThrough;
    }
}
