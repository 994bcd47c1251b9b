package Common;

import Common.Enums.DiskResult;

/**
 * The outcome of a disk command: its result, the bytes moved, the device code and status bytes.
 */
public class DiskResultWithData {

    private DiskResult __DiskResult;
    private final int __Size;
    private final int __Code;
    private final long __LBA;
    private final int __LBCount;
    private final long __CommandTime;
    private byte __Status;
    private byte __Error;
    private Throwable __Exception;

    public DiskResultWithData(DiskResult result, int size, int code, int LBCount) {
        this(result, size, code, 0, LBCount, 0);
    }

    public DiskResultWithData(Throwable exception) {
        this(DiskResult.Error, 0, 0, 0, 0, 0);
        __Exception = exception;
    }

    public DiskResultWithData(DiskResult result, int size, long LBA, int LBCount, long commandTime) {
        this(result, size, 0, LBA, LBCount, commandTime);
    }

    private DiskResultWithData(DiskResult result, int size, int code, long LBA, int LBCount, long commandTime) {
        __DiskResult = result;
        __Size = size;
        __Code = code;
        __LBA = LBA;
        __LBCount = LBCount;
        __CommandTime = commandTime;
    }

    public static DiskResultWithData Create(DiskResult result, int LBCount) {
        return new DiskResultWithData(result, 0, 0, LBCount);
    }

    /**
     * Turns a device code into a result: the low byte is the status register, the next byte the
     * error register, bit 16 a timeout. A negative code or the status ERR bit is an error.
     */
    public static DiskResultWithData FromDeviceCode(int code, int LBCount) {
        ATAStatus status = ATAStatus.Create((byte) (code & 0xFF), (byte) (code >> 8));
        DiskResult result = (code & 0x10000) != 0 ? DiskResult.Timeout
                : (code < 0 || status.Error) ? DiskResult.Error : DiskResult.Ok;
        DiskResultWithData res = new DiskResultWithData(result, 0, code, result == DiskResult.Ok ? LBCount : 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());
        return res;
    }

    /**
     * A result for a command that has not run yet.
     */
    public static DiskResultWithData CreateEmpty() {
        return Create(DiskResult.Error, 0);
    }

    public void SetStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
    }

    public DiskResult DiskResult() {
        return __DiskResult;
    }

    @Override
    public String toString() {
        return String.format("%s (size %d, code 0x%X, LBA %d, count %d, status 0x%02X, error 0x%02X, time %d us)%s",
                __DiskResult, __Size, __Code, __LBA, __LBCount, __Status, __Error, __CommandTime,
                __Exception == null ? "" : " " + __Exception);
    }
}
