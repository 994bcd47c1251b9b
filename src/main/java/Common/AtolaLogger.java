/*
 * Static helpers that send library messages and exceptions to one java.util.logging logger.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The library's log, written through java.util.logging.
 */
public final class AtolaLogger {

    /**
     * Every message goes to the logger named "Security", so log configuration for that name
     * controls the output.
     */
    private static final Logger __Logger = Logger.getLogger("Security");

    private AtolaLogger() {
    }

    public static void Write(String message) {
        __Logger.info(message);
    }

    public static void Write(Throwable e) {
        // Logs an exception at INFO; the WriteError, WriteUnexpected and WriteCritical variants
        // log at SEVERE.
        __Logger.log(Level.INFO, e.toString(), e);
    }

    public static void WriteWarning(String message) {
        __Logger.warning(message);
    }

    public static void WriteError(String message) {
        __Logger.severe(message);
    }

    public static void WriteError(Throwable e) {
        __Logger.log(Level.SEVERE, e.toString(), e);
    }

    public static void WriteUnexpected(Throwable e) {
        // The prefix distinguishes these entries from WriteError and WriteCritical, which log at
        // the same level.
        __Logger.log(Level.SEVERE, "Unexpected: " + e, e);
    }

    public static void WriteCritical(Throwable e) {
        __Logger.log(Level.SEVERE, "Critical: " + e, e);
    }
}
