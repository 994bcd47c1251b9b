/*
 * The four outcomes a disk read or write can report.
 */
package Common.Enums;

public enum DiskResult {
    Ok,
    Error,
    Timeout,
    Aborted
}
