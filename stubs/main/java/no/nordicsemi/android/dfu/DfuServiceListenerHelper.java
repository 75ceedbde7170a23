package no.nordicsemi.android.dfu;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in of the Nordic DFU library's listener registry (the library is not usable from Maven Central):
 * the progress listeners that every running update reports to.
 */
public class DfuServiceListenerHelper {

    static final List<DfuProgressListener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Unlike the Nordic library, which registers a receiver, context goes unused.
     */
    public static void registerProgressListener(Context context, DfuProgressListener listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void unregisterProgressListener(Context context, DfuProgressListener listener) {
        LISTENERS.remove(listener);
    }
}
