package ua.renvenix.navigator;

/**
 * Runnable that passes the captured activity, flag array and two long values on to a static method
 * of MainActivity.
 */
public final class MainActivity$$ExternalSyntheticLambda31 implements Runnable {
    public final MainActivity f$0;
    public final boolean[] f$1;
    public final long f$2;
    public final long f$3;

    public MainActivity$$ExternalSyntheticLambda31(MainActivity mainActivity, boolean[] flags, long firstValue, long secondValue) {
        this.f$0 = mainActivity;
        this.f$1 = flags;
        this.f$2 = firstValue;
        this.f$3 = secondValue;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$BWYUicTn6VTG2dYaIegM9G8wrI4(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
