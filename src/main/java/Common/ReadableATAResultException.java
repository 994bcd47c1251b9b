/*
 * An IOException that carries the failed device read's result, so callers catching I/O errors can
 * still inspect the disk outcome.
 */
package Common;

import java.io.IOException;

public class ReadableATAResultException extends IOException {

    private final DiskResultWithData __Result;

    public ReadableATAResultException(DiskResultWithData result) {
        super("Device read failed: " + result);
        __Result = result;
    }

    public DiskResultWithData Result() {
        return __Result;
    }
}
