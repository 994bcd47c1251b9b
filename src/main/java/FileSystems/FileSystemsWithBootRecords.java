/*
 * Holds the file systems found on a disk together with the boot records they were read through,
 * returning the arrays as given, not copies.
 */
package FileSystems;

public class FileSystemsWithBootRecords {

    private final FileSystem[] __FileSystems;
    private final BootRecord[] __BootRecords;

    public FileSystemsWithBootRecords(FileSystem[] fileSystems, BootRecord[] bootRecords) {
        __FileSystems = fileSystems;
        __BootRecords = bootRecords;
    }

    public FileSystem[] FileSystems() {
        return __FileSystems;
    }

    public BootRecord[] BootRecords() {
        return __BootRecords;
    }
}
