package FileSystems;

/**
 * One entry of a boot record's partition table, or a GPT entry (no owner). Start counts from the
 * owner's base: a logical partition's boot sector lies at the owner boot record's LBA + start,
 * while the link to the next extended boot record counts from the offset its boot record got.
 */
public class Partition {

    private final BootRecord __Owner;
    private final byte __SystemId;
    private final long __Start;
    private final long __SectorCount;

    public Partition(BootRecord owner, byte systemId, long start, long sectorCount) {
        __Owner = owner;
        __SystemId = systemId;
        __Start = start;
        __SectorCount = sectorCount;
    }

    public byte SystemId() {
        return __SystemId;
    }

    public long SectorCount() {
        return __SectorCount;
    }

    /**
     * Start plus the offset of the owner boot record: where an extended entry's next boot record
     * lies.
     */
    public long StartingSector() {
        return __Start + (__Owner == null ? 0 : __Owner.Offset());
    }

    /**
     * The owner boot record's own LBA plus start: where the partition's boot sector lies.
     */
    public long RelativeStartingSector() {
        return __Start + (__Owner == null ? 0 : __Owner.LBA());
    }

    /**
     * The absolute start of the outermost extended partition this entry lies in.
     */
    public long AbsoluteSectorOfDosExtendedParentPartition() {
        if (__Owner == null || __Owner.ParentPartition() == null) {
            return StartingSector();
        }
        return __Owner.ParentPartition().AbsoluteSectorOfDosExtendedParentPartition();
    }

    /**
     * Whether the partition lies within the disk.
     */
    public boolean IsValid() {
        return __Owner == null || RelativeStartingSector() + __SectorCount <= __Owner.Disk().SectorCount();
    }

    @Override
    public String toString() {
        return String.format("Partition(type 0x%02X, LBA %d, %d sectors)", __SystemId, RelativeStartingSector(), __SectorCount);
    }
}
