package ATADevices;

import java.util.function.BooleanSupplier;

/**
 * The port a disk is attached to.
 */
public class Channel {

    private static final long ATTACH_WAIT_MILLIS = 10000;

    private final BooleanSupplier __Attached;

    public Channel(BooleanSupplier attached) {
        __Attached = attached;
    }

    /**
     * Polls the port until the device is attached, for at most ten seconds.
     */
    public boolean WaitDeviceAttached() {
        long deadline = System.currentTimeMillis() + ATTACH_WAIT_MILLIS;
        while (!__Attached.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
