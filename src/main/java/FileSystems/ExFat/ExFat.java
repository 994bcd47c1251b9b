package FileSystems.ExFat;

import FileSystems.FileSystem;
import FileSystems.Partition;

import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.exfat.ExFatDirectory;
import de.waldheinz.fs.exfat.ExFatEntry;
import de.waldheinz.fs.exfat.ExFatFileSystem;

import java.io.IOException;

/**
 * An exFAT file system found on a partition.
 */
public class ExFat extends FileSystem {

    private final ExFatFileSystem __FileSystem;

    public ExFat(Partition partition, ExFatFileSystem fileSystem) {
        super(partition, "exFAT");
        __FileSystem = fileSystem;
    }

    public ExFatFileSystem FileSystem() {
        return __FileSystem;
    }

    public ExFatDirectory Root() {
        return __FileSystem.getRoot();
    }

    /**
     * The file of that name in the root directory, else a new one of that size.
     */
    public FsFile GetOrCreateFile(String name, long size) throws IOException {
        ExFatEntry entry = Root().getEntry(name);
        if (entry != null) {
            return entry.getFile();
        }
        try {
            return Root().addFile(name, size).getFile();
        } catch (IOException e) {
            throw new ExFatFileCreationException("Cannot create " + name + ": " + e.getMessage());
        }
    }
}
