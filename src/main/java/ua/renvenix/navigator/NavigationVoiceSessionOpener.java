package ua.renvenix.navigator;

/**
 * Runnable that passes the captured activity, result array, session id and page generation on to
 * MainActivity.openVoiceGateSession.
 */
public final class NavigationVoiceSessionOpener implements Runnable {
    public final MainActivity activity;
    /**
     * The array is stored by reference, not copied, so the creator and openVoiceGateSession see
     * the same array.
     */
    public final boolean[] opened;
    public final long sessionId;
    public final long pageGeneration;

    public NavigationVoiceSessionOpener(MainActivity mainActivity, boolean[] opened, long sessionId, long pageGeneration) {
        this.activity = mainActivity;
        this.opened = opened;
        this.sessionId = sessionId;
        this.pageGeneration = pageGeneration;
    }

    @Override
    public final void run() {
        // The fields are forwarded unchanged. Which thread runs this depends on where the Runnable
        // is posted.
        MainActivity.openVoiceGateSession(this.activity, this.opened, this.sessionId, this.pageGeneration);
    }
}
