/*
 * Opens a VeraCrypt-encrypted volume on an ATA disk and presents its encrypted area as a disk of
 * plaintext 512-byte sectors. The constructor reads sector 0 and derives a key from the password
 * and the 64-byte salt. It then decrypts the rest of the header and checks the magic, both CRC32
 * values, the flags, the sector size and the geometry before handing the 64-byte master key to a
 * VeracryptParallelProcessor. DoReadSectors and DoWriteSectors, called by the Veracrypt command
 * extensions, check bounds and shift the volume LBA by the encrypted start. They pass data through
 * a 2 MiB direct scratch buffer per direction while the processor decrypts or encrypts it. Close
 * shuts the processor down after the base close.
 */
package FileSystems.ExFat.VeraCrypt;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Commands.ReadSectorsCommand;
import ATADevices.Commands.ReadSectorsCommandSimple;
import ATADevices.Commands.WriteSectorsCommand;
import ATADevices.Commands.WriteSectorsCommandSimple;
import ATADevices.ComplexAtaDisk;
import ATADevices.Enums.IOMode;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;

import FileSystems.Native;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fusejna.FuseException;

public class VeracryptDisk extends ComplexAtaDisk
{
    /**
     * Only 512-byte sectors are accepted, both on the underlying disk and as the sector size
     * stored in the header.
     */
    private final static int VC_SECTOR_SIZE = 512;
    private final static int VC_HEADER_SALT_SIZE = 64;
    private final static int VC_HEADER_DERIVE_KEY_ITERATIONS_COUNT = 500000;
    private final static int VC_HEADER_XTS_DATA_UNIT_NO = 0;
    /**
     * Compared with the big-endian int at offset 64 of the decrypted header.
     */
    private final static int VC_HEADER_MAGIC = 0x56455241;   //VERA
    
    /**
     * Byte offsets within the 512-byte header sector; offsets from 64 on refer to the decrypted
     * part, since the first 64 bytes are the plaintext salt.
     */
    private final static int VC_HEADER_OFFSET_MASTER_KEYDATA = 256;
    private final static int VC_HEADER_OFFSET_MAGIC = 64;
    private final static int VC_HEADER_OFFSET_VERSION = 68;
    private final static int VC_HEADER_OFFSET_KEY_AREA_CRC = 72;
    private final static int VC_HEADER_OFFSET_VOLUME_SIZE = 100;
    private final static int VC_HEADER_OFFSET_ENCRYPTED_AREA_START = 108;
    private final static int VC_HEADER_OFFSET_ENCRYPTED_AREA_LENGTH = 116;
    private final static int VC_HEADER_OFFSET_FLAGS = 124;
    private final static int VC_HEADER_OFFSET_SECTOR_SIZE = 128;
    private final static int VC_HEADER_OFFSET_HEADER_CRC = 252;

    /**
     * Half-open ranges [start, end) for the two stored CRC32 values: the key area 256..511 and the
     * header fields 64..251.
     */
    private final static int VC_HEADER_KEY_AREA_CRC_START = 256;
    private final static int VC_HEADER_KEY_AREA_CRC_END = 512;
    private final static int VC_HEADER_HEADER_CRC_START = 64;
    private final static int VC_HEADER_HEADER_CRC_END = 252;

    private final static int AES_256_KEY_SIZE_BYTES = 32;
    private final static int VERACRYPT_DATA_AREA_START_SECTOR = 256;
    
    /**
     * Start of the encrypted area on the underlying disk, in 512-byte sectors; it is added to
     * every volume LBA.
     */
    private long __EncryptedStartLba;
    /**
     * Size of the encrypted area in sectors, reported as this disk's SectorCount and used as its
     * upper bound.
     */
    private long __EncryptedLbCount;
    /**
     * Each 2 MiB scratch buffer holds ciphertext between the caller's buffer and the underlying
     * disk, and is also the lock that serialises its direction.
     */
    private final ByteBuffer __WriteTmpBuffer;
    private final ByteBuffer __ReadTmpBuffer;
    private final VeracryptParallelProcessor __Processor;
    
    /**
     * Throws VeracryptException when the header does not check out; because a failed decryption is
     * swallowed, a wrong password shows up as an invalid magic number or CRC.
     */
    public VeracryptDisk(ATADisk underlyingDisk, String passwordStr) throws ATADeviceException, IOException, UnsatisfiedLinkError, FuseException
    {
        super(underlyingDisk, "Veracrypt");
        if (underlyingDisk.SectorSize() != VC_SECTOR_SIZE)
        {
            throw new VeracryptException(String.format("Unsupported underlying disk sector size. Underlying disk: %s, sector size: %d", underlyingDisk.GetInformationId(), underlyingDisk.SectorSize()));
        }
        // Reads sector 0 with a 20000 timeout; only its first 512 bytes are used.
        CopyBuffer result = underlyingDisk.ReadSectors(0, 1, IOMode.DMA, 20000);
        if (result.Result().DiskResult() != DiskResult.Ok)
        {
            throw new VeracryptException(String.format("Cannot read from underlying disk. Result: %s", result.Result().toString()));
        }
        result.Buffer().position(0).limit(VC_SECTOR_SIZE);
        ByteBuffer firstSectorEncrypted = result.Buffer().slice();
        // Direct buffers start zeroed, so bytes 0..63 of the decrypted header stay zero; no check
        // below reads them.
        ByteBuffer volumeHeader =  ByteBuffer.allocateDirect(firstSectorEncrypted.remaining());
        ByteBuffer password = Helper.ConvertStringToByteBufferASCII(passwordStr);
        
        firstSectorEncrypted.position(0).limit(VC_HEADER_SALT_SIZE);
        ByteBuffer salt = firstSectorEncrypted.slice();
        // 64 bytes of derived key, the two 32-byte AES-256 keys an XTS context takes.
        ByteBuffer derivedKey = ByteBuffer.allocateDirect(VC_HEADER_SALT_SIZE);
        
        Native.DeriveKeySHA512(password, salt, VC_HEADER_DERIVE_KEY_ITERATIONS_COUNT, derivedKey);
        
        // Both buffers now cover bytes 64..511, so the 448 encrypted header bytes decrypt into
        // offset 64 onward as XTS data unit 0.
        firstSectorEncrypted.clear().position(VC_HEADER_SALT_SIZE);
        volumeHeader.position(VC_HEADER_SALT_SIZE);

        int ctx = 0;
        try
        {
            ctx = Native.XtsAes256InitDecryptCtx(derivedKey);
            Native.XtsAes256DecryptDataUnit(ctx, firstSectorEncrypted.slice(), volumeHeader.slice(), VC_HEADER_XTS_DATA_UNIT_NO);
        }
        catch (Throwable e)
        {
            // a header that failed to decrypt is caught by the checks below
        }
        finally
        {
            // ctx stays 0 when the init call threw, so only a context that was created gets freed.
            if (ctx != 0)
            {
                Native.FreeCtx(ctx);
            }
        }
        // The encrypted header has been decrypted, so its pool buffer goes back.
        CopyBufferManager.Instance().Free(result);
        
        // Header fields are big-endian.
        volumeHeader.order(ByteOrder.BIG_ENDIAN);
        int magic = volumeHeader.getInt(VC_HEADER_OFFSET_MAGIC);
        if (magic != VC_HEADER_MAGIC)
        {
            throw new VeracryptException("Invalid magic number");
        }
        
        // ToUInt widens the signed int so the stored value compares as a non-negative long.
        long storedKeyAreaCrc = Helper.ToUInt(volumeHeader.getInt(VC_HEADER_OFFSET_KEY_AREA_CRC));
        long storedHeaderCrc = Helper.ToUInt(volumeHeader.getInt(VC_HEADER_OFFSET_HEADER_CRC));
        
        // Position and limit select the bytes summed: 256..511 here, 64..251 next.
        volumeHeader.clear().position(VC_HEADER_KEY_AREA_CRC_START).limit(VC_HEADER_KEY_AREA_CRC_END);
        
        long computedKeyAreaCrc = Helper.GetCrc32(volumeHeader);
        
        volumeHeader.clear().position(VC_HEADER_HEADER_CRC_START).limit(VC_HEADER_HEADER_CRC_END);
        
        long computedHeaderCrc = Helper.GetCrc32(volumeHeader);
        
        if (storedKeyAreaCrc != computedKeyAreaCrc)
        {
            throw new VeracryptException("Invalid header key area crc32.");
        }
        if (storedHeaderCrc != computedHeaderCrc)
        {
            throw new VeracryptException("Invalid header crc32.");
        }
        
        // The limit is now 252, and absolute reads are checked against it; every field read below
        // ends by byte 132, well under it.
        int version = volumeHeader.getShort(VC_HEADER_OFFSET_VERSION);
        AtolaLogger.Write(String.format("Detected Veracrypt volume version %d", version));
        
        int flags = volumeHeader.getInt(VC_HEADER_OFFSET_FLAGS);
        // Any nonzero flag value rejects the volume.
        if (flags != 0)
        {
            throw new VeracryptException("Partition is a system partition.");
        }
        
        int sectorSize = volumeHeader.getInt(VC_HEADER_OFFSET_SECTOR_SIZE);
        if (sectorSize != VC_SECTOR_SIZE)
        {
            throw new VeracryptException(String.format("Wrong stored secdtor size %d.", sectorSize));
        }
        
        // Stored in bytes; for example 131072 becomes start LBA 256.
        long encStartOffset = volumeHeader.getLong(VC_HEADER_OFFSET_ENCRYPTED_AREA_START);
        if (encStartOffset % this.SectorSize() != 0)
        {
            throw new VeracryptException("Invalid encryption start offset.");
        }
        
        __EncryptedStartLba = encStartOffset / this.SectorSize();
        
        long encLength = volumeHeader.getLong(VC_HEADER_OFFSET_ENCRYPTED_AREA_LENGTH);
        
        if (encLength % this.SectorSize() != 0)
        {
            throw new VeracryptException("Invalid encryption area length.");
        }
        
        __EncryptedLbCount = encLength / this.SectorSize();
        
        long volumeSize = volumeHeader.getLong(VC_HEADER_OFFSET_VOLUME_SIZE);
        
        // The volume size must equal the encrypted length, so the whole encrypted area is exposed
        // as the volume.
        if (volumeSize != encLength)
        {
            throw new VeracryptException("Some shitty partition detected.");
        }
        
        // The master key is bytes 256..319 of the decrypted header, inside the key area whose CRC
        // was checked above.
        ByteBuffer masterKey = ByteBuffer.allocateDirect(AES_256_KEY_SIZE_BYTES * 2);
        volumeHeader.clear().position(VC_HEADER_OFFSET_MASTER_KEYDATA).limit(VC_HEADER_OFFSET_MASTER_KEYDATA + masterKey.remaining());
        masterKey.put(volumeHeader);
        
        // 2097152 bytes is 4096 sectors, the largest request CheckBounds admits.
        __WriteTmpBuffer = ByteBuffer.allocateDirect(2097152);
        __ReadTmpBuffer = ByteBuffer.allocateDirect(2097152);
        
        __Processor = new VeracryptParallelProcessor(masterKey);
    }
    
    /**
     * Returns the one name present in curfiles but not in prevfiles; duplicates collapse in the
     * sets, more than one new name throws IllegalArgumentException, and an empty difference makes
     * the index access throw.
     */
    public static String GetDeviceInDevMapper(List<String> prevfiles, List<String> curfiles)
    {
        //we need to find newly created file by comparing two lists
        Set<String> prev = new HashSet<>(prevfiles);
        Set<String> cur = new HashSet<>(curfiles);
        
        cur.removeAll(prev);

        if (cur.size() > 1)
        {
            throw new IllegalArgumentException("More than two files were created.");
        }

        return cur.toArray()[0].toString();
    }
    
    @Override
    public long SectorCount()
    {
        // Counts only the encrypted area, so volume LBA 0 is the first sector of that area.
        return __EncryptedLbCount;
    }

    @Override
    public int SectorSize()
    {
        return VC_SECTOR_SIZE;
    }

    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
    {
        if (copyBuffer == null)
        {
            throw new IllegalArgumentException("copyBuffer");
        }
        
        return new WriteSectorsCommandSimple(this, copyBuffer, LBA, LBCount, timeout);
    }

    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout)
    {
        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }
        
        return new WriteSectorsCommandSimple(this, byteData, LBA, LBCount, timeout);
    }

    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount)
    {
        ReadSectorsCommand command = new ReadSectorsCommandSimple(this);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
        return command;
    }

    @Override
    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException
    {
        // Runs a command with read-long enabled and one allocation.
        ReadSectorsCommand command = CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, true, 1);
        command.run();
        return command.Result();
    }

     public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) throws ATADeviceException
    {
        WriteSectorsCommand command = CreateWriteSectorsCommand(copyBuffer, LBA, LBCount, timeout);
        command.run();
        return command.Result();
    }
        
    @Override
    public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException
    {
        // Uses a fixed 20000 timeout.
        WriteSectorsCommand command = CreateWriteSectorsCommand(byteData, LBA, LBCount, 20000);
        command.run();
        return command.Result();
    }

    @Override
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong)
    {
        ReadSectorsCommand command = CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong, allocationCount);
        command.run();
        return command.Result();
    }
    
    private long TranslateLba(long inputLba)
    {
        // For example, with the area starting at LBA 256, volume LBA 10 maps to underlying LBA
        // 266.
        return inputLba + __EncryptedStartLba;
    }

    /**
     * Logs and returns false when the request exceeds 2 MiB or its last sector reaches
     * SectorCount; with 1000 sectors, LBA 996 with 4 sectors ends at 999 and passes, while 5
     * sectors end at 1000 and fail.
     */
    private boolean CheckBounds(String methodName, long LBA, int LBCount)
    {
        if (LBCount * this.SectorSize() > 2097152)
        {
            String error = String.format("VeracryptDisk.%s: request exceeds max supported size Request: (lba: %d, lbcount: %d)", methodName, LBA, LBCount);
            AtolaLogger.Write(error);
            return false;
        }
        if (LBA + LBCount - 1 >= this.SectorCount())
        {
            String error = String.format("VeracryptDisk.%s: request outside of encrypted bounds. Request: (lba: %d, lbcount: %d). Encrypted length: %d", methodName, LBA, LBCount, __EncryptedLbCount);
            AtolaLogger.Write(error);
            return false;
        }
        return true;
    }
    
    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount)
    {
        // Returns 1 for a rejected request or a caught exception, 0 on success, and otherwise the
        // underlying disk's nonzero code.
        if (!CheckBounds("DoWriteSectors", LBA, LBCount))
        {
            return 1;
        }
                
        // Only one write at a time uses the shared scratch buffer; reads lock a different buffer
        // and can run alongside.
        synchronized (__WriteTmpBuffer)
        {
            int initialLim = buffer.limit();
            try
            {
                long dataAreaLba = TranslateLba(LBA);

                int bytesToWrite = LBCount * this.SectorSize();
                // The caller's buffer is limited to exactly the requested sectors from its current
                // position before encryption.
                buffer.limit(buffer.position() + bytesToWrite);
                __WriteTmpBuffer.clear().limit(bytesToWrite);
                
                // The processor receives the translated LBA rather than the volume LBA, the same
                // numbering DoReadSectors hands to Decrypt.
                __Processor.Encrypt(buffer, __WriteTmpBuffer, this.SectorSize(), dataAreaLba);
                
                // Position and limit are reset so the underlying write sees the full ciphertext,
                // whatever the encryption step did to them.
                __WriteTmpBuffer.clear().limit(bytesToWrite);

                int writeResult = __UnderlyingDisk.DoWriteSectors(__WriteTmpBuffer, deviceId, LBA48Supported, dataAreaLba, LBCount);
                if (writeResult != 0)
                {
                    AtolaLogger.WriteError("VeracryptDisk.DoWriteSectors underlying disk write error.");
                    return writeResult;
                }

                return 0;
            }
            catch(Throwable e)
            {
                AtolaLogger.Write(e);
            }
            finally
            {
                // The caller's limit comes back on every path, a failed write or encryption too.
                buffer.limit(initialLim);
            }
        }
        return 1;
    }
    
    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout)
    {
        if (!CheckBounds("DoReadSectors", LBA, LBCount))
        {
            return 1;
        }
        
        // Reads serialise on their own scratch buffer, separately from writes.
        synchronized (__ReadTmpBuffer)
        {
            try
            {
                int bytesToRead = LBCount * this.SectorSize();
                long dataAreaLba = TranslateLba(LBA);

                // Ciphertext lands in scratch first, so on a failed read the caller's buffer is
                // left untouched.
                __ReadTmpBuffer.clear().limit(bytesToRead);

                int readResult = __UnderlyingDisk.DoReadSectors(__ReadTmpBuffer, deviceId, LBA48Supported, useDMA, dataAreaLba, LBCount, timeout);
                if (readResult != 0)
                {
                    AtolaLogger.WriteError("VeracryptDisk.DoReadSectors underlying disk read error.");
                    return readResult;
                }

                // Reset in case the underlying read advanced the position.
                __ReadTmpBuffer.clear().limit(bytesToRead);

                int initialLim = buffer.limit();
                // Limits decryption output to the requested bytes; the caller's limit is restored
                // afterwards.
                buffer.limit(buffer.position() + bytesToRead);

                __Processor.Decrypt(__ReadTmpBuffer, buffer, this.SectorSize(), dataAreaLba);

                buffer.limit(initialLim);

                return 0;
            }
            catch(Throwable e)
            {
                AtolaLogger.Write(e);
            }
            return 1;
        }
    }
    
    @Override
    public void Close(int deviceId)
    {
        super.Close(deviceId);
        // The processor is closed only after the base close.
        __Processor.close();
    }
}
