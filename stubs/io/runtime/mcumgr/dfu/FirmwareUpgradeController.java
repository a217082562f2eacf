// Replacement for mcumgr's FirmwareUpgradeController (the library is not served): controls a
// running upgrade.
package io.runtime.mcumgr.dfu;

public interface FirmwareUpgradeController {

    void cancel();
}
