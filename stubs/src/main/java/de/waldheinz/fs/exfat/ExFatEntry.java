/*
 * Stand-in for the exFAT part of the modified fat32-lib that this code was written against; no
 * registry serves it. A file's entry in a directory.
 */
package de.waldheinz.fs.exfat;

public class ExFatEntry {

    private final String __Name;
    private final NodeFile __File;

    ExFatEntry(String name, NodeFile file) {
        __Name = name;
        __File = file;
    }

    public String getName() {
        return __Name;
    }

    public NodeFile getFile() {
        return __File;
    }
}
