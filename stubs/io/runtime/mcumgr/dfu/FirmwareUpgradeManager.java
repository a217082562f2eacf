// Replacement for mcumgr's FirmwareUpgradeManager (the library is not served): checks that the data
// is an MCUboot image, uploads it in chunks through the transport, then runs the steps of the mode,
// reporting every change to the callback on the main looper.
package io.runtime.mcumgr.dfu;

import android.os.Handler;
import android.os.Looper;

import io.runtime.mcumgr.ble.McuMgrBleTransport;
import io.runtime.mcumgr.exception.McuMgrException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirmwareUpgradeManager implements FirmwareUpgradeController {

    public enum Mode { TEST_ONLY, CONFIRM_ONLY, TEST_AND_CONFIRM }

    public enum State { NONE, VALIDATE, UPLOAD, TEST, RESET, CONFIRM, SUCCESS }

    private static final int IMAGE_MAGIC = 0x96f3b83d;
    private static final int CHUNK_SIZE = 256;

    private final McuMgrBleTransport transport;
    private final FirmwareUpgradeCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int estimatedSwapTime;
    private Mode mode = Mode.TEST_AND_CONFIRM;
    private State state = State.NONE;
    private byte[] image;
    private int sent;

    public FirmwareUpgradeManager(McuMgrBleTransport transport, FirmwareUpgradeCallback callback) {
        this.transport = transport;
        this.callback = callback;
    }

    public void setEstimatedSwapTime(int milliseconds) {
        estimatedSwapTime = milliseconds;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** The header's size (uint16 at 8) and the image's size (uint32 at 12) must fit in the data. */
    public void start(byte[] data) throws McuMgrException {
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 16 || header.getInt(0) != IMAGE_MAGIC
                || (header.getShort(8) & 0xffff) + (header.getInt(12) & 0xffffffffL) > data.length) {
            throw new McuMgrException("Not an MCUboot image");
        }
        image = data;
        sent = 0;
        state = State.NONE;
        handler.post(() -> {
            callback.onUpgradeStarted(this);
            setState(State.VALIDATE);
            setState(State.UPLOAD);
            handler.post(this::uploadNext);
        });
    }

    private void uploadNext() {
        int length = Math.min(CHUNK_SIZE, image.length - sent);
        try {
            transport.send(image, sent, length);
        } catch (McuMgrException e) {
            callback.onUpgradeFailed(state, e);
            return;
        }
        sent += length;
        callback.onUploadProgressChanged(sent, image.length, System.currentTimeMillis());
        if (sent < image.length) {
            handler.post(this::uploadNext);
        } else if (mode == Mode.TEST_ONLY) {
            runSteps(new State[] {State.TEST, State.RESET}, 0);
        } else if (mode == Mode.CONFIRM_ONLY) {
            runSteps(new State[] {State.CONFIRM, State.RESET}, 0);
        } else {
            runSteps(new State[] {State.TEST, State.RESET, State.CONFIRM}, 0);
        }
    }

    /** Each step is a change of state; the device takes the estimated swap time to reset. */
    private void runSteps(State[] steps, int index) {
        if (index == steps.length) {
            setState(State.SUCCESS);
            callback.onUpgradeCompleted();
            return;
        }
        setState(steps[index]);
        handler.postDelayed(() -> runSteps(steps, index + 1), steps[index] == State.RESET ? estimatedSwapTime : 0);
    }

    private void setState(State newState) {
        State prevState = state;
        state = newState;
        callback.onStateChanged(prevState, newState);
    }

    @Override
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        callback.onUpgradeCanceled(state);
    }
}
