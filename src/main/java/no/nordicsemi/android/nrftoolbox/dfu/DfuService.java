package no.nordicsemi.android.nrftoolbox.dfu;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The app's firmware update service, declared in the manifest: YDBleManager names it when it starts an
 * update and looks for it among the running services. The transfer itself is the DFU library's.
 */
public class DfuService extends DfuBaseService {
}
