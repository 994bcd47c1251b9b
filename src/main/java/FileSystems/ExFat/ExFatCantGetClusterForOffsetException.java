/*
 * Reports that no cluster could be found for a given file offset.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFatCantGetClusterForOffsetException extends IOException {

    public ExFatCantGetClusterForOffsetException(String message) {
        super(message);
    }
}
