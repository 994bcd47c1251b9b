/*
 * Pairs a partition with a file-system name; the unknown and invalid parsers return it as is, and
 * ExFat extends it with an opened volume.
 */
package FileSystems;

/**
 * What a parser gives for a partition.
 */
public class FileSystem {

    private final Partition __Partition;
    private final String __Name;

    public FileSystem(Partition partition, String name) {
        __Partition = partition;
        __Name = name;
    }

    public Partition Partition() {
        return __Partition;
    }

    public String Name() {
        return __Name;
    }

    @Override
    public String toString() {
        return __Name + " on " + __Partition;
    }
}
