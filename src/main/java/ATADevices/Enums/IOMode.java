/*
 * The transfer mode of a read; DMA is its only value.
 */
package ATADevices.Enums;

public enum IOMode {
    DMA
}
