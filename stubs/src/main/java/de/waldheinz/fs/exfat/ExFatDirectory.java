/*
 * Stand-in for the exFAT part of the modified fat32-lib that this code was written against; no
 * registry serves it. A directory's file entry sets, read at open; new files are added at its end.
 */
package de.waldheinz.fs.exfat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Locale;

public class ExFatDirectory {

    private static final int ENTRY_SIZE = 32;
    private static final int CHUNK_SIZE = 4096;
    private static final int NAME_CHARS_PER_ENTRY = 15;

    private static final int TYPE_END = 0x00;
    private static final int TYPE_BITMAP = 0x81;
    private static final int TYPE_FILE = 0x85;
    private static final int TYPE_STREAM = 0xC0;
    private static final int TYPE_NAME = 0xC1;

    private static final int ATTRIBUTE_ARCHIVE = 0x20;
    private static final int FLAG_ALLOCATION_POSSIBLE = 0x01;
    private static final int FLAG_NO_FAT_CHAIN = 0x02;

    private final ExFatFileSystem __Fs;
    private final NodeFile __File;
    private final ArrayList<ExFatEntry> __Entries = new ArrayList<>();
    private final ByteBuffer __Chunk = ByteBuffer.allocateDirect(CHUNK_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    private long __ChunkStart = -1;
    private NodeFile __Bitmap;
    /** Index of the end-of-directory entry, or -1 when the directory is full. */
    private long __End = -1;

    ExFatDirectory(ExFatFileSystem fs, NodeFile file) throws IOException {
        __Fs = fs;
        __File = file;
        long count = file.AllocatedLength() / ENTRY_SIZE;
        long index = 0;
        while (index < count) {
            ByteBuffer entry = Entry(index);
            int type = entry.get(0) & 0xFF;
            if (type == TYPE_END) {
                __End = index;
                break;
            }
            if (type == TYPE_BITMAP) {
                __Bitmap = new NodeFile(fs, Integer.toUnsignedLong(entry.getInt(20)), entry.getLong(24), false);
            }
            if (type == TYPE_FILE) {
                int secondaryCount = entry.get(1) & 0xFF;
                ReadFileEntrySet(index);
                index += secondaryCount;
            }
            index++;
        }
    }

    /** The 32-byte entry at index, as a view that stays valid until the next call. */
    private ByteBuffer Entry(long index) throws IOException {
        long offset = index * ENTRY_SIZE;
        long chunkStart = offset - offset % CHUNK_SIZE;
        if (chunkStart != __ChunkStart) {
            __Chunk.clear();
            __File.read(chunkStart, __Chunk, CHUNK_SIZE);
            __ChunkStart = chunkStart;
        }
        int at = (int) (offset - chunkStart);
        return __Chunk.duplicate().position(at).limit(at + ENTRY_SIZE).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    private void ReadFileEntrySet(long index) throws IOException {
        ByteBuffer stream = Entry(index + 1);
        if ((stream.get(0) & 0xFF) != TYPE_STREAM) {
            return;
        }
        boolean noFatChain = (stream.get(1) & FLAG_NO_FAT_CHAIN) != 0;
        int nameLength = stream.get(3) & 0xFF;
        long firstCluster = Integer.toUnsignedLong(stream.getInt(20));
        long length = stream.getLong(24);
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < nameLength; i++) {
            ByteBuffer nameEntry = Entry(index + 2 + i / NAME_CHARS_PER_ENTRY);
            name.append(nameEntry.getChar(2 + 2 * (i % NAME_CHARS_PER_ENTRY)));
        }
        __Entries.add(new ExFatEntry(name.toString(), new NodeFile(__Fs, firstCluster, length, noFatChain)));
    }

    private static String Upcase(String name) {
        return name.toUpperCase(Locale.ROOT);
    }

    public boolean hasEntry(String name) {
        return getEntry(name) != null;
    }

    /** The entry whose name equals name but for case, or null. */
    public ExFatEntry getEntry(String name) {
        for (ExFatEntry entry : __Entries) {
            if (Upcase(entry.getName()).equals(Upcase(name))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Adds a file of the given length on a contiguous run of free clusters (NoFatChain), its
     * valid data length equal to its length.
     */
    public ExFatEntry addFile(String name, long length) throws IOException {
        if (name.isEmpty() || name.length() > 255 || hasEntry(name)) {
            throw new IOException("Cannot add a file named '" + name + "'");
        }
        int nameEntries = (name.length() + NAME_CHARS_PER_ENTRY - 1) / NAME_CHARS_PER_ENTRY;
        int secondaryCount = 1 + nameEntries;
        if (__Bitmap == null || __End < 0 || (__End + secondaryCount + 1) * ENTRY_SIZE > __File.AllocatedLength()) {
            throw new IOException("No room for a new entry in the directory");
        }
        long bytesPerCluster = __Fs.getBootSector().getBytesPerCluster();
        long clusters = (length + bytesPerCluster - 1) / bytesPerCluster;
        long firstCluster = clusters == 0 ? 0 : __Fs.AllocateContiguous(__Bitmap, clusters);

        ByteBuffer set = ByteBuffer.allocateDirect(ENTRY_SIZE * (secondaryCount + 1)).order(ByteOrder.LITTLE_ENDIAN);
        int now = DosTimestamp(LocalDateTime.now());
        set.put(0, (byte) TYPE_FILE).put(1, (byte) secondaryCount).putShort(4, (short) ATTRIBUTE_ARCHIVE)
                .putInt(8, now).putInt(12, now).putInt(16, now);
        set.put(32, (byte) TYPE_STREAM)
                .put(33, (byte) (FLAG_ALLOCATION_POSSIBLE | (clusters > 0 ? FLAG_NO_FAT_CHAIN : 0)))
                .put(35, (byte) name.length()).putShort(36, NameHash(name))
                .putLong(40, length).putInt(52, (int) firstCluster).putLong(56, length);
        for (int i = 0; i < name.length(); i++) {
            int entry = 64 + ENTRY_SIZE * (i / NAME_CHARS_PER_ENTRY);
            set.put(entry, (byte) TYPE_NAME).putChar(entry + 2 + 2 * (i % NAME_CHARS_PER_ENTRY), name.charAt(i));
        }
        set.putShort(2, SetChecksum(set));

        __File.write(__End * ENTRY_SIZE, set, set.capacity());
        __End += secondaryCount + 1;
        __ChunkStart = -1;
        ExFatEntry added = new ExFatEntry(name, new NodeFile(__Fs, firstCluster, length, clusters > 0));
        __Entries.add(added);
        return added;
    }

    /** The entry set checksum: every byte of the set but the checksum field itself. */
    private static short SetChecksum(ByteBuffer set) {
        int checksum = 0;
        for (int i = 0; i < set.capacity(); i++) {
            if (i == 2 || i == 3) {
                continue;
            }
            checksum = (((checksum & 1) != 0 ? 0x8000 : 0) + (checksum >>> 1) + (set.get(i) & 0xFF)) & 0xFFFF;
        }
        return (short) checksum;
    }

    /** The hash of the up-cased name, over each UTF-16 unit's low then high byte. */
    private static short NameHash(String name) {
        int hash = 0;
        for (char c : Upcase(name).toCharArray()) {
            hash = (((hash & 1) != 0 ? 0x8000 : 0) + (hash >>> 1) + (c & 0xFF)) & 0xFFFF;
            hash = (((hash & 1) != 0 ? 0x8000 : 0) + (hash >>> 1) + (c >>> 8)) & 0xFFFF;
        }
        return (short) hash;
    }

    private static int DosTimestamp(LocalDateTime time) {
        return (time.getYear() - 1980) << 25 | time.getMonthValue() << 21 | time.getDayOfMonth() << 16
                | time.getHour() << 11 | time.getMinute() << 5 | time.getSecond() / 2;
    }
}
