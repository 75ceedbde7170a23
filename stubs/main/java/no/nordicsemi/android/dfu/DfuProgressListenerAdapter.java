package no.nordicsemi.android.dfu;

/**
 * Stand-in of the Nordic DFU library's listener adapter (the library is not usable from Maven Central):
 * every callback does nothing, so a listener overrides only those it needs.
 */
public class DfuProgressListenerAdapter implements DfuProgressListener {

    @Override
    public void onDeviceConnecting(String deviceAddress) {
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
    }
}
