package Common;

/**
 * The outcome of waiting for a device, with a value that goes along with it.
 */
public class ATAResultWithData {

    private final ATAResult __Result;
    private final long __Data;

    public ATAResultWithData(ATAResult result, long data) {
        __Result = result;
        __Data = data;
    }

    public boolean IsTimeout() {
        return __Result == ATAResult.Timeout;
    }

    public enum ATAResult {
        Ok,
        Timeout
    }
}
