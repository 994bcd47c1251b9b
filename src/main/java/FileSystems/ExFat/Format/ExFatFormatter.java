/*
 * Formats a 512-byte-sector disk as one exFAT partition by exposing the disk as a file through
 * ATADiskFuseFS and running losetup, sgdisk, kpartx and mkfs.exfat on that file. Format runs the
 * work on a one-thread executor and blocks until it ends, while a per-disk map lets Progress and
 * Abort reach the same formatter from other threads. The format first zeroes the MBR and both GPT
 * areas, then writes a GPT with one partition over the whole disk, then creates the filesystem in
 * that partition. Progress comes from byte counts that the FUSE layer reports to a shared
 * notification object.
 */
package FileSystems.ExFat.Format;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.USB.USBDisk;

import Common.AtolaLogger;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Pair;
import Common.ShellHelper;

import FileSystems.Fuse.ATADiskFuseFS;

import com.google.common.io.Files;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExFatFormatter {
    
        /**
         * Holds the latest formatter started per disk; Format replaces any earlier entry for the
         * same disk, so Progress and Abort see the newest run.
         */
        private static ConcurrentHashMap<ATADisk, ExFatFormatter> __DiskMap = new ConcurrentHashMap<ATADisk, ExFatFormatter>();
    
        /**
         * Runs only this formatter's one task; Abort shuts it down to interrupt the format.
         */
        private ExecutorService __Executor;
	
	/**
	 * Passed to each ATADiskFuseFS this formatter creates, so its byte count grows with writes
	 * made through the FUSE file.
	 */
	private ReadWriteNotification __Notification = new ReadWriteNotification();
    
	private ExFatFormatter(ExecutorService executor) {
		__Executor = executor;
	}
    
        /**
         * Blocks the caller until the format finishes and returns its result; returns false if the
         * disk does not use 512-byte sectors or if waiting on the task throws.
         */
        public static boolean Format(final ATADisk disk, final String label, final int sectorsPerCluster, final long firstErrorLba) {
            if(disk.SectorSize() != 512) {
                return false;
            }
            ExecutorService executor = Executors.newSingleThreadExecutor();
            final ExFatFormatter formatter = new ExFatFormatter(executor);
            // Registered before the task starts so Progress and Abort can find it while it runs.
            __DiskMap.put(disk, formatter);	
            Future<Boolean> future = executor.submit(new Callable<Boolean>(){
                @Override
                public Boolean call() {
                return formatter.FormatInternal(disk, label, sectorsPerCluster, firstErrorLba);
                }
            });
            try {
                return future.get();
            } catch (Throwable ex) {
                AtolaLogger.WriteError(ex);
            } finally {
                // The executor's one thread ends once the format has run, so it keeps no JVM alive.
                executor.shutdown();
            }
            return false;
        }
	
	/**
	 * Interrupts the running format and waits for it to stop, then zeroes the MBR and both GPT
	 * areas so no half-written table is left. Wipe errors are only logged.
	 */
	public static void Abort(ATADisk disk) {
		ExFatFormatter formatter = __DiskMap.get(disk);
                if(formatter != null) {
                    formatter.Abort();
                    try {
                        formatter.WipeOldGpt(disk);
                    } catch (Throwable ex) {
                        AtolaLogger.WriteError(ex);
                    }
                }
	}
	
	public static int Progress(ATADisk disk) {
		ExFatFormatter formatter = __DiskMap.get(disk);
		if (formatter != null) {
			// expected number of bytes written by a full format
			final long BYTES_TO_WRITE = 33765000L;
			// Example: 16,882,500 bytes written gives round(100 * 16882500 / 33765000) = 50; any
			// count past the expected total is clamped to 100 below.
			int progress = (int)Math.round(100.0 * formatter.__Notification.TotalBytesWritten / BYTES_TO_WRITE);
			if(progress >= 100) {
				return 100;
			}
			return progress;
		}
		return 0;
	}
	
	private void Abort() {
		// Interrupts the format thread; shutdownNow returns without waiting for it to stop.
		__Executor.shutdownNow();
		// An interrupted shell command still runs to its end, so the wipe waits for the format to
		// stop; none of its writes can then land after the wipe.
		try {
			__Executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag for the caller; the wipe in Abort then runs without
			// having waited.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Zeroes sectors 0 to 33 and the last 33 sectors. A failed write throws IOException unless the
	 * disk is a USB disk that attaches again, in which case the failure is passed over and the
	 * next write still runs.
	 */
	private void WipeOldGpt(ATADisk disk) throws ATADeviceException, IOException {
		final int GPT_SIZE = 33;
		final int MBR_SIZE = 1;

		// Java zero-fills new arrays; with 512-byte sectors these hold 17,408 and 16,896 zero
		// bytes.
		byte[] gptMbr = new byte[disk.SectorSize() * (GPT_SIZE + MBR_SIZE)];
		byte[] gpt = new byte[disk.SectorSize() * GPT_SIZE];
		DiskResultWithData result = null;
		
		// clear the first 34 sectors of the disk (MBR + primary GPT)
		result = disk.WriteSectors(gptMbr, 0, GPT_SIZE + MBR_SIZE);
		if(result.DiskResult() != DiskResult.Ok) {
                        if(!CheckHiddenSmartWareArea(disk)) {
                            throw new IOException(String.format("Error wiping old GPT. (%d, %d) error: %s", 0, GPT_SIZE + MBR_SIZE, result.DiskResult().toString()));
                        }
		}
		
                // clear the last 33 sectors of the disk (backup GPT)
		result = disk.WriteSectors(gpt, disk.SectorCount() - GPT_SIZE, GPT_SIZE);
		// Example: on a 1,000,000-sector disk the write above covered sectors 999,967 to 999,999.
		if(result.DiskResult() != DiskResult.Ok) {
                    if(!CheckHiddenSmartWareArea(disk)) {
			throw new IOException(String.format("Error wiping old GPT. (%d, %d) error: %s", disk.SectorCount() - GPT_SIZE, GPT_SIZE, result.DiskResult().toString()));
                    }
		}
	}
        
        // a USB disk may have a hidden SmartWare area - wait for the device to attach again
        private boolean CheckHiddenSmartWareArea(ATADisk disk) {
            // Non-USB disks get false, so the caller throws; USB disks return whatever
            // WaitDeviceAttached reports.
            if(disk instanceof USBDisk) {
                return disk.Channel().WaitDeviceAttached();
            }
            return false;
        }

	/**
	 * Counts bytes written through the FUSE file; reads are ignored.
	 */
	private class ReadWriteNotification implements ATADiskFuseFS.IReadWriteNotification {
		/**
		 * volatile so Progress, on another thread, reads a whole, current 64-bit value without
		 * locking.
		 */
		private volatile long TotalBytesWritten = 0;
		
		public void read(int read) {
		}
		/**
		 * synchronized because += is a read then a write, which could lose counts if writes came
		 * from more than one thread.
		 */
		public synchronized void write(int written) {
			TotalBytesWritten += written;
		}
	}
	
	/**
	 * Returns true only when wiping, partitioning and mkfs all succeed and the FUSE filesystem
	 * unmounts; each exception is logged and turns into false.
	 */
	private boolean FormatInternal(ATADisk disk, String label, int sectorsPerCluster, long firstErrorLba)
	{
		ATADiskFuseFS fuseFs = null;
		try {
                        // These writes go straight to the disk, outside the notification, so they
                        // do not count toward Progress.
                        WipeOldGpt(disk);
                        // A positive firstErrorLba selects the constructor that also takes it;
                        // zero or negative uses the plain one.
                        if(firstErrorLba > 0) {
                            fuseFs = new ATADiskFuseFS(disk, GetTempDir(), __Notification, firstErrorLba);
                        } else {
                            fuseFs = new ATADiskFuseFS(disk, GetTempDir(), __Notification);
                        }
			// Partitioning must finish first so kpartx in FormatExFatOnPartition finds partition
			// 1.
			CreateGPTPartitionWholeDisk(fuseFs.FilePathAbsolute.toString());
			FormatExFatOnPartition(fuseFs.FilePathAbsolute.toString(), label, sectorsPerCluster);
			return true;
		} catch (Throwable ex) {
			AtolaLogger.WriteError(ex);
		} finally {
			try {
				if (fuseFs != null) {
					fuseFs.unmount();
				}
			} catch(Throwable ex) {
			AtolaLogger.WriteError(ex);
			// A failed unmount returns false from finally, which replaces a true already being
			// returned.
			return false;
			}
		}
		return false;
     }
    
    /**
     * Formats and runs the command; a non-zero exit code is logged with the command and output and
     * raised as an IOException with no message.
     */
    private ShellHelper.ShellResult RunOrThrow(String format, Object... params) throws IOException {
        String cmd = String.format(format, params);
        ShellHelper.ShellResult res = ShellHelper.RunShellCommandFull(cmd);
        if(res.ExitCode() != 0) {
            AtolaLogger.WriteError(cmd + "\n" + res.Output());
            throw new IOException();
        }
        return res;
    }
    
    /**
     * Judges success only by whether the output contains the given text; the exit code is not
     * checked.
     */
    private void RunOrThrowCheckOutput(String cmd, String mustContainText) throws IOException {
        ShellHelper.ShellResult res = ShellHelper.RunShellCommandFull(cmd);
        if(!res.Output().contains(mustContainText)) {
            AtolaLogger.WriteError(cmd + "\n" + res.Output());
            throw new IOException();
        }
    }
    
    /**
     * Returns the result without checking it; used for cleanup steps whose outcome is ignored.
     */
    private ShellHelper.ShellResult Run(String format, Object... params) {
        String cmd = String.format(format, params);
        return ShellHelper.RunShellCommandFull(cmd);
    }

    // escapes characters that are special inside a double-quoted shell argument
    private static String EscapeForDoubleQuotes(String value) {
        if(value == null) {
            return null;
        }
        // Backslashes go first so the backslashes added for the other characters are not doubled;
        // for example a"b$ becomes a\"b\$.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }
    
    /**
     * Attaches the file to the first free loop device, clears its partition table and adds
     * partition 1 over the largest free range, which sgdisk picks for start and end 0.
     */
    private void CreateGPTPartitionWholeDisk(String device) throws IOException {
        final String sgdiskClearSuccess = "The operation has completed successfully.";
        String loopDevice = null;
        
        try {
            // --show prints the chosen device name, which TrimmedOutput reduces to a bare path.
            loopDevice = RunOrThrow("losetup -f --show \"%s\"", device).TrimmedOutput();
            RunOrThrowCheckOutput(String.format("sgdisk --clear \"%s\"", loopDevice), sgdiskClearSuccess);
            // single partition over the whole disk with type code 0700
            RunOrThrow("sgdisk --new 1:0:0 --typecode 1:0700 \"%s\"", loopDevice);
        } finally {
            if(loopDevice != null) {
                // Detaches the loop device whether or not sgdisk succeeded; its result is ignored.
                Run("losetup -d \"%s\"", loopDevice);
            }
        }
    }
    
    /**
     * Parses one verbose kpartx line into the /dev/mapper path of the partition and the loop
     * device under it, throwing IOException on empty output or any other shape.
     */
    static Pair<String, String> ExtractFromKpartxOutput(String output) throws IOException {
        if(output.isEmpty()) {
            throw new IOException("Failed to detect partitions. kpartx: empty output");
        }
        // Example: add map loop0p1 (253:0): 0 2093056 linear /dev/loop0 2048 gives
        // (/dev/mapper/loop0p1, /dev/loop0).
        Pattern p = Pattern.compile("add map (\\w+) .+ linear (\\/dev\\/loop\\w+) \\d+");
        Matcher m = p.matcher(output);
        // matches needs the whole string to fit, and . does not match a line break, so output of
        // more than one line, such as several partitions, is rejected.
        if(!m.matches()) {
            throw new IOException();
        }
        String loopPartition = m.group(1);
        String loopDevice = m.group(2);

        return new Pair<String, String>("/dev/mapper/" + loopPartition, loopDevice);
    }
    
    /**
     * Maps the file's partitions with kpartx, creates exFAT on the mapping with the given label
     * and sectors per cluster, then removes the mapping and detaches the loop device kpartx set
     * up.
     */
    private void FormatExFatOnPartition(String file, String label, int sectorsPerCluster) throws IOException, InterruptedException {
        String loopDevicePartition = null;
        String loopDevice = null;

        try {
            ShellHelper.ShellResult kpartxRes = RunOrThrow("kpartx -avs \"%s\"", file);
            Pair<String, String> pair = ExtractFromKpartxOutput(kpartxRes.TrimmedOutput());
            loopDevicePartition = pair.GetFirst();
            loopDevice = pair.GetSecond();
            // The label is escaped because it sits inside double quotes in a shell command.
            RunOrThrow("mkfs.exfat -n \"%s\" -s %d \"%s\"", EscapeForDoubleQuotes(label), sectorsPerCluster, loopDevicePartition);
        } finally {
            // The mapping is removed before the loop device it sits on; each cleanup is killed
            // after two seconds so a stuck command cannot hang the format.
            if(loopDevicePartition != null) {
                Run("timeout -s SIGKILL 2 dmsetup remove " + loopDevicePartition);
            }
            if(loopDevice != null) {
                Run("timeout -s SIGKILL 2 losetup -d " + loopDevice);
            }
        }
    }
    
    /**
     * Creates a new temporary directory on each call and hands it to ATADiskFuseFS.
     */
    private Path GetTempDir() {
        return Paths.get(Files.createTempDir().getPath()); 
    }
}
