/*
 * Writes a run of 512-byte sectors to an exFAT file from a byte array, a CopyBuffer or a
 * ByteBuffer. Each constructor records the source and starts a stopwatch. run turns the source
 * into a ByteBuffer, writes it at the sector offset while holding the buffer's lock, frees any
 * temporary common buffer, and stores a DiskResultWithData holding the elapsed time in
 * microseconds. Any failure becomes an Error result rather than an exception.
 */
package FileSystems;

import ATADevices.ATADisk;
import ATADevices.Commands.WriteSectorsCommand;
import ATADevices.Commands.WriteSectorsCommandExtension;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import com.google.common.base.Stopwatch;

import de.waldheinz.fs.FsFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class ExFatWriteSectorsCommand extends WriteSectorsCommand {

    FsFile __File;
    /**
     * True only for the byte[] constructor; the other two constructors leave it false, so
     * GetByteBuffer defers to the base class for them.
     */
    boolean __UseByteData;
    /**
     * Started in each constructor, but run resets it just before the write, so the recorded time
     * covers only the file write.
     */
    Stopwatch __Stopwatch;

    // Setup size = input size. CopyBuffer or byte[] may be used to store input data.
    public ExFatWriteSectorsCommand(ATADisk device, FsFile file, byte[] byteData, long LBA, int LBCount) {
        super(device, byteData, LBA, LBCount, 10000);
        __File = file;
        __UseByteData = true;
        __Stopwatch = Stopwatch.createStarted();
    }

    public ExFatWriteSectorsCommand(ATADisk device, FsFile file, CopyBuffer copyBuffer, long LBA, int LBCount) {
        super(device, copyBuffer, LBA, LBCount, 10000);
        __File = file;
        __UseByteData = false;
        __Stopwatch = Stopwatch.createStarted();
    }

    public ExFatWriteSectorsCommand(ATADisk device, FsFile file, ByteBuffer byteBuffer, long LBA, int LBCount) {
    	super(device, byteBuffer, LBA, LBCount, 10000);
        __File = file;
        __ByteData = null;
        __CopyBuffer = null;
        __DirectByteBuffer = byteBuffer;
    	__Stopwatch = Stopwatch.createStarted();
    }
    
    @Override
    protected ByteBuffer GetByteBuffer() {
        if (this.__UseByteData) {
            // copy the byte array into a direct buffer
            ByteBuffer b = ByteBuffer.allocateDirect(__ByteData.length);
            b.put(__ByteData);
            // rewound so that the file write starts at the first byte
            b.flip();
            return b;
        } else {
            return super.GetByteBuffer();
        }
    }

    @Override
    public void run() {

        int bytesPerLB = 512;
        __Result = DiskResultWithData.CreateEmpty();

        // For example, LBA 10 with LBCount 2 gives offset 5120 and a transfer of 1024 bytes.
        long offset = __LBA * bytesPerLB;
        int transferSize = __LBCount * bytesPerLB;

        ByteBuffer buffer = null;
        try {

            buffer = GetByteBuffer();
            long commandTime = 0;
            // A null result means the source buffer itself is passed to the file write.
            CopyBuffer tempCommonBuffer = AllocateTempCommonBufferIfNeeded(buffer);
              
            synchronized (buffer) {
                __Stopwatch.reset();
                __Stopwatch.start();
                try {
                    // write transfer buffer to disk
                    __File.write(offset,
                            tempCommonBuffer == null ? buffer : tempCommonBuffer.Buffer(),
                            transferSize);
                    
                } finally {
                    // This runs in finally, so the temporary buffer goes back to CopyBufferManager
                    // even if the write throws.
                    if (UseCommonBufferInsteadNative()) {
                        if (tempCommonBuffer != null) {
                            CopyBufferManager.Instance().Free(tempCommonBuffer);
                        }
                    }
                }
                __Stopwatch.stop();
                commandTime = __Stopwatch.elapsed(TimeUnit.NANOSECONDS);

                if (buffer != null) {
                    buffer.clear();
                }
            }

            DiskResult result = __Disk.LastWriteResult().DiskResult();
            // The status comes from the disk's last write result, while size and range come from
            // this command; nanoseconds divided by 1000 give microseconds, so 2,500,000 ns is
            // recorded as 2500.
            __Result = new DiskResultWithData(result, transferSize, __LBA, __LBCount, commandTime / 1000);
        } catch (Throwable exception) {
            AtolaLogger.WriteError(exception);
            // Any Throwable is reported as an Error of transferSize bytes, and a buffer that was
            // obtained is still cleared under its lock.
            __Result = DiskResultWithData.Create(DiskResult.Error, transferSize);

            if (buffer != null) {
                synchronized (buffer) {
                    buffer.clear();
                }
            }
        }

    }

    /**
     * Adapts an FsFile to the WriteSectorsCommandExtension interface.
     */
    private static class ExFatExtension implements WriteSectorsCommandExtension {

        private final FsFile __File;

        public ExFatExtension(final FsFile file) {
            __File = file;
        }

        public void Write(long offset, ByteBuffer src, int size) throws IOException {
            __File.write(offset, src, size);
        }

    }

}
