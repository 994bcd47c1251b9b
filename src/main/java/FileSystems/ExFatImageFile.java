package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Commands.WriteSectorsCommand;
import ATADevices.Enums.IOMode;
import ATADevices.ImageFile.ImageFile;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;

import FileSystems.ExFat.ExFATForeginFormatException;
import FileSystems.ExFat.ExFat;
import FileSystems.ExFat.ExFatFileCreationException;

import de.waldheinz.fs.FsFile;
import de.waldheinz.fs.exfat.NodeFile;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Exposes one file on an exFAT file system as a sector-addressed disk. Sector n maps to byte
 * offset n * 512 of that file.
 */
public class ExFatImageFile extends ImageFile {

    // ///////////////////////////////////////////////////////////////////
    // Data members
    // ///////////////////////////////////////////////////////////////////

    /**
     * target filesystem
     */
    private ExFat __ExFat;

    /**
     * True while no file has been opened or created on the file system.
     */
    private boolean __NewFile;

    /**
     * target file
     */
    private FsFile __File;

    // ///////////////////////////////////////////////////////////////////
    // Construction and destruction
    // ///////////////////////////////////////////////////////////////////

    /**
     * No file is opened here. The user of {@link ExFatImageFile} must call
     * {@link ExFatImageFile#OpenOrCreateEmpty(String)} and, for a new file,
     * {@link ExFatImageFile#CreateFromEmpty(long)} afterwards. Otherwise
     * creating read/write commands throws
     * {@link UnsupportedOperationException}.
     *
     * @param underlyingDisk
     *            the disk that hosts the file system
     * @throws ATADeviceException
     *             if {@link ExFatImageFile} cannot get {@link ExFat} from disk
     * @throws IOException
     *             if something goes wrong when opening the device
     */
    public ExFatImageFile(ATADisk underlyingDisk) throws ATADeviceException, IOException {
        super(underlyingDisk);

        // Construction fails unless the underlying disk holds a usable exFAT file system, so a
        // constructed instance starts with one loaded.
        RefreshExfat();
        if (__ExFat == null) {
            throw new ATADeviceException("Cannot get ExFat! on disk");
        }
        __FileName = null;
        // Starts with no file, so the command factories throw until OpenOrCreateEmpty, and for a
        // new file CreateFromEmpty, have been called.
        SetNewFile();
    }

    // ///////////////////////////////////////////////////////////////////
    // Private methods
    // ///////////////////////////////////////////////////////////////////

    private void RefreshExfat() throws ATADeviceException, ExFATForeginFormatException {
        __ExFat = GetExFatOnDisk(__UnderlyingDisk);
    }

    /**
     * Drops the current file and marks the state as new.
     */
    private void SetNewFile() {
        __File = null;
        __NewFile = true;
    }

    /**
     * 
     * @return True if the file name ends with "img"
     */
    private boolean IsGrowing() {
        // Requires __FileName to be set. For example, "disk.img" gives true.
        return __FileName.endsWith("img");

    }

    /**
     * Opens the given file if it exists on the file system and loads its
     * cluster chain.
     * 
     * @param filename
     *            file to check
     * @param refreshExfat
     *            pass true to refresh ExFat filesystem
     * @return length of the file if it exists, -1 if it does not exist, ExFat
     *         is not available or an error occurred.
     */
    private long CheckPrepareGetLength(String filename, boolean refreshExfat) {
        if (filename == null)
            throw new IllegalArgumentException("fileName == null");

        long filelen = -1;

        // Any failure, including a missing file system, becomes -1 rather than an exception.
        // __File may already be assigned when a later step throws.
        try {
            if (refreshExfat) {
                __ExFat = GetExFatOnDisk(__UnderlyingDisk);
            }

            if ((__ExFat != null) && (__ExFat.Root().hasEntry(filename))) {
                if (refreshExfat) {
                    RefreshExfat();
                }
                __File = (NodeFile) __ExFat.Root().getEntry(filename).getFile();
                // The allocated cluster chain is read only once per file object. The file is
                // marked as cached once the chain has been read.
                if (!__File.getIsCached()) {
                    __File.readAllocatedChain();
                    __File.setCached();
                }
                // An existing file is no longer treated as new. The returned length is in bytes.
                __NewFile = false;
                return __File.getLength();
            } else {
                filelen = -1;
            }
        } catch (Throwable t) {
            filelen = -1;
        }

        return filelen;
    }

    // ///////////////////////////////////////////////////////////////////
    // Command factories
    // ///////////////////////////////////////////////////////////////////

    /**
     * Creates a write command that writes into this file.
     */
    public WriteSectorsCommand CreateWriteSectorsCommand(
            CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        // Writes go straight to __File, so a file must be opened or created first.
        if (!HasFile()) {
            throw new UnsupportedOperationException(
                    "File is not created!");
        }
        if (copyBuffer == null)
            throw new IllegalArgumentException("copyBuffer");

        // The timeout argument is not passed on. The command uses its own fixed timeout.
        return new ExFatWriteSectorsCommand(this,
                __File, copyBuffer, LBA, LBCount);
    }

    public WriteSectorsCommand CreateWriteSectorsCommand(
            byte[] byteData, long LBA, int LBCount, int timeout) {
        if (!HasFile()) {
            throw new UnsupportedOperationException(
                    "File is not created!");
        }
        if (byteData == null)
            throw new IllegalArgumentException("byteData");

        return new ExFatWriteSectorsCommand(this,
                __File, byteData, LBA, LBCount);
    }

    public WriteSectorsCommand CreateWriteSectorsCommand(
            ByteBuffer byteBuffer, long LBA, int LBCount, int timeout) {
        if (!HasFile()) {
            throw new UnsupportedOperationException(
                    "File is not created!");
        }
        if (byteBuffer == null)
            throw new IllegalArgumentException("copyBuffer");

        return new ExFatWriteSectorsCommand(this,
                __File, byteBuffer, LBA, LBCount);
    }
    
    /**
     * Creates a read command that reads from this file.
     */
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount,
            IOMode mode, int timeout, boolean useReadLong,
            int allocationCount) {
        if (!HasFile()) {
            throw new UnsupportedOperationException(
                    "File is not created!");
        }
        ExFatReadSectorsCommand command = new ExFatReadSectorsCommand(this,
                __File);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }

    // ///////////////////////////////////////////////////////////////////
    // Public methods
    // ///////////////////////////////////////////////////////////////////

    /**
     * Get ExFat on specified disk
     * 
     * @throws ExFATForeginFormatException
     *             if the disk does not hold exactly one suitable exFAT
     *             partition
     */
    public static ExFat GetExFatOnDisk(ATADisk disk)
            throws ATADeviceException, ExFATForeginFormatException {
        if (disk == null) {
            throw new IllegalArgumentException("disk == null");
        }

        // A disk that is itself an ExFatImageFile reuses its loaded file system instead of being
        // analyzed again.
        if (disk instanceof ExFatImageFile) {
            if (((ExFatImageFile) disk).__ExFat != null) {
                return ((ExFatImageFile) disk).__ExFat;
            }
        }

        // Exactly one file system must be found. Zero or more than one is rejected as a format
        // error.
        FileSystemsWithBootRecords fsb = DiskAnalyzer.Analyze(disk, true);
        if (fsb.FileSystems().length > 1) {
            throw new ExFATForeginFormatException("Device has more than one partition");
        }
        if (fsb.FileSystems().length == 1) {
            FileSystem fs = fsb.FileSystems()[0];
            try {
                // A file system that is not exFAT fails this cast and is reported as a format
                // error.
                ExFat exFat = (ExFat) fs;
                // Only one fixed cluster size is accepted. Any other size is rejected.
                if (exFat.FileSystem().getBootSector().getBytesPerCluster() != 0x2000000) {
                    String message = "Wrong cluster size. Please format disk using 65536 cluster size.";
                    throw new ExFATForeginFormatException(message);
                }
                return exFat;
            } catch (ClassCastException e) {
                AtolaLogger.WriteError(e);
                String message = "No exFAT partition on disk";
                throw new ExFATForeginFormatException(message);
            }
        }
        throw new ExFATForeginFormatException("Device has no partitions");
    }

    /**
     * Used to init {@link ExFatImageFile}. <br/>
     * Also calls to {@link CheckPrepareGetLength(String, boolean)}
     * 
     * @return {@code true} if {@link CheckPrepareGetLength(String, boolean)}
     *         returns -1. This means that user should call to
     *         {@link ExFatImageFile#CreateFromEmpty(long)} before disk io
     *         operations.
     */
    public boolean OpenOrCreateEmpty(String fileName) throws IOException, ATADeviceException {
        if (fileName == null) {
            throw new IllegalArgumentException("fileName == null");
        }
        __FileName = fileName;
        // Uses the already loaded file system without refreshing it. True means the file does not
        // exist or could not be opened, and CreateFromEmpty must follow.
        boolean res = CheckPrepareGetLength(__FileName, false) == -1;

        if (res) {
            SetNewFile();
        }

        return res;
    }

    /**
     * Creates the file on the exFAT file system if no file is open. <br/>
     * It creates exFAT nodes using {@link ExFat#GetOrCreateFile(String, long)}
     * and sets {@link ExFatImageFile#__NewFile} false.
     * 
     * @param fileSize
     *            size of file to be created
     * @throws ExFatFileCreationException
     *             if the created file has a different size
     */
    public void CreateFromEmpty(long fileSize) throws IOException {
        // Does nothing if a file is already open, in which case fileSize is ignored.
        if (!HasFile()) {
            __File = (NodeFile) __ExFat.GetOrCreateFile(__FileName, fileSize);
            __NewFile = false;

            // The returned file's length can differ from the request, so a mismatch is rejected
            // here. By then __File is already set and __NewFile is false.
            if (__File.getLength() != fileSize) {
                throw new ExFatFileCreationException(
                        "Requested size does not match actual size of created file!");
            }
        }
    }

    /**
     * Checks for the current file and prepares it for reading and writing
     * (see {@link CheckPrepareGetLength(String, boolean)} for more details).
     * <br/>
     * Also refreshes {@link ExFat}.
     *
     * @return length of the file, or -1
     * @throws IllegalArgumentException
     *             if fileName is null
     */
    public long CheckPrepareGetLength(String fileName) {
        // This public overload always reloads the file system before looking up the file.
        return CheckPrepareGetLength(fileName, true);
    }

    public boolean IsNewFile() {
        return __NewFile;
    }

    /**
     * @return {@code true} if image file is created and assigned to
     *         {@link ExFatImageFile}.
     */
    public boolean HasFile() {
        return __File != null;
    }

    /**
     * Overrides base property behavior to get actual count of source image file
     * sectors.
     */
    @Override
    public long SectorCount() {
        // No file counts as zero sectors. For example, a length of 1048576 bytes gives 2048
        // sectors. A length that is not a multiple of 512 throws.
        if (__File == null)
            return 0;
        if (__File.getLength() % 512 != 0)
            throw new UnsupportedOperationException("File is not 512 bytes aligned!");
        return (__File.getLength() / 512);
    }

    // ///////////////////////////////////////////////////////////////////
    // Informational overrides
    // ///////////////////////////////////////////////////////////////////

    /**
     * Identifies {@link ExFatImageFile}.
     */
    @Override
    public String GetInformationId() {
        return "ExFatFile";
    }
}
