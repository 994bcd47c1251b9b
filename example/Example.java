/*
 * Runs the library end to end on the disk image named by the first argument. It creates that file
 * with a size of 400 x 2048 = 819,200 as FileDisk.Create counts it, formats it, analyzes it, and
 * prints the boot records and file systems it finds. It then writes two sectors through an image
 * file kept on the disk and reads them back. Given two more arguments, it also reads sector 0 of a
 * VeraCrypt volume. Each buffer that ReadSectors returns comes from the shared pool and is freed
 * once its bytes are copied out, and each disk is closed last with its own handle.
 */
import ATADevices.FileDisk;
import ATADevices.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;

import FileSystems.BootRecord;
import FileSystems.DiskAnalyzer;
import FileSystems.ExFat.Format.ExFatFormatter;
import FileSystems.ExFat.VeraCrypt.VeracryptDisk;
import FileSystems.ExFatImageFile;
import FileSystems.FileSystem;
import FileSystems.FileSystemsWithBootRecords;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Runs the library's jobs on a disk image file: format it GPT + exFAT, analyze its partitions,
 * keep an image file on it, and, given a VeraCrypt volume file and its password, read the volume.
 * Usage: Example DISK_IMAGE [VOLUME_FILE PASSWORD]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        FileDisk disk = FileDisk.Create(Paths.get(args[0]), 400L * 2048);

        boolean formatted = ExFatFormatter.Format(disk, "EXAMPLE", 65536, 0);
        System.out.println("Format: " + formatted + ", progress " + ExFatFormatter.Progress(disk) + "%");

        FileSystemsWithBootRecords analysis = DiskAnalyzer.Analyze(disk, true);
        for (BootRecord bootRecord : analysis.BootRecords()) {
            System.out.println("Boot record: " + bootRecord);
        }
        for (FileSystem fileSystem : analysis.FileSystems()) {
            System.out.println("File system: " + fileSystem.Name() + " at LBA " + fileSystem.Partition().RelativeStartingSector()
                    + ", " + fileSystem.Partition().SectorCount() + " sectors");
        }

        ExFatImageFile image = new ExFatImageFile(disk);
        if (image.OpenOrCreateEmpty("example.img")) {
            image.CreateFromEmpty(8L << 20);
        }
        // The text is padded with zero bytes to two 512-byte sectors, because a write refuses a
        // source that holds fewer than LBCount x sector size bytes.
        byte[] text = Arrays.copyOf("Evidence written through ExFatImageFile".getBytes(StandardCharsets.US_ASCII), 2 * 512);
        System.out.println("WriteSectors: " + image.WriteSectors(text, 100, 2));
        CopyBuffer back = image.ReadSectors(100, 2, IOMode.DMA, 20000);
        // The text is 39 characters, so the 40 bytes read include one zero byte of padding, which
        // trim() removes because it drops characters at or below a space.
        byte[] read = new byte[40];
        back.Get(read, 0);
        System.out.println("ReadSectors: " + back.Result() + " \"" + new String(read, StandardCharsets.US_ASCII).trim() + "\"");
        // The pool holds only 32 units, so a buffer that is never freed stays counted against it.
        CopyBufferManager.Instance().Free(back);
        System.out.println("Image file sectors: " + image.SectorCount());

        // The volume file and its password are optional, and both must be given for the volume to
        // be read.
        if (args.length >= 3) {
            VeracryptDisk volume = new VeracryptDisk(new FileDisk(Paths.get(args[1])), args[2]);
            CopyBuffer first = volume.ReadSectors(0, 1, IOMode.DMA, 20000);
            byte[] head = new byte[16];
            first.Get(head, 0);
            System.out.println("VeraCrypt sectors: " + volume.SectorCount() + ", sector 0 starts " + HexFormat.of().formatHex(head));
            CopyBufferManager.Instance().Free(first);
            // Close takes the handle of the device being closed, so each disk passes its own.
            volume.Close(volume.DeviceHandle());
        }
        disk.Close(disk.DeviceHandle());
    }
}
