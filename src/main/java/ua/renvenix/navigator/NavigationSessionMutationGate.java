package ua.renvenix.navigator;

import java.util.function.BooleanSupplier;

/**
 * Runs a change of the stored navigation session under the lock of the native navigation
 * transactions, so it never interleaves with a trip start, resume or finish.
 */
final class NavigationSessionMutationGate {
    private final Object lock;

    NavigationSessionMutationGate(Object lock) {
        // This fails at construction because a null lock would otherwise surface only as a
        // NullPointerException on the first run.
        if (lock == null) throw new IllegalArgumentException("lock");
        this.lock = lock;
    }

    /** @return the mutation's own result */
    boolean run(BooleanSupplier mutation) {
        synchronized (lock) {
            return mutation.getAsBoolean();
        }
    }
}
