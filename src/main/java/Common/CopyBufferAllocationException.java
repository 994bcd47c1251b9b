/*
 * Thrown by CopyBufferManager.Allocate when a request is not positive or would exceed the pool;
 * read commands log it and leave a null result.
 */
package Common;

public class CopyBufferAllocationException extends Exception {

    public CopyBufferAllocationException(String message) {
        super(message);
    }
}
