/*
 * Formats a disk as exFAT inside a GPT partition that starts at sector 2048 and ends 34 sectors
 * before the disk's end. The disk is exposed as a file through ATADiskFuseFS; a loop device on
 * that file is used to write the GPT and then detached, and kpartx maps the new partition for
 * mkfs.exfat. Cleanup in finally removes the mapping, detaches any loop device and unmounts the
 * FUSE filesystem, in that order. Shell commands run through Helper.RunShellCommandFull, whose
 * pair holds the exit code and the output.
 */
package FileSystems.ExFat.Format;

import ATADevices.ATADisk;

import Common.AtolaLogger;
import Common.Helper;
import Common.Pair;

import FileSystems.Fuse.ATADiskFuseFS;

import com.google.common.io.Files;

import java.io.IOException;
import java.nio.file.Paths;

public class ExFatGPTFormatter {
    
    /**
     * Trims the output in place before use, so callers get a loop device name without a trailing
     * newline; a non-zero exit code is logged and thrown as an IOException.
     */
    private static Pair<Integer, String> RunOrThrow(String format, Object... params) throws IOException {
        String cmd = String.format(format, params);
        Pair<Integer, String> res = Helper.RunShellCommandFull(cmd);
        res.SetSecond(res.GetSecond().trim());
        if(res.GetFirst() != 0) {
            AtolaLogger.WriteError(cmd + "\n" + res.GetSecond());
            throw new IOException();
        }
        return res;
    }
    
    private static Pair<Integer, String> Run(String format, Object... params) {
        String cmd = String.format(format, params);
        return Helper.RunShellCommandFull(cmd);
    }

    // escapes characters that are special inside a double-quoted shell argument
    private static String EscapeForDoubleQuotes(String value) {
        if(value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }
	
    /**
     * sgdisk --clear is judged by its success text, not its exit code. Example: a 1,000,000-sector
     * disk gets partition 1 from sector 2048 to 999,966.
     */
    private static void CreateGPTPartition(String loopDevice, ATADisk disk) throws InterruptedException, IOException {
        final int gptUnusableSectors = 34;
        final int usualPartitionAlignment = 2048;
        final String sgdiskClear = "sgdisk --clear %s";
        final String sgdiskClearSuccess = "The operation has completed successfully.";
        final String sgdiskNew = "sgdisk --new 1:%d:%d --typecode 1:0700 %s";
        Pair<Integer, String> res = Run(sgdiskClear, loopDevice);
		
        if(!res.GetSecond().contains(sgdiskClearSuccess)) {
            AtolaLogger.WriteError(sgdiskClear + "\n" + res.GetSecond());
            throw new IOException();
        }
		
        RunOrThrow(sgdiskNew, usualPartitionAlignment, disk.SectorCount() - gptUnusableSectors, loopDevice);
    }
	
    /**
     * Returns true once mkfs.exfat succeeds and cleanup completes; any exception is logged and
     * gives false, and an exception during cleanup also returns false from finally.
     */
    public static boolean FormatWithGPTAndFuse(ATADisk disk, String label, int sectorsPerCluster) throws IOException {
	final String setupLoop = "losetup -f --show \"%s\"";
	final String deleteLoop = "losetup -d %s";
	final String mkfsExfat = "mkfs.exfat -n \"%s\" -s %d %s";
	final String kpartx = "kpartx -asv \"%s\"";
	final String removeMapping = "dmsetup remove -f %s";
		
        ATADiskFuseFS fuseFs = null;
	String loopDevice = null;
        String partitionDevice = null;

        try {
            fuseFs = new ATADiskFuseFS(disk, Paths.get(Files.createTempDir().getPath()));
            Pair<Integer, String> res = RunOrThrow(setupLoop, fuseFs.FilePath.toString());
            loopDevice = res.GetSecond();
            CreateGPTPartition(loopDevice, disk);
            // The loop device is detached before kpartx runs, and kpartx then sets up its own
            // loop device and mapping of the file.
            RunOrThrow(deleteLoop, loopDevice);
            // Cleared so finally does not detach the same device again.
            loopDevice = null;
            res = RunOrThrow(kpartx, fuseFs.FilePath.toString());
            // kpartx names the mapping and the loop device it set up.
            Pair<String, String> mapping = ExFatFormatter.ExtractFromKpartxOutput(res.GetSecond());
            partitionDevice = mapping.GetFirst();
            loopDevice = mapping.GetSecond();
            RunOrThrow(mkfsExfat, EscapeForDoubleQuotes(label), sectorsPerCluster, partitionDevice);
	    return true;
        } catch (Throwable ex) {
            AtolaLogger.WriteError(ex);
        } finally {
            try {
                // Cleanup undoes setup in reverse: the mapping first, then the loop device under
                // it, then the FUSE mount.
                if (partitionDevice != null) {
                    Run(removeMapping, partitionDevice);
                }
                if (loopDevice != null) {
                    Run(deleteLoop, loopDevice);
                }
		if (fuseFs != null) {
                    fuseFs.unmount();
		}
            } catch(Throwable ex) {
			AtolaLogger.WriteError(ex);
			return false;
            }
	}
	return false;
     }
}
