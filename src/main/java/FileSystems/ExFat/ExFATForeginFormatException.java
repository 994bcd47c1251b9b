package FileSystems.ExFat;

import ATADevices.ATADeviceException;

/**
 * The disk does not hold the one exFAT partition that is expected.
 */
public class ExFATForeginFormatException extends ATADeviceException {

    public ExFATForeginFormatException(String message) {
        super(message);
    }
}
