/*
 * Thrown when a new file cannot be added to an exFAT directory.
 */
package FileSystems.ExFat;

import java.io.IOException;

public class ExFatFileCreationException extends IOException {

    public ExFatFileCreationException(String message) {
        super(message);
    }
}
