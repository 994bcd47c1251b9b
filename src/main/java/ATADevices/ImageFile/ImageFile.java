package ATADevices.ImageFile;

import ATADevices.ATADisk;
import ATADevices.ComplexAtaDisk;

/**
 * A disk image kept as a file on another disk.
 */
public abstract class ImageFile extends ComplexAtaDisk {

    protected String __FileName;

    protected ImageFile(ATADisk underlyingDisk) {
        super(underlyingDisk, "ImageFile");
    }
}
