/*
 * Parses one boot-record sector into its used partition entries and keeps where that record sits:
 * its LBA, the partition that led to it, its disk, and an offset that Partition adds to its
 * starts. The offset stays 0 until SetOffsetToAllPartitions is called, so StartingSector on any
 * entry depends on that call coming first.
 */
package FileSystems;

import ATADevices.ATADisk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * A master or extended boot record: four 16-byte partition entries at byte 446, each with the
 * type at +4 and little-endian 32-bit start and sector count at +8 and +12.
 */
public class BootRecord {

    private static final int TABLE_OFFSET = 446;
    private static final int ENTRY_SIZE = 16;
    private static final int ENTRY_COUNT = 4;

    private final long __LBA;
    private final Partition __ParentPartition;
    private final ATADisk __Disk;
    private final Partition[] __Partitions;
    private long __Offset;

    public BootRecord(ByteBuffer sector, long LBA, Partition parentPartition, ATADisk disk) {
        __LBA = LBA;
        __ParentPartition = parentPartition;
        __Disk = disk;

        // The duplicate gives little-endian reads by absolute index without changing the caller's
        // buffer order or position.
        ByteBuffer table = sector.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ArrayList<Partition> partitions = new ArrayList<>();
        for (int i = 0; i < ENTRY_COUNT; i++) {
            // For entry 2: 446 + 2 * 16 = 478, so its type byte is at 482, its start at 486 and
            // its count at 490.
            int entry = TABLE_OFFSET + i * ENTRY_SIZE;
            byte systemId = table.get(entry + 4);
            // A zero type marks an empty slot, so Partitions can hold fewer than four entries.
            if (systemId != 0) {
                // Unsigned conversion keeps starts and counts of 2^31 sectors or more from turning
                // negative.
                partitions.add(new Partition(this, systemId, Integer.toUnsignedLong(table.getInt(entry + 8)),
                        Integer.toUnsignedLong(table.getInt(entry + 12))));
            }
        }
        __Partitions = partitions.toArray(new Partition[0]);
    }

    /**
     * The used entries, in table order.
     */
    public Partition[] Partitions() {
        return __Partitions;
    }

    public void SetOffsetToAllPartitions(long offset) {
        __Offset = offset;
    }

    public long Offset() {
        return __Offset;
    }

    public long LBA() {
        return __LBA;
    }

    public Partition ParentPartition() {
        return __ParentPartition;
    }

    public ATADisk Disk() {
        return __Disk;
    }

    @Override
    public String toString() {
        return "BootRecord(LBA " + __LBA + ", " + __Partitions.length + " partitions)";
    }
}
