package no.nordicsemi.android.dfu;

/**
 * Stand-in of the Nordic DFU library's progress listener (the library is not usable from Maven Central):
 * the callbacks of a firmware update, all called on the main thread.
 */
public interface DfuProgressListener {

    void onDeviceConnecting(String deviceAddress);

    void onDfuProcessStarting(String deviceAddress);

    void onEnablingDfuMode(String deviceAddress);

    void onFirmwareValidating(String deviceAddress);

    void onDeviceDisconnecting(String deviceAddress);

    void onDfuCompleted(String deviceAddress);

    void onDfuAborted(String deviceAddress);

    void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal);

    void onError(String deviceAddress, int error, int errorType, String message);
}
