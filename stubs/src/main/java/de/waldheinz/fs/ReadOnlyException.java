/*
 * Stand-in for the modified fat32-lib with exFAT support that this code was written against; no
 * registry serves it. Thrown on a write to a read-only device.
 */
package de.waldheinz.fs;

public class ReadOnlyException extends RuntimeException {

    public ReadOnlyException() {
        super("read-only");
    }
}
