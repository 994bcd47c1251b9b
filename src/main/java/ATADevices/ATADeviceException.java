/*
 * A checked exception that carries only a message, declared by the disk's ReadSectors and
 * WriteSectors.
 */
package ATADevices;

public class ATADeviceException extends Exception {

    public ATADeviceException(String message) {
        super(message);
    }
}
