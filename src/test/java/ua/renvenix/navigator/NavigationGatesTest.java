/*
 * Plain unit tests, with no Android runtime, for the gate and policy classes. NavigationVoiceGate
 * ties voice generations to page loads and lets only the newest opened session of the current
 * safety epoch speak. NavigationUiTransactionGate keeps only the latest issued transaction current
 * until the host is retired. NavigationPermissionPolicy maps permission flags and request counts
 * to the state strings the page receives.
 */
package ua.renvenix.navigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigationGatesTest {
    private static final String TRIP_A = "aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa";
    private static final String TRIP_B = "bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb";

    @Test
    public void voiceGenerationsBelongOnlyToTheirOwnPageLoad() {
        // Generations from base(p) up to, but not including, base(p+1) belong to page p; page 0
        // does not own generation 0.
        long base2 = NavigationVoiceGate.pageGenerationBase(2);
        long base3 = NavigationVoiceGate.pageGenerationBase(3);
        assertTrue(base3 > base2);
        assertTrue(NavigationVoiceGate.belongsToPage(base2 + 1, 2));
        assertTrue(NavigationVoiceGate.belongsToPage(base3 - 1, 2));
        assertFalse(NavigationVoiceGate.belongsToPage(base3, 2));
        assertFalse(NavigationVoiceGate.belongsToPage(base3 - 1, 3));
        assertFalse(NavigationVoiceGate.belongsToPage(0, 0));
    }

    @Test
    public void staleCancelledAndUnopenedGenerationsNeverSpeak() {
        NavigationVoiceGate gate = new NavigationVoiceGate();
        long base = NavigationVoiceGate.pageGenerationBase(1);
        // After cancelThrough(base) the base itself counts as cancelled, so a session cannot open
        // on it.
        gate.cancelThrough(base); // onPageStarted
        long epoch = gate.safetyEpoch();
        assertFalse(gate.openSession(epoch, base));
        // Nothing has been opened yet, so even a generation above the cancelled bound is refused.
        assertFalse(gate.onSpeak(base + 1).isAccepted());

        assertTrue(gate.openSession(epoch, base + 2));
        assertEquals(base + 2, gate.currentGeneration());
        assertFalse(gate.openSession(epoch, base + 1));
        NavigationVoiceGate.Decision first = gate.onSpeak(base + 2);
        // The first accepted utterance of a new generation is flagged as replacing older speech;
        // repeats within the same generation are not.
        assertTrue(first.isAccepted() && first.replacesOlderGeneration());
        NavigationVoiceGate.Decision again = gate.onSpeak(base + 2);
        assertTrue(again.isAccepted() && !again.replacesOlderGeneration());

        assertTrue(gate.openSession(epoch, base + 3));
        assertFalse(gate.onSpeak(base + 2).isAccepted());
        assertTrue(gate.onSpeak(base + 3).replacesOlderGeneration());

        gate.cancelThrough(base + 3);
        // cancelThrough only raises the bound: the later, lower call leaves base + 3 cancelled,
        // while base + 4 lies above it and still opens.
        gate.cancelThrough(base); // a late, lower bound reopens nothing
        assertFalse(gate.isCurrentAndAllowed(base + 3));
        assertFalse(gate.onSpeak(base + 3).isAccepted());
        assertTrue(gate.openSession(epoch, base + 4));
        assertTrue(gate.isCurrentAndAllowed(base + 4));
    }

    @Test
    public void terminalGpsSilencesVoiceAndRefusesSessionsOfTheOldEpoch() {
        NavigationVoiceGate gate = new NavigationVoiceGate();
        long base = NavigationVoiceGate.pageGenerationBase(1);
        long oldEpoch = gate.safetyEpoch();
        assertTrue(gate.openSession(oldEpoch, base + 1));

        // Suspension silences the open session and changes the epoch, so only a session opened
        // with the new safetyEpoch() can speak again.
        gate.suspendForTerminalGps();
        assertFalse(gate.onSpeak(base + 1).isAccepted());
        assertFalse(gate.openSession(oldEpoch, base + 2));
        assertTrue(gate.openSession(gate.safetyEpoch(), base + 2));
        assertTrue(gate.onSpeak(base + 2).isAccepted());
    }

    @Test
    public void transactionIsCurrentUntilSupersededOrHostRetired() {
        NavigationUiTransactionGate gate = new NavigationUiTransactionGate();
        long first = gate.issue(new NavigationEventScope(TRIP_A, 1));
        assertTrue(gate.isCurrent(first, TRIP_A, 1));
        // A transaction is current only for the exact trip and generation it was issued for.
        assertFalse(gate.isCurrent(first, TRIP_A, 2));

        long second = gate.issue(new NavigationEventScope(TRIP_B, 1));
        assertTrue(second > first);
        // A newer transaction supersedes the old one even when its scope is a different trip.
        assertFalse(gate.isCurrent(first, TRIP_A, 1));
        assertTrue(gate.isCurrent(second, TRIP_B, 1));

        gate.retireHost();
        assertFalse(gate.canAcceptTransactions());
        assertFalse(gate.isCurrent(second, TRIP_B, 1));
    }

    @Test
    public void permissionStatesAndSettingsDecision() {
        // With neither permission, a count of 0 or a final true flag still allows asking, while a
        // count of 2 with false leads to denied_settings.
        assertArrayEquals(new String[] {"granted", "approximate", "denied_can_ask",
                        "denied_can_ask", "denied_settings"},
                new String[] {
                        NavigationPermissionPolicy.locationState(true, true, 3, false),
                        NavigationPermissionPolicy.locationState(false, true, 3, false),
                        NavigationPermissionPolicy.locationState(false, false, 0, false),
                        NavigationPermissionPolicy.locationState(false, false, 2, true),
                        NavigationPermissionPolicy.locationState(false, false, 2, false)});
        assertTrue(NavigationPermissionPolicy.shouldOpenLocationSettings(false, true, 1, false));
        assertFalse(NavigationPermissionPolicy.shouldOpenLocationSettings(false, true, 1, true));
        assertFalse(NavigationPermissionPolicy.shouldOpenLocationSettings(true, true, 1, false));
        // Revoked in the settings: the dialog is back.
        assertEquals(0, NavigationPermissionPolicy.reconciledRequestCount(true, false, 4));
        assertEquals(4, NavigationPermissionPolicy.reconciledRequestCount(false, false, 4));

        // With a first argument of 32, a granted state yields not_required instead of granted. A
        // false third flag reads disabled at either value, as does a count of 1 with both flags
        // false.
        assertArrayEquals(new String[] {"not_required", "disabled", "granted", "disabled",
                        "denied_can_ask", "disabled"},
                new String[] {
                        NavigationPermissionPolicy.notificationState(32, true, true, 0, false),
                        NavigationPermissionPolicy.notificationState(32, true, false, 0, false),
                        NavigationPermissionPolicy.notificationState(33, true, true, 0, false),
                        NavigationPermissionPolicy.notificationState(33, true, false, 0, false),
                        NavigationPermissionPolicy.notificationState(33, false, false, 0, false),
                        NavigationPermissionPolicy.notificationState(33, false, false, 1, false)});

        // A decision needs non-empty arrays of permissions and results with the same length.
        assertTrue(NavigationPermissionPolicy.hasPermissionDecision(
                new String[] {"a"}, new int[] {0}));
        assertFalse(NavigationPermissionPolicy.hasPermissionDecision(new String[0], new int[0]));
        assertFalse(NavigationPermissionPolicy.hasPermissionDecision(
                new String[] {"a", "b"}, new int[] {0}));
    }
}
