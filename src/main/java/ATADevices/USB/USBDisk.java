package ATADevices.USB;

import ATADevices.ATADisk;

/**
 * A disk behind a USB bridge (hardware).
 */
public abstract class USBDisk extends ATADisk {
}
