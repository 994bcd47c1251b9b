/*
 * Reads a disk partition as a file system; ExFatParser may return null.
 */
package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;

public interface IFileSystemParser {

    FileSystem Parse(ATADisk disk, Partition partition) throws ATADeviceException;
}
