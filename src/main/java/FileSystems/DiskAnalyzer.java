/*
 * Finds the file systems on an ATADisk by reading its boot records, starting with the master boot
 * record at LBA 0. Analyze resets the shared static state, reads that record and hands it to
 * AnalyzePartitions. AnalyzePartitions follows extended partitions recursively through
 * ReadBootRecord, tracking visited sectors, and asks DetermineFileSystemParser which parser suits
 * each other partition. A protective GPT entry switches instead to ValidateGPT and CheckExFat,
 * which look for exFAT among the first four GPT partition entries. The static fields are valid
 * only after Analyze has reset them, and each call replaces the previous call's records.
 */
package FileSystems;

import ATADevices.ATADeviceException;
import ATADevices.ATADisk;
import ATADevices.Enums.IOMode;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;

import FileSystems.ExFat.ExFatParser;

import Threading.IActionPerformedListener;

import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public final class DiskAnalyzer
{

	//<editor-fold defaultstate="collapsed" desc="CONSTS">
	// BOOT RECORD SIGN
	protected static final String NTFS_PARTITION_ID = "NTFS";
	/**
	 * Compared with the trimmed eight bytes read from offset 3 of a partition's first sector.
	 */
	protected static final String EXFAT_PARTITION_ID = "EXFAT";

	// PARTITION SYSTEM IDENTIFIERS
	protected static final byte NTFS_SYSTEM_ID = (byte)0x07;

	/**
	 * A first MBR entry of this type marks a GPT disk, whose partitions are taken from the GPT
	 * entries instead of the MBR.
	 */
	public static final byte GPT_SYSTEM_ID = (byte)0xEE;

	/**
	 * This type and the next mark an extended partition whose first sector holds a further boot
	 * record.
	 */
	public static final byte DOS_EXTENDED_PARTITION_SYSTEM_ID = (byte)0x05;

	/**
	 * For this type the partition's own starting sector becomes the offset for the partitions it
	 * contains; see GetAbsolutePartitionLBA.
	 */
	public static final byte WINDOWS_EXTENDED_PARTITION_SYSTEM_ID = (byte)0x0F;
	//</editor-fold>

	private static ArrayList<BootRecord> __BootRecords;

	/**
	 * Start sectors of boot records already read, used by AnalyzePartitions to skip repeats.
	 */
	private static HashSet<Long> __BootRecordSectors;

	/**
	 * Percent reported to the listener, from 0 to 90, reset by each Analyze.
	 */
	private static int __AnalysisProgress;

	/**
	 * Returns null for an empty partition and for NTFS, so the caller parses nothing for either;
	 * an invalid partition gets InvalidPartitionParser and an unreadable boot sector gets
	 * UnknownFileSystemParser. Type 0x07 serves both NTFS and exFAT, so the boot sector's name
	 * field decides between them; anything else falls to UnknownFileSystemParser. The read buffer
	 * is freed on every path.
	 */
	static IFileSystemParser DetermineFileSystemParser( ATADisk disk, Partition partition )
		throws ATADeviceException
	{
		if( partition.SectorCount() == 0 ) {
			// nothing to recognise as a file system
			return null;
		}
		if( !partition.IsValid() ) {
			return new InvalidPartitionParser();
		}

		IFileSystemParser result = null;

		Block block = new Block( partition.RelativeStartingSector(), 1 );
		CopyBuffer buffer = null;
		try {
			buffer = disk.ReadSectors( block.LBA(), (int)block.Count(), IOMode.DMA, 40000 );
			DiskResultWithData bootSectorResult = buffer.Result();

			if( !bootSectorResult.DiskResult().equals( DiskResult.Ok ) ) {
				AtolaLogger.WriteWarning( "DiskAnalyzer.DetermineFileSystemParser: Boot sector"
					+ " cannot be read." );
				return new UnknownFileSystemParser();
			}

			byte[] partitionTypeBytes = new byte[8];

			buffer.Get( partitionTypeBytes, 3 );
			String partitionType =
				new String( partitionTypeBytes, 0, partitionTypeBytes.length );

			// trim drops the space padding in the field, so a padded NTFS name compares equal to
			// NTFS_PARTITION_ID.
			partitionType = partitionType.trim();

			if( partition.SystemId() == NTFS_SYSTEM_ID && partitionType.equals( NTFS_PARTITION_ID ) ) {
				result = null;
			} else if( ( partition.SystemId() == NTFS_SYSTEM_ID )
				&& partitionType.equals( EXFAT_PARTITION_ID ) ) {
				result = new ExFatParser();
			} else {
				result = new UnknownFileSystemParser();
			}
			return result;
		} finally {
			if( buffer != null ) {
				CopyBufferManager.Instance().Free( buffer );
			}
		}
	}

	/**
	 * Adds 10 per partition visited until 90 and then holds there, so with twelve partitions the
	 * listener sees 10 through 90 and then 90 three more times; the listener is told even when the
	 * value has not changed.
	 */
	private static void UpdateAnalysisProgress( IActionPerformedListener listener )
	{
		if( __AnalysisProgress < 90 ) {
			__AnalysisProgress += 10;
		}

		if( listener != null ) {
			listener.ActionPerformed( __AnalysisProgress );
		}
	}

	/**
	 * Reads the GPT partition entry found at offset within buf: the first LBA at 0x20 and the
	 * inclusive last LBA at 0x28, so 2048 and 4095 give 2048 sectors. When the partition's first
	 * sector carries EXFAT at offset 3, a Partition of type 0x07 is returned to match the MBR
	 * exFAT type; a failed read or any other name gives null.
	 */
	private static Partition CheckExFat( ByteBuffer buf, ATADisk disk, int offset )
		throws ATADeviceException
	{
		CopyBuffer partitionStartSector = null;
		try {
			final long firstLBA = buf.getLong( 0x20 + offset );
			final long lastLBA = buf.getLong( 0x28 + offset );

			partitionStartSector = disk.ReadSectors( 1, firstLBA, 1, IOMode.DMA, 40000, false );
			if( partitionStartSector.Result().DiskResult() != DiskResult.Ok ) {
				return null;
			}
			partitionStartSector.Buffer().rewind();
			byte[] oemName = new byte[5];
			final byte[] exFatOemName = new byte[]{ 0x45, 0x58, 0x46, 0x41, 0x54 }; // EXFAT
			partitionStartSector.Buffer().position( 3 );
			partitionStartSector.Buffer().get( oemName, 0, 5 );
			if( Arrays.equals( oemName, exFatOemName ) ) {
				return new Partition( null, NTFS_SYSTEM_ID, firstLBA, lastLBA - firstLBA + 1 );
			}

			return null;
		} finally {
			if( partitionStartSector != null ) {
				CopyBufferManager.Instance().Free( partitionStartSector );
			}
		}
	}

	/**
	 * GPT handling replaces the MBR walk: after the header checks, the first exFAT entry among the
	 * four in sector 2 is parsed and the method returns whether or not parsing produced a file
	 * system. A parser exception is logged and the search goes on. Requires Analyze to have set up
	 * the static fields first.
	 */
	private static ArrayList<FileSystem> AnalyzePartitions( BootRecord bootRecord, ATADisk disk,
		boolean parsePartitions, IActionPerformedListener listener )
		throws ATADeviceException
	{
		ArrayList<FileSystem> fileSystems = new ArrayList<>();

		if( bootRecord.Partitions().length > 0 ) {
			Partition firstPartition = bootRecord.Partitions()[0];
			if( firstPartition.SystemId() == GPT_SYSTEM_ID ) {
				CopyBuffer copyBuffer = null;
				try {
					// The GPT header sits at LBA 1; an invalid header leaves a GPT disk with no
					// file systems.
					copyBuffer = disk.ReadSectors( 1, 1, 1, IOMode.DMA, 40000, false );

					// validate

					if( !ValidateGPT( copyBuffer.Buffer() ) ) {
						return fileSystems;
					}
				} finally {
					CopyBufferManager.Instance().Free( copyBuffer );
					// given back: the next finally must not free it again if the next read throws
					copyBuffer = null;
				}

				try {
					// Sector 2 holds the first four 128-byte partition entries, the layout
					// ValidateGPT insists on.
					copyBuffer = disk.ReadSectors( 1, 2, 1, IOMode.DMA, 40000, false );

					Partition partition;
					for( int k = 0; k < 4; ++k ) {
						if( ( partition = CheckExFat( copyBuffer.Buffer(), disk, k * 128 ) ) != null ) {
							IFileSystemParser exFatParser = new ExFatParser();
							try {
								final FileSystem fileSystem = exFatParser.Parse( disk, partition );
								if( fileSystem != null ) {
									fileSystems.add( fileSystem );
								}
								// This return still runs the finally block below, which frees the
								// entry sector.
								return fileSystems;
							} catch( Throwable e ) {
								AtolaLogger.WriteUnexpected( e );
							}
						}
					}
				} finally {
					CopyBufferManager.Instance().Free( copyBuffer );
				}
				return fileSystems;
			}
		}

		for( Partition partition : bootRecord.Partitions() ) {
			// Progress moves once per partition entry, whether extended or not.
			UpdateAnalysisProgress( listener );

			if( partition.SystemId() == WINDOWS_EXTENDED_PARTITION_SYSTEM_ID
				|| partition.SystemId() == DOS_EXTENDED_PARTITION_SYSTEM_ID ) {
				// add returns false for a sector seen before, which breaks extended-record chains
				// that loop back.
				if( !__BootRecordSectors.add( partition.StartingSector() ) ) {
					AtolaLogger.WriteWarning( "DiskAnalyzer.AnalyzePartitions: Extended boot"
						+ " record at LBA " + partition.StartingSector() + " was already read." );
					continue;
				}
				final BootRecord extendedBootRecord = ReadBootRecord( disk, partition );
				// Each extended record is stored before its partitions are walked, so records
				// appear in the order they were reached.
				__BootRecords.add( extendedBootRecord );

				final long offset = GetAbsolutePartitionLBA( partition );

				// The extended record's partitions are shifted by this offset before they are
				// walked.
				extendedBootRecord.SetOffsetToAllPartitions( offset );

				final ArrayList<FileSystem> fileSystemsInEBR =
					AnalyzePartitions( extendedBootRecord, disk, parsePartitions, listener );
				if( !fileSystemsInEBR.isEmpty() ) {
					fileSystems.addAll( fileSystemsInEBR );
				}
			} else {
				// Without parsePartitions every partition goes to UnknownFileSystemParser,
				// skipping the boot-sector read.
				IFileSystemParser fileSystemParser =
					parsePartitions ? DetermineFileSystemParser( disk, partition )
					: new UnknownFileSystemParser();
				if( fileSystemParser != null ) {
					final FileSystem fileSystem = fileSystemParser.Parse( disk, partition );
					if( fileSystem != null ) {
						fileSystems.add( fileSystem );
					}
				}
			}
		}
		return fileSystems;
	}

	/**
	 * Type 0x0F uses the partition's own starting sector; 0x05, the only other type passed here,
	 * uses AbsoluteSectorOfDosExtendedParentPartition.
	 */
	private static long GetAbsolutePartitionLBA( Partition partition )
	{
		return partition.SystemId() == WINDOWS_EXTENDED_PARTITION_SYSTEM_ID ? partition
			.StartingSector() : partition.AbsoluteSectorOfDosExtendedParentPartition();
	}

	/**
	 * Checks the fields the caller relies on: the EFI PART signature, the header's own LBA of 1,
	 * entries starting at LBA 2 and an entry size of 128. The signature is read from the buffer's
	 * current position, the rest at absolute offsets 24, 72 and 84.
	 */
	private static boolean ValidateGPT( ByteBuffer buffer )
	{
		// get sign

		byte[] sign = new byte[8];
		buffer.get( sign, 0, 8 );

		if( !new String( sign, Charsets.US_ASCII ).equals( "EFI PART" ) ) {
			return false;
		}

		// Revision 4byte skip

		if(
			// MyCurrentLBA
			buffer.getLong( 24 ) != 1 ) {
			return false;
		}
		if(
			// PartitionEntryLBA
			buffer.getLong( 72 ) != 2 ) {
			return false;
		}
		if(
			// partition entry size
			buffer.getInt( 84 ) != 128 ) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the file systems found together with every boot record read, master first and
	 * extended records in the order they were reached.
	 */
	public static FileSystemsWithBootRecords Analyze( ATADisk disk, boolean parsePartitions,
		IActionPerformedListener listener )
		throws ATADeviceException
	{
		if( disk == null ) { throw new IllegalArgumentException( "disk" ); }

		__AnalysisProgress = 0;
		__BootRecords = new ArrayList<>();
		__BootRecordSectors = new HashSet<>();
		// The MBR sector counts as read, so no extended entry can send the walk back to it.
		__BootRecordSectors.add( 0L );

		BootRecord masterBootRecord = ReadBootRecord( disk, null );

		__BootRecords.add( masterBootRecord );

		ArrayList<FileSystem> fileSystems =
			AnalyzePartitions( masterBootRecord, disk, parsePartitions, listener );

		FileSystem[] res = (FileSystem[])Helper.ConvertToArray( fileSystems, FileSystem.class );

		BootRecord[] bootRecords = (BootRecord[])Helper.ConvertToArray( __BootRecords, BootRecord.class );

		return new FileSystemsWithBootRecords( res, bootRecords );
	}

	public static FileSystemsWithBootRecords Analyze( ATADisk disk, boolean parsePartitions )
		throws ATADeviceException
	{
		return Analyze( disk, parsePartitions, null );
	}

	public static Block[] GetBlocks( FileSystemsWithBootRecords fsParsingResult )
	{
		return null;
	}

	/**
	 * Reads one sector, at LBA 0 when partition is null and otherwise at the partition's
	 * StartingSector, and builds a BootRecord from it. A read that is not Ok throws
	 * ATADeviceException naming the result. The buffer is freed even when the read or the
	 * construction throws.
	 */
	public static BootRecord ReadBootRecord( ATADisk disk, Partition partition )
		throws ATADeviceException
	{
		if( disk == null ) { throw new IllegalArgumentException( "disk" ); }

		BootRecord result = null;
		final long LBA = partition == null ? 0 : partition.StartingSector();
		Block mbrBlock = new Block( LBA, 1 );

		CopyBuffer buffer = null;
		try {
			buffer = disk.ReadSectors( 1, mbrBlock.LBA(), (int)mbrBlock.Count(), IOMode.DMA,
				40000, false );

			DiskResultWithData firstSectorResult = buffer.Result();

			if( !firstSectorResult.DiskResult().equals( DiskResult.Ok ) ) {
				throw new ATADeviceException( "DiskAnalyzer.ReadMBR: MBR cannot be read. "
					+ firstSectorResult.DiskResult().name() );
			}

			result = new BootRecord( buffer.Buffer(), LBA, partition, disk );
		} finally {
			if( buffer != null ) {
				CopyBufferManager.Instance().Free( buffer );
			}
		}
		return result;
	}
}
