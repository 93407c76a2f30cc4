/*
 * Rate-limits WebView recoveries: tryAcquire grants at most maxRecoveries within any windowMs
 * span, recording each granted time in a queue and dropping entries once they age out. Refused
 * calls are not recorded. resetForExplicitRelaunch clears the history.
 */
package ua.renvenix.navigator;

import java.util.ArrayDeque;

/** Bounds WebView recovery attempts within a sliding time window. */
final class WebViewRecoveryPolicy {
    static final int DEFAULT_MAX_RECOVERIES = 2;
    static final long DEFAULT_WINDOW_MS = 60_000;

    private final int maxRecoveries;
    private final long windowMs;
    private final ArrayDeque<Long> attempts = new ArrayDeque<>();

    WebViewRecoveryPolicy() {
        this(DEFAULT_MAX_RECOVERIES, DEFAULT_WINDOW_MS);
    }

    WebViewRecoveryPolicy(int maxRecoveries, long windowMs) {
        if (maxRecoveries <= 0 || windowMs <= 0) {
            throw new IllegalArgumentException("Recovery bounds must be positive");
        }
        this.maxRecoveries = maxRecoveries;
        this.windowMs = windowMs;
    }

    /**
     * Expects non-decreasing times, since only the oldest entry at the head is checked. Example
     * with defaults: grants at 0 and 10,000, refuses at 30,000, then grants at 60,000 because
     * 60,000 − 0 ≥ 60,000 removes the first entry. A negative time is always refused.
     */
    synchronized boolean tryAcquire(long nowMs) {
        if (nowMs < 0) return false;
        while (!attempts.isEmpty() && nowMs - attempts.peekFirst() >= windowMs) {
            attempts.removeFirst();
        }
        if (attempts.size() >= maxRecoveries) return false;
        attempts.addLast(nowMs);
        return true;
    }

    synchronized void resetForExplicitRelaunch() {
        attempts.clear();
    }
}
