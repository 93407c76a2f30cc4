/*
 * Tracks, under one lock, whether a Ukrainian text-to-speech voice can be used offline, as a chain
 * of engine, locale and voice states plus a spoken test. Callers drive it in order:
 * beginInitialization, then onInitializationResult, then applyVoiceInventory with the engine's
 * voices, then onVoiceSelectionResult once the chosen id has been applied. A test can start only
 * when that chain ends in an offline voice. Each accepted test, and each reset of the chain, bumps
 * a generation number, and callbacks carrying an older number are ignored. snapshot gives readers
 * a copy of all states taken in one locked step.
 */
package ua.renvenix.navigator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class OfflineVoiceReadiness {
    enum EngineState { UNKNOWN, CHECKING, READY, MISSING, ERROR }

    enum LocaleState { UNKNOWN, SUPPORTED, MISSING }

    enum VoiceState { UNKNOWN, OFFLINE, NETWORK_ONLY, MISSING, ERROR }

    enum TestState { NOT_RUN, SPEAKING, SYNTHESIZED_UNCONFIRMED, HEARD, ERROR }

    private static final String UKRAINIAN = "uk";

    /**
     * All mutable state below is read and written only inside synchronized methods, so each
     * callback sees one consistent set of states.
     */
    private EngineState engineState = EngineState.UNKNOWN;
    private LocaleState localeState = LocaleState.UNKNOWN;
    private VoiceState voiceState = VoiceState.UNKNOWN;
    private TestState testState = TestState.NOT_RUN;
    /**
     * Empty means no voice is chosen; only applyVoiceInventory sets a non-empty id.
     */
    private String selectedVoiceId = "";
    /**
     * Bumped on each accepted test and each invalidation, wrapping from Long.MAX_VALUE to 1, so a
     * number handed out earlier stops matching once its test is superseded.
     */
    private long testGeneration;

    /**
     * Normalized voice description: the id is trimmed and cut to 160 chars, the language is
     * reduced to its lower-case primary part, and the country is upper-cased; null inputs become
     * empty strings.
     */
    static final class VoiceCandidate {
        final String id;
        final String language;
        final String country;
        final boolean networkRequired;
        final boolean installed;

        VoiceCandidate(
                final String id,
                final String language,
                final String country,
                final boolean networkRequired,
                final boolean installed
        ) {
            this.id = bounded(id, 160);
            this.language = normalizeLanguage(language);
            this.country = normalizeCountry(country);
            this.networkRequired = networkRequired;
            this.installed = installed;
        }

        private static String normalizeLanguage(final String value) {
            final String normalized = bounded(value, 16).toLowerCase(Locale.ROOT);
            // Cuts at the larger of the first '-' index and the first '_' index, so "uk-UA" and
            // "uk_UA" both give "uk"; when neither appears (both -1), or the cut would fall at 0,
            // the string is kept whole.
            final int dash = Math.max(normalized.indexOf('-'), normalized.indexOf('_'));
            return dash > 0 ? normalized.substring(0, dash) : normalized;
        }

        private static String normalizeCountry(final String value) {
            return bounded(value, 16).toUpperCase(Locale.ROOT);
        }
    }

    /**
     * Outcome of requestTest: whether a test may start, whether a still-speaking earlier test
     * should be stopped first, and the generation the caller must pass to later callbacks.
     */
    static final class TestRequest {
        private final boolean accepted;
        private final boolean stopPrevious;
        private final long generation;

        private TestRequest(final boolean accepted, final boolean stopPrevious, final long generation) {
            this.accepted = accepted;
            this.stopPrevious = stopPrevious;
            this.generation = generation;
        }

        /**
         * A rejection carries the current generation unchanged, so nothing already running is
         * invalidated.
         */
        static TestRequest rejected(final long currentGeneration) {
            return new TestRequest(false, false, currentGeneration);
        }

        static TestRequest accepted(final boolean stopPrevious, final long generation) {
            return new TestRequest(true, stopPrevious, generation);
        }

        boolean isAccepted() {
            return accepted;
        }

        boolean shouldStopPrevious() {
            return stopPrevious;
        }

        long generation() {
            return generation;
        }
    }

    static final class Snapshot {
        final EngineState engine;
        final LocaleState locale;
        final VoiceState voice;
        final TestState test;
        final boolean offlineReady;
        final String selectedVoiceId;
        final long testGeneration;

        private Snapshot(
                final EngineState engine,
                final LocaleState locale,
                final VoiceState voice,
                final TestState test,
                final String selectedVoiceId,
                final long testGeneration
        ) {
            this.engine = engine;
            this.locale = locale;
            this.voice = voice;
            this.test = test;
            // Requires all three states at their good values; for example READY, SUPPORTED and
            // NETWORK_ONLY gives false.
            offlineReady = engine == EngineState.READY
                    && locale == LocaleState.SUPPORTED
                    && voice == VoiceState.OFFLINE;
            this.selectedVoiceId = selectedVoiceId;
            this.testGeneration = testGeneration;
        }
    }

    /**
     * Returns false and changes nothing while a check is running or the engine is already READY,
     * so repeated calls do not restart it; from UNKNOWN, MISSING or ERROR it clears all downstream
     * state and cancels any test.
     */
    synchronized boolean beginInitialization() {
        if (engineState == EngineState.CHECKING || engineState == EngineState.READY) {
            return false;
        }
        engineState = EngineState.CHECKING;
        localeState = LocaleState.UNKNOWN;
        voiceState = VoiceState.UNKNOWN;
        selectedVoiceId = "";
        invalidateTest(TestState.NOT_RUN);
        return true;
    }

    synchronized void onInitializationResult(final boolean engineInstalled, final boolean engineConfigurationCreated) {
        // A result that arrives when no check is pending, such as a second result, is dropped.
        if (engineState != EngineState.CHECKING) {
            return;
        }
        // A missing engine wins over a configuration failure: engineInstalled false gives MISSING
        // whatever the second flag says.
        if (!engineInstalled) {
            engineState = EngineState.MISSING;
        } else if (!engineConfigurationCreated) {
            engineState = EngineState.ERROR;
        } else {
            engineState = EngineState.READY;
        }
        if (engineState != EngineState.READY) {
            localeState = LocaleState.UNKNOWN;
            voiceState = VoiceState.UNKNOWN;
            selectedVoiceId = "";
            invalidateTest(TestState.NOT_RUN);
        }
    }

    /**
     * Returns the id of the chosen voice, or "" when none qualifies; the caller applies that id
     * and reports back through onVoiceSelectionResult.
     */
    synchronized String applyVoiceInventory(
            final boolean languageAvailable,
            final boolean voiceInventoryReadable,
            final List<VoiceCandidate> candidates
    ) {
        if (engineState != EngineState.READY) {
            return "";
        }
        selectedVoiceId = "";
        // A test still speaking keeps its state and generation, so its callbacks still match it
        // and the next request still stops it.
        if (testState != TestState.SPEAKING) testState = TestState.NOT_RUN;
        if (!languageAvailable) {
            localeState = LocaleState.MISSING;
            voiceState = VoiceState.MISSING;
            return "";
        }
        localeState = LocaleState.SUPPORTED;
        // The language is supported but the voices cannot be listed, so the voice state stays
        // UNKNOWN rather than MISSING.
        if (!voiceInventoryReadable) {
            voiceState = VoiceState.UNKNOWN;
            return "";
        }
        final List<VoiceCandidate> ukrainian = new ArrayList<>();
        if (candidates != null) {
            for (VoiceCandidate candidate : candidates) {
                // Compares the normalized language, so "UK", "uk-UA" and " uk_ua " all qualify.
                if (candidate != null && UKRAINIAN.equals(candidate.language)) {
                    ukrainian.add(candidate);
                }
            }
        }
        // Installed offline voices sort first, by country: UA, then no country, then any other;
        // all remaining voices follow. Ties are broken by id so the pick is stable. Example: an
        // installed voice "b" with country PL ranks 2 and an installed voice "a" with no country
        // ranks 1, so "a" is tried first.
        ukrainian.sort(Comparator.comparingInt(OfflineVoiceReadiness::voicePreference)
                .thenComparing(candidate -> candidate.id));
        boolean foundNetworkVoice = false;
        for (VoiceCandidate candidate : ukrainian) {
            // Network voices are never chosen, but seeing one lets the result be NETWORK_ONLY
            // instead of MISSING.
            if (candidate.networkRequired) {
                foundNetworkVoice = true;
                continue;
            }
            // An offline voice that is not installed or has an empty id is skipped.
            if (candidate.installed && !candidate.id.isEmpty()) {
                selectedVoiceId = candidate.id;
                voiceState = VoiceState.OFFLINE;
                return selectedVoiceId;
            }
        }
        // Also reached for a null or empty candidate list, which yields MISSING.
        voiceState = foundNetworkVoice ? VoiceState.NETWORK_ONLY : VoiceState.MISSING;
        return "";
    }

    synchronized void onVoiceSelectionResult(final String voiceId, final boolean accepted) {
        // Ignores replies about any voice other than the current pick; the incoming id gets the
        // same trimming and 160-char bound as candidate ids before comparison.
        if (voiceState != VoiceState.OFFLINE || !selectedVoiceId.equals(bounded(voiceId, 160))) {
            return;
        }
        // Acceptance needs no change because the voice is already OFFLINE; rejection drops the
        // voice and invalidates any test.
        if (!accepted) {
            selectedVoiceId = "";
            voiceState = VoiceState.ERROR;
            invalidateTest(TestState.NOT_RUN);
        }
    }

    synchronized void onVoiceConfigurationError() {
        if (engineState != EngineState.READY) {
            return;
        }
        // The locale goes back to UNKNOWN rather than MISSING, and the voice becomes ERROR.
        localeState = LocaleState.UNKNOWN;
        voiceState = VoiceState.ERROR;
        selectedVoiceId = "";
        invalidateTest(TestState.NOT_RUN);
    }

    /**
     * Rejected while navigation speech is playing or the chain is not offline-ready, which here
     * also needs a non-empty voice id. When a test is still SPEAKING, stopPrevious tells the
     * caller to stop it; the new generation already makes that test's callbacks stale.
     */
    synchronized TestRequest requestTest(final boolean navigationSpeaking) {
        if (navigationSpeaking || !isOfflineReadyLocked()) {
            return TestRequest.rejected(testGeneration);
        }
        final boolean stopPrevious = testState == TestState.SPEAKING;
        testGeneration = nextGeneration(testGeneration);
        testState = TestState.SPEAKING;
        return TestRequest.accepted(stopPrevious, testGeneration);
    }

    synchronized void onSynthesisRequestResult(final long generation, final boolean accepted) {
        if (!isCurrentSpeaking(generation)) {
            return;
        }
        // A refused synthesis request ends the test as ERROR; an accepted one stays SPEAKING until
        // an utterance callback arrives.
        if (!accepted) {
            testState = TestState.ERROR;
        }
    }

    synchronized void onUtteranceDone(final long generation) {
        if (!isCurrentSpeaking(generation)) {
            return;
        }
        // Done means only that synthesis finished; whether the user heard it waits for
        // confirmHeard.
        testState = TestState.SYNTHESIZED_UNCONFIRMED;
    }

    synchronized void onUtteranceError(final long generation) {
        if (!isCurrentSpeaking(generation)) {
            return;
        }
        testState = TestState.ERROR;
    }

    synchronized boolean confirmHeard(final long generation) {
        // Succeeds only for the current generation after an utterance completed; for example,
        // confirming generation 4 after a new test moved it to 5 returns false.
        if (generation != testGeneration || testState != TestState.SYNTHESIZED_UNCONFIRMED) {
            return false;
        }
        testState = TestState.HEARD;
        return true;
    }

    synchronized boolean cancelTest() {
        // Generation is bumped even when no test is running; the return value tells the caller
        // whether audio may need stopping.
        final boolean wasSpeaking = testState == TestState.SPEAKING;
        invalidateTest(TestState.NOT_RUN);
        return wasSpeaking;
    }

    synchronized boolean onRouteStarted() {
        // A starting route cancels any test in the same way.
        return cancelTest();
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(
                engineState,
                localeState,
                voiceState,
                testState,
                selectedVoiceId,
                testGeneration
        );
    }

    private boolean isCurrentSpeaking(final long generation) {
        return generation == testGeneration && testState == TestState.SPEAKING;
    }

    /**
     * Called only from synchronized methods, so the lock is already held.
     */
    private boolean isOfflineReadyLocked() {
        return engineState == EngineState.READY
                && localeState == LocaleState.SUPPORTED
                && voiceState == VoiceState.OFFLINE
                && !selectedVoiceId.isEmpty();
    }

    private void invalidateTest(final TestState terminalState) {
        // Bumping first makes every outstanding generation stale together with the state change.
        testGeneration = nextGeneration(testGeneration);
        testState = terminalState;
    }

    private static long nextGeneration(final long current) {
        // Wraps to 1, so the starting value 0 is never handed out again.
        return current == Long.MAX_VALUE ? 1 : current + 1;
    }

    /**
     * Lower ranks sort first: 0 for an installed offline UA voice, 1 for one without a country, 2
     * for any other country, and 10 for uninstalled or network voices.
     */
    private static int voicePreference(final VoiceCandidate candidate) {
        if (!candidate.installed || candidate.networkRequired) {
            return 10;
        }
        if ("UA".equals(candidate.country)) {
            return 0;
        }
        if (candidate.country.isEmpty()) {
            return 1;
        }
        return 2;
    }

    /**
     * Null becomes ""; otherwise the value is trimmed and cut to maxLength chars, so "  abc  "
     * with a limit of 2 gives "ab".
     */
    private static String bounded(final String value, final int maxLength) {
        if (value == null) {
            return "";
        }
        final String trimmed = value.trim();
        return trimmed.length() > maxLength ? trimmed.substring(0, maxLength) : trimmed;
    }
}
