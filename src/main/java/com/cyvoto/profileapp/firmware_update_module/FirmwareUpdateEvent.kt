/*
 * Maps each firmware update stage to a fixed event name string.
 */
package com.cyvoto.profileapp.firmware_update_module

enum class FirmwareUpdateEvent(val eventName: String) {
    DEVICE_SEARCH_STARTED("DeviceSearchStarted"),
    UPDATE_STARTED("FirmwareUpdateStarted"),
    UPDATE_PROGRESS("FirmwareUpdateProgress"),
    UPDATE_COMPLETED("FirmwareUpdateCompleted"),
    UPDATE_FAILED("FirmwareUpdateFailed"),
    UPDATE_CANCELLED("FirmwareUpdateCancelled"),
    RESTORED("FirmwareUpdateRestored"),
    INTERRUPTED("FirmwareUpdateInterrupted"),
    STATE_CHANGED("FirmwareUpdateStateChanged");

    companion object {
        /**
         * Returns the same value as eventName, giving callers a companion-level way to get the
         * string.
         */
        fun from(event: FirmwareUpdateEvent): String {
            return event.eventName
        }
    }
}
