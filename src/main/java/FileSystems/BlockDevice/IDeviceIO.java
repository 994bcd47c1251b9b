/*
 * Package-private contract for moving a buffer either as whole sectors at an LBA or as part of one
 * sector, each returning an int.
 */
package FileSystems.BlockDevice;

import java.nio.ByteBuffer;

interface IDeviceIO {

    int DoWholeSectors(ByteBuffer buffer, long lba);

    int DoPartialSector(ByteBuffer buffer, long lba, int offsetIntoLba, int len);
}
