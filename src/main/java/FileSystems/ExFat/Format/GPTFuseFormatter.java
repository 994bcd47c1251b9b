/*
 * Writes a GPT holding one partition to a disk exposed as a file through ATADiskFuseFS and
 * attached to a loop device, and returns the partition's range as a Block; no filesystem is
 * created. The partition starts at sector 2048 and its length is the sector count minus 34 minus
 * 2048. Any failure, in the work or in cleanup, is logged and gives null.
 */
package FileSystems.ExFat.Format;

import ATADevices.ATADisk;

import Common.AtolaLogger;
import Common.Block;
import Common.Helper;
import Common.Pair;

import FileSystems.Fuse.ATADiskFuseFS;

import com.google.common.io.Files;

import java.io.IOException;
import java.nio.file.Paths;

public class GPTFuseFormatter {
    
    /**
     * Trims output in place, so the loop device name read from it has no trailing newline; a
     * non-zero exit code is logged and thrown as an IOException.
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
	
    /**
     * Example: a 1,000,000-sector disk gives Block(2048, 997918), whose LBA and LastLBA become the
     * sgdisk start and end.
     */
    private static Block CreateGPTPartitionWholeDisk(String loopDevice, ATADisk disk) throws IOException {
        final String sgdiskClear = "sgdisk --clear %s";
        final String sgdiskClearSuccess = "The operation has completed successfully.";
        final String sgdiskNew = "sgdisk --new 1:%d:%d --typecode 1:0700 %s";
        Pair<Integer, String> res = Run(sgdiskClear, loopDevice);
		
        if(!res.GetSecond().contains(sgdiskClearSuccess)) {
            AtolaLogger.WriteError(sgdiskClear + "\n" + res.GetSecond());
            throw new IOException();
        }
		
        final int GPT_UNUSABLE_SECTORS = 34;
        final long GPT_PARTITION_ALIGNMENT = 2048;
        Block diskRange = new Block(GPT_PARTITION_ALIGNMENT, disk.SectorCount() - GPT_UNUSABLE_SECTORS - GPT_PARTITION_ALIGNMENT);
        RunOrThrow(sgdiskNew, diskRange.LBA(), diskRange.LastLBA(), loopDevice);
        return diskRange;
    }

    /**
     * Returns the partition Block on success, or null when any step or the cleanup throws; the
     * FUSE filesystem is unmounted in finally in both cases.
     */
    public static Block Format(ATADisk disk, String label) throws IOException {
        final String setupLoop = "losetup -f --show \"%s\"";
        final String deleteLoop = "losetup -d %s";
		
        ATADiskFuseFS fuseFs = null;
        String loopDevice = null;

        try {
            fuseFs = new ATADiskFuseFS(disk, Paths.get(Files.createTempDir().getPath()));
            Pair<Integer, String> res = RunOrThrow(setupLoop, fuseFs.FilePath.toString());
            loopDevice = res.GetSecond();
            Block partition = CreateGPTPartitionWholeDisk(loopDevice, disk);
            RunOrThrow(deleteLoop, loopDevice);
	    return partition;
        } catch (Throwable ex) {
            AtolaLogger.WriteError(ex);
        } finally {
            try {
                if (loopDevice != null) {
                    Run(deleteLoop, loopDevice);
                }
		if (fuseFs != null) {
                    fuseFs.unmount();
		}
            } catch(Throwable ex) {
			AtolaLogger.WriteError(ex);
			return null;
            }
	}
	return null;
     }
}
