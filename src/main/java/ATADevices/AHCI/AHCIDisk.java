package ATADevices.AHCI;

import ATADevices.ATADisk;

/**
 * A disk on an AHCI controller port (hardware).
 */
public abstract class AHCIDisk extends ATADisk {
}
