package Common;

/**
 * The ATA status and error registers of a command.
 */
public class ATAStatus {

    private static final byte ERR_BIT = 0x01;

    private final byte __Status;
    private final byte __Error;

    /**
     * Bit 0 of the status register: the device reports an error in the error register.
     */
    public final boolean Error;

    private ATAStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
        Error = (status & ERR_BIT) != 0;
    }

    public static ATAStatus Create(byte status, byte error) {
        return new ATAStatus(status, error);
    }

    /**
     * A status with the ERR bit set and an aborted-command error byte.
     */
    public static ATAStatus ErrorStatus() {
        return new ATAStatus(ERR_BIT, (byte) 0x04);
    }

    public byte StatusByte() {
        return __Status;
    }

    public byte ErrorByte() {
        return __Error;
    }
}
