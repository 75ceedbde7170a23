package no.nordicsemi.android.dfu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in of the Nordic DFU library's base service (the library is not usable from Maven Central): the
 * service class an app subclasses and names to DfuServiceInitiator.start. In this stand-in the initiator
 * runs the transfer itself on the main looper, so the service is never started or bound.
 */
public abstract class DfuBaseService extends Service {

    public static final int ERROR_FILE_NOT_FOUND = 0x1001;
    public static final int ERROR_FILE_INVALID = 0x1003;
    public static final int ERROR_FILE_IO_EXCEPTION = 0x1004;
    public static final int ERROR_TYPE_OTHER = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
