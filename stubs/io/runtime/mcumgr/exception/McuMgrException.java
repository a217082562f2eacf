// Replacement for mcumgr's McuMgrException (the library is not served): a failed image check or
// request.
package io.runtime.mcumgr.exception;

public class McuMgrException extends Exception {

    public McuMgrException(String message) {
        super(message);
    }
}
