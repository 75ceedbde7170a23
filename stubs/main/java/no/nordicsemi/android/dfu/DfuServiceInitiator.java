package no.nordicsemi.android.dfu;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Stand-in of the Nordic DFU library's initiator and of the lock's firmware receiver (the library is not
 * usable from Maven Central). start reads the firmware zip named by setZip and "sends" its unpacked bytes
 * in chunks, one chunk per main-looper message, reporting progress and then completion to the registered
 * listeners; a missing file, an unreadable one or one that is not a zip with content reports onError.
 */
public class DfuServiceInitiator {

    private static final int CHUNK = 4096;

    private final String mAddress;
    private String mFilePath;

    public DfuServiceInitiator(String deviceAddress) {
        mAddress = deviceAddress;
    }

    // The stand-in reports by address, shows no notification and holds no bond: these three change nothing.
    public DfuServiceInitiator setDeviceName(String name) {
        return this;
    }

    public DfuServiceInitiator setDisableNotification(boolean disableNotification) {
        return this;
    }

    public DfuServiceInitiator setKeepBond(boolean keepBond) {
        return this;
    }

    public DfuServiceInitiator setZip(Uri uri, String path) {
        mFilePath = path != null ? path : uri.getPath();
        return this;
    }

    /**
     * Context and service are ignored and nothing is returned; the Nordic library starts the given
     * service and returns a DfuServiceController.
     */
    public void start(Context context, Class<? extends DfuBaseService> service) {
        new Handler(Looper.getMainLooper()).post(new Transfer());
    }

    private class Transfer implements Runnable {

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private long mStart;
        private long mTotal = -1;
        private long mSent;

        @Override
        public void run() {
            if (mTotal < 0) {
                begin();
                return;
            }
            mSent = Math.min(mTotal, mSent + CHUNK);
            float avgSpeed = mSent / (float) Math.max(1, SystemClock.uptimeMillis() - mStart);
            for (DfuProgressListener l : DfuServiceListenerHelper.LISTENERS) {
                // Both speed arguments get the average, in bytes per millisecond; the Nordic
                // library passes the current speed first.
                l.onProgressChanged(mAddress, (int) (mSent * 100 / mTotal), avgSpeed, avgSpeed, 1, 1);
            }
            if (mSent < mTotal) {
                mHandler.post(this);
                return;
            }
            for (DfuProgressListener l : DfuServiceListenerHelper.LISTENERS) {
                l.onFirmwareValidating(mAddress);
                l.onDeviceDisconnecting(mAddress);
                l.onDfuCompleted(mAddress);
            }
        }

        private void begin() {
            for (DfuProgressListener l : DfuServiceListenerHelper.LISTENERS) {
                l.onDeviceConnecting(mAddress);
                l.onDfuProcessStarting(mAddress);
                l.onEnablingDfuMode(mAddress);
            }
            int error = 0;
            String message = null;
            try {
                mTotal = unpackedSize();
                if (mTotal == 0) {
                    error = DfuBaseService.ERROR_FILE_INVALID;
                    message = "Not a firmware zip: " + mFilePath;
                }
            } catch (IOException e) {
                error = new File(mFilePath).isFile() ? DfuBaseService.ERROR_FILE_IO_EXCEPTION : DfuBaseService.ERROR_FILE_NOT_FOUND;
                message = e.toString();
            }
            if (error != 0) {
                for (DfuProgressListener l : DfuServiceListenerHelper.LISTENERS) {
                    l.onError(mAddress, error, DfuBaseService.ERROR_TYPE_OTHER, message);
                }
                return;
            }
            mStart = SystemClock.uptimeMillis();
            mHandler.post(this);
        }

        private long unpackedSize() throws IOException {
            long size = 0;
            byte[] buffer = new byte[CHUNK];
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(mFilePath))) {
                while (in.getNextEntry() != null) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        size += n;
                    }
                }
            }
            return size;
        }
    }
}
