/*
 * An ATADeviceException carrying a message, for errors in the VeraCrypt package.
 */
package FileSystems.ExFat.VeraCrypt;

import ATADevices.ATADeviceException;

public class VeracryptException extends ATADeviceException {

    public VeracryptException(String message) {
        super(message);
    }
}
