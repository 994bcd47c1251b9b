/*
 * Stand-in for fuse-jna's FuseException (fuse-jna is not served by any registry). VeracryptDisk
 * names it in its throws clause.
 */
package net.fusejna;

public class FuseException extends Exception {

    public FuseException(String message) {
        super(message);
    }
}
