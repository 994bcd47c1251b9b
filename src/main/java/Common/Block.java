/*
 * An immutable run of sectors, compared by both its start and its count.
 */
package Common;

/**
 * A run of Count sectors starting at LBA.
 */
public class Block {

    private final long __LBA;
    private final long __Count;

    public Block(long LBA, long count) {
        __LBA = LBA;
        __Count = count;
    }

    public long LBA() {
        return __LBA;
    }

    public long Count() {
        return __Count;
    }

    /**
     * The last sector is inclusive, so Block(100, 8) ends at 107 and a count of 0 gives 99.
     */
    public long LastLBA() {
        return __LBA + __Count - 1;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block && ((Block) other).__LBA == __LBA && ((Block) other).__Count == __Count;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping equal blocks in the same hash
        // bucket.
        return Long.hashCode(__LBA) * 31 + Long.hashCode(__Count);
    }

    @Override
    public String toString() {
        return "Block(" + __LBA + ", " + __Count + ")";
    }
}
