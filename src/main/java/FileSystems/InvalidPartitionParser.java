package FileSystems;

import ATADevices.ATADisk;

/**
 * For a partition that does not lie within the disk.
 */
public class InvalidPartitionParser implements IFileSystemParser {

    public static final String NAME = "Invalid partition";

    @Override
    public FileSystem Parse(ATADisk disk, Partition partition) {
        return new FileSystem(partition, NAME);
    }
}
