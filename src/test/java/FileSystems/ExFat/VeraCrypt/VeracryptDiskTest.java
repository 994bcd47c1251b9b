/*
 * Builds volumes in memory for VeracryptDisk: a header at LBA 0 with a plain salt and the rest
 * XTS-encrypted under a key derived by PBKDF2-HMAC-SHA512 from the password, followed by data
 * sectors XTS-encrypted under the master key with their absolute LBA as the data unit. Volume
 * writes one such disk per flags and CRC choice, and Xts serves both to build volumes and to
 * decrypt raw sectors for checking. The tests read and write through VeracryptDisk and its command
 * classes, check refusal of a wrong password, bad CRCs, nonzero flags, and requests that are out
 * of range or too large, and check the dev-mapper lookup.
 */
package FileSystems.ExFat.VeraCrypt;

import static org.junit.jupiter.api.Assertions.*;

import ATADevices.FileDisk;
import ATADevices.Enums.IOMode;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import Support.TestDisks;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Volumes are built here with independent code: javax.crypto PBKDF2 for the header key and XTS
 * written out over AES/ECB.
 */
class VeracryptDiskTest {

    private static final String PASSWORD = "correct horse";
    /**
     * 64 bytes, filled in DeriveHeaderKey with i * 3 + 1.
     */
    private static final byte[] SALT = new byte[64];
    /**
     * 64 bytes: the first 32 are the XTS data key and the last 32 the tweak key, as Xts splits
     * them.
     */
    private static final byte[] MASTER_KEY = new byte[64];
    /**
     * The header takes LBA 0, and the data area starts at sector 256, that is at byte 131072.
     */
    private static final long DATA_START_LBA = 256;
    private static final int DATA_SECTORS = 2048;
    /**
     * The 64-byte PBKDF2 output, computed once for the class and used as the XTS key for every
     * header.
     */
    private static byte[] __HeaderKey;

    @TempDir
    Path __Dir;

    @BeforeAll
    static void DeriveHeaderKey() throws Exception {
        for (int i = 0; i < 64; i++) {
            SALT[i] = (byte) (i * 3 + 1);
            MASTER_KEY[i] = (byte) (i * 11 + 5);
        }
        // 500000 iterations and 512 bits, so the result splits into two AES-256 keys.
        PBEKeySpec spec = new PBEKeySpec(PASSWORD.toCharArray(), SALT, 500000, 512);
        __HeaderKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
    }

    /** XTS-AES-256 of one data unit; key holds the data key, then the tweak key. */
    static byte[] Xts(byte[] key, long dataUnit, byte[] data, boolean encrypt) throws Exception {
        Cipher tweakCipher = Cipher.getInstance("AES/ECB/NoPadding");
        tweakCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 32, 32, "AES"));
        Cipher dataCipher = Cipher.getInstance("AES/ECB/NoPadding");
        dataCipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"));
        // The tweak is the AES encryption, under the second key half, of the data unit number
        // written little-endian into 16 bytes; unit 256, for example, gives bytes 00 01 then
        // zeros.
        byte[] tweak = tweakCipher.doFinal(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(dataUnit).array());
        byte[] out = new byte[data.length];
        // Works 16 bytes at a time, so data.length must be a multiple of 16 or the loop reads past
        // the end.
        for (int block = 0; block < data.length; block += 16) {
            byte[] in = new byte[16];
            for (int i = 0; i < 16; i++) {
                // Each block is XORed with the tweak before and after the AES step.
                in[i] = (byte) (data[block + i] ^ tweak[i]);
            }
            byte[] done = dataCipher.doFinal(in);
            for (int i = 0; i < 16; i++) {
                out[block + i] = (byte) (done[i] ^ tweak[i]);
            }
            // Multiplies the tweak by x in GF(2^128), little-endian: each byte shifts left and
            // takes the top bit of the byte before it.
            int carry = 0;
            for (int i = 0; i < 16; i++) {
                int next = (tweak[i] & 0x80) >>> 7;
                tweak[i] = (byte) ((tweak[i] << 1) | carry);
                carry = next;
            }
            // A bit carried out of byte 15 is folded back by XORing 0x87 into byte 0; the tweak
            // sequence is the same for encrypting and decrypting.
            if (carry != 0) {
                tweak[0] ^= (byte) 0x87;
            }
        }
        return out;
    }

    static byte[] Plain(long lba) {
        byte[] sector = new byte[512];
        // Every byte is the low byte of lba, and byte 0 the next byte, so Plain(300) is 0x2C
        // throughout with 0x01 first and differs from Plain(44).
        Arrays.fill(sector, (byte) lba);
        sector[0] = (byte) (lba >> 8);
        return sector;
    }

    private static int Crc(ByteBuffer header, int from, int to) {
        CRC32 crc = new CRC32();
        // CRC32 over bytes from to to - 1 of the backing array; the int cast keeps all 32 bits.
        crc.update(header.array(), from, to - from);
        return (int) crc.getValue();
    }

    /** A volume whose data sector n holds Plain(n), with headerCrcDelta added to the stored CRC. */
    private FileDisk Volume(int flags, int headerCrcDelta) throws Exception {
        ByteBuffer header = ByteBuffer.allocate(512).order(ByteOrder.BIG_ENDIAN);
        // The salt stays in plain text at 0; the magic, the short at 68 and the master key at 256
        // are encrypted below.
        header.put(0, SALT).put(64, "VERA".getBytes()).putShort(68, (short) 5).put(256, MASTER_KEY);
        // The key-area CRC at 72 is written first, because offset 72 lies inside the 64..252 range
        // the header CRC covers. Offsets 100 and 116 hold 1048576 bytes and 108 the data start as
        // byte offset 131072.
        header.putInt(72, Crc(header, 256, 512)).putLong(100, DATA_SECTORS * 512L).putLong(108, DATA_START_LBA * 512)
                .putLong(116, DATA_SECTORS * 512L).putInt(124, flags).putInt(128, 512);
        // A delta of 1 gives a stored CRC that no longer matches the header.
        header.putInt(252, Crc(header, 64, 252) + headerCrcDelta);
        // Bytes 64..511 (448 bytes, 28 blocks) are encrypted as data unit 0 under the header key.
        byte[] encrypted = Xts(__HeaderKey, 0, Arrays.copyOfRange(header.array(), 64, 512), true);
        header.put(64, encrypted);

        // The name includes flags and delta so each variant gets its own file, since Create opens
        // an existing file unchanged; the disk has 256 + 2048 = 2304 sectors.
        FileDisk disk = FileDisk.Create(__Dir.resolve("volume" + flags + headerCrcDelta), DATA_START_LBA + DATA_SECTORS);
        disk.DoWriteSectors(ByteBuffer.wrap(header.array()), -1, true, 0, 1);
        for (int n = 0; n < DATA_SECTORS; n++) {
            // Sector n is encrypted with data unit 256 + n, its absolute LBA, not n.
            disk.DoWriteSectors(ByteBuffer.wrap(Xts(MASTER_KEY, DATA_START_LBA + n, Plain(n), true)), -1, true, DATA_START_LBA + n, 1);
        }
        return disk;
    }

    private static byte[] Concat(byte[]... parts) {
        // Assumes every part is exactly 512 bytes.
        ByteBuffer all = ByteBuffer.allocate(parts.length * 512);
        for (byte[] part : parts) {
            all.put(part);
        }
        return all.array();
    }

    @Test
    void ReadsAndWritesDecryptedSectors() throws Exception {
        FileDisk underlying = Volume(0, 0);
        VeracryptDisk disk = new VeracryptDisk(underlying, PASSWORD);
        // Only the data sectors are counted, not the header area.
        assertEquals(DATA_SECTORS, disk.SectorCount());
        assertArrayEquals(Concat(Plain(5), Plain(6), Plain(7)), TestDisks.ReadSectors(disk, 5, 3));

        byte[] data = Concat(Plain(200), Plain(201));
        assertEquals(DiskResult.Ok, disk.WriteSectors(data, 10, 2).DiskResult());
        assertArrayEquals(data, TestDisks.ReadSectors(disk, 10, 2));
        ByteBuffer raw = ByteBuffer.allocate(512);
        underlying.DoReadSectors(raw, -1, true, true, DATA_START_LBA + 11, 1, 1000);
        // Decrypting raw sector 267 with unit 267 shows the write used the absolute LBA as its
        // tweak.
        assertArrayEquals(Plain(201), Xts(MASTER_KEY, DATA_START_LBA + 11, raw.array(), false));
        disk.Close(disk.DeviceHandle());
    }

    @Test
    void CommandsMoveTheSameData() throws Exception {
        VeracryptDisk disk = new VeracryptDisk(Volume(0, 0), PASSWORD);
        byte[] data = Concat(Plain(77), Plain(78), Plain(79));
        VeracryptWriteSectorsCommand write = new VeracryptWriteSectorsCommand(disk, data, 100, 3);
        write.run();
        assertEquals(DiskResult.Ok, write.Result().DiskResult());

        VeracryptReadSectorsCommand read = new VeracryptReadSectorsCommand(disk);
        // Reads 4 sectors from 99, so sector 99 shows the data that was there before and 100–102
        // show what the command wrote.
        read.Set(99, 4, IOMode.DMA, 1000, false, 1);
        read.run();
        byte[] got = new byte[4 * 512];
        read.Result().Get(got, 0);
        // The command's result is a pool buffer that the caller must free.
        CopyBufferManager.Instance().Free(read.Result());
        assertArrayEquals(Concat(Plain(99), Plain(77), Plain(78), Plain(79)), got);
        assertArrayEquals(data, TestDisks.ReadSectors(disk, 100, 3));

        VeracryptReadSectorsCommand pastEnd = new VeracryptReadSectorsCommand(disk);
        // Sectors 2047 and 2048: the second is past the last data sector 2047.
        pastEnd.Set(DATA_SECTORS - 1, 2, IOMode.DMA, 1000, false, 1);
        pastEnd.run();
        assertEquals(DiskResult.Error, pastEnd.Result().Result().DiskResult());
        CopyBufferManager.Instance().Free(pastEnd.Result());
        for (VeracryptWriteSectorsCommand refused : new VeracryptWriteSectorsCommand[] {
                new VeracryptWriteSectorsCommand(disk, new byte[1024], DATA_SECTORS - 1, 2),
                new VeracryptWriteSectorsCommand(disk, new byte[512], 0, 2) }) {
            refused.run();
            assertEquals(DiskResult.Error, refused.Result().DiskResult());
        }
        // Sectors 0 and 1 still hold their original data, so the refused write to 0 changed
        // nothing.
        assertArrayEquals(Concat(Plain(0), Plain(1)), TestDisks.ReadSectors(disk, 0, 2));
        disk.Close(disk.DeviceHandle());
    }

    @Test
    void RefusesWrongPasswordAndBadHeaders() throws Exception {
        FileDisk good = Volume(0, 0);
        // A wrong password decrypts the header into bytes without the magic, so the magic check
        // fails before any CRC check.
        assertEquals("Invalid magic number",
                assertThrows(VeracryptException.class, () -> new VeracryptDisk(good, "wrong")).getMessage());
        assertEquals("Invalid header crc32.",
                assertThrows(VeracryptException.class, () -> new VeracryptDisk(Volume(0, 1), PASSWORD)).getMessage());
        // Nonzero flags are refused; the message is not checked.
        assertThrows(VeracryptException.class, () -> new VeracryptDisk(Volume(1, 0), PASSWORD));
    }

    @Test
    void RefusesRequestsPastTheEndOrOverTwoMiB() throws Exception {
        VeracryptDisk disk = new VeracryptDisk(Volume(0, 0), PASSWORD);
        CopyBuffer pastEnd = disk.ReadSectors(DATA_SECTORS - 1, 2, IOMode.DMA, 1000);
        // Past the end is reported in the buffer's result, not as an exception.
        assertEquals(DiskResult.Error, pastEnd.Result().DiskResult());
        CopyBufferManager.Instance().Free(pastEnd);
        // 4097 sectors is 512 bytes over 2 MiB (4096 × 512).
        assertEquals(DiskResult.Error, disk.WriteSectors(new byte[4097 * 512], 0, 4097).DiskResult());
        assertArrayEquals(Plain(0), TestDisks.ReadSectors(disk, 0, 1));
        disk.Close(disk.DeviceHandle());
    }

    @Test
    void FindsTheOneNewDevMapperEntry() {
        // The one name present in the second list but not in the first is returned; two new names
        // give IllegalArgumentException.
        assertEquals("loop1p1", VeracryptDisk.GetDeviceInDevMapper(List.of("control", "loop0p1"), List.of("control", "loop0p1", "loop1p1")));
        assertThrows(IllegalArgumentException.class,
                () -> VeracryptDisk.GetDeviceInDevMapper(List.of("control"), List.of("control", "a", "b")));
    }
}
