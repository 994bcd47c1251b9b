/*
 * Adapts an ATADisk to the byte-addressed BlockDevice interface with a fixed 512-byte sector size,
 * so a file system library can read and write at any byte offset. read and write each hand
 * DoDeviceIo an IDeviceIO pair. DoDeviceIo splits the range into an unaligned head, a run of whole
 * sectors and a tail, and calls that pair once per non-empty piece, in that order. Whole-sector
 * runs above 2 MiB go through IterateOverByteBuffer in 2 MiB chunks, and partial sectors are read
 * whole, with writes doing read-modify-write. Transfer failures and exceptions inside the try
 * blocks are not thrown to the caller; each outcome is recorded on the disk through
 * SetLastReadResult or SetLastWriteResult.
 */
package FileSystems;

import ATADevices.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ATADiskBlockDevice
	implements BlockDevice
{

	//<editor-fold defaultstate="collapsed" desc="CLASSES">
	private interface IDeviceIO
	{

		/**
		 * Transfers the buffer's remaining bytes, a whole number of sectors, starting at lba, and
		 * must leave the position at the limit because DoDeviceIo sets each next limit from the
		 * position; 0 means success and any other value stops DoDeviceIo.
		 */
		int DoWholeSectors( ByteBuffer buffer, long lba );

		/**
		 * Transfers len bytes between buffer and the sector at lba, starting offsetIntoLba bytes
		 * into that sector, consuming exactly len bytes of buffer; the same return rule applies.
		 */
		int DoPartialSector( ByteBuffer buffer, long lba, int offsetIntoLba, int len );
	}

	/**
	 * Consume must leave the limit where IterateOverByteBuffer set it, since the next chunk starts
	 * at that limit.
	 */
	private interface IConsumeBuffer
	{

		/**
		 * startOffset is this chunk's distance in bytes from the first chunk's start. Callers turn
		 * it into a sector offset.
		 */
		int Consume( ByteBuffer buffer, long startOffset );
	}

	//</editor-fold>
	private final ATADisk __Disk;

	/**
	 * Passed as the timeout argument to every sector read; the write calls take none.
	 */
	private final int __Timeout;

	public ATADiskBlockDevice( ATADisk disk )
	{
		if( disk == null ) {
			throw new IllegalArgumentException( "disk" );
		}
		__Disk = disk;
		__Timeout = 20000;
	}

	/**
	 * Example with 512-byte sectors, offset 1000 and 2000 bytes: firstSector 1, firstSectorOffset
	 * 488, firstSectorLen 24; the remaining 1976 bytes give 3 whole sectors at LBA 2 to 4 and a
	 * 440-byte tail at LBA 5. Returns the first nonzero piece result, or 0. On success the limit
	 * ends back at its original value with the position equal to it.
	 */
	private int DoDeviceIo( IDeviceIO device, long offset, ByteBuffer buffer )
		throws IOException
	{
		int result = 0;

		int bytesPerSector = getSectorSize();
		int size = buffer.remaining();

		long firstSector = offset / bytesPerSector;

		int firstSectorOffset = (int)( offset % bytesPerSector );
		// An aligned offset gives 0 here, so there is no head piece; min keeps a request that ends
		// inside the first sector to its own length.
		int firstSectorLen =
			Math.min( size, firstSectorOffset == 0 ? 0 : bytesPerSector - firstSectorOffset );

		int fullSectorsCount = ( size - firstSectorLen ) / bytesPerSector;

		int lastSectorBytes = ( size - firstSectorLen ) % bytesPerSector;

		if( firstSectorLen > 0 ) {
			// Each piece narrows the limit to its own length so the callee sees only its bytes,
			// and the callee moving the position sets where the next piece starts.
			buffer.limit( buffer.position() + firstSectorLen );
			result = device.DoPartialSector( buffer, firstSector, firstSectorOffset,
				firstSectorLen );
			if( result != 0 ) { return result; }
		}

		if( fullSectorsCount > 0 ) {
			buffer.limit( buffer.position() + ( fullSectorsCount * bytesPerSector ) );

			// Whole sectors begin one past firstSector only when a head piece has used part of it.
			result = device.DoWholeSectors( buffer, firstSector + ( firstSectorLen > 0 ? 1 : 0 ) );
			if( result != 0 ) { return result; }
		}

		if( lastSectorBytes > 0 ) {
			buffer.limit( buffer.position() + lastSectorBytes );

			result = device.DoPartialSector( buffer, firstSector + ( firstSectorLen > 0 ? 1 : 0 )
				+ fullSectorsCount, 0,
				lastSectorBytes );
			if( result != 0 ) { return result; }
		}
		return result;
	}

	/**
	 * Feeds base to action in windows of at most 2 MiB, which is 4096 sectors of 512 bytes,
	 * passing each window's distance from the first position. For 5 MiB the windows start at 0, 2
	 * MiB and 4 MiB, and the last holds 1 MiB. Stops at the first nonzero result.
	 */
	private int IterateOverByteBuffer( ByteBuffer base, IConsumeBuffer action )
	{
		int result = 0;

		int sizeLeftToProcess;
		int first = base.position();
		int start = first;
		int end = base.limit();
		// hand the buffer over in chunks of at most 2 MiB
		int step = 2097152;

		while( start < end ) {
			sizeLeftToProcess = end - start;

			base.position( start ).limit( start + Math.min( sizeLeftToProcess, step ) );
			result = action.Consume( base, start - first );
			if( result != 0 ) { return result; }
			start = base.limit();
		}

		return result;
	}

	/**
	 * Builds a result that carries no data, with the given code and the status and error bytes
	 * taken from status.
	 */
	protected DiskResultWithData SetZeroDataResult( DiskResult scsiResult, int readCommandResult,
		ATAStatus status )
	{
		final DiskResultWithData res =
			new DiskResultWithData( scsiResult, 0, readCommandResult, 0 );
		res.SetStatus( status.StatusByte(), status.ErrorByte() );
		return res;
	}

	@Override
	public long getSize()
		throws IOException
	{
		// Size in bytes is the disk's sector count times the fixed 512-byte sector size.
		return __Disk.SectorCount() * getSectorSize();
	}

	@Override
	public void read( final long devOffset, final ByteBuffer byteBuffer )
		throws IOException
	{
		if( byteBuffer == null ) {
			throw new IllegalArgumentException( "byteBuffer" );
		}

		final int bytesPerSector = getSectorSize();
		// Counted before DoDeviceIo consumes the buffer; the byte count is rounded up to sectors,
		// so 2000 bytes give 4.
		final int lbCount = (int)Math.ceil( byteBuffer.remaining() / (double)bytesPerSector );

		DiskResultWithData res = DiskResultWithData.Create( DiskResult.Error, 0 );
		ATAStatus status = ATAStatus.Create( (byte)( 0 ), (byte)( 0 ) );

		try {
			// A wait timeout ends the call before any transfer and is recorded as Timeout with
			// code 2 and zero status; the finally block still runs.
			ATAResultWithData waitRes = new ATAResultWithData( __Disk.WaitBeforeReadWrite(), 0 );
			if( waitRes.IsTimeout() ) {
				res = SetZeroDataResult( DiskResult.Timeout, 2, status );
				return;
			}

			final int result = DoDeviceIo( new IDeviceIO()
				{
					@Override
					public int DoWholeSectors( ByteBuffer buffer, long lba )
					{
						if( buffer.remaining() % bytesPerSector != 0 ) {
							throw new IllegalArgumentException(
								"devOffset or byteBuffer.remaining() are not sectors aligned!" );
						}

						// Up to 2 MiB goes in one command. Writing through the slice leaves this
						// buffer's position alone, so the position is moved to the limit by hand.
						if( buffer.remaining() <= 2097152 ) {
							int res =
								__Disk.DoReadSectors( buffer.slice(), -1, __Disk.LBA48Supported(),
									true, lba, buffer.remaining() / bytesPerSector, __Timeout );
							buffer.position( buffer.limit() );
							return res;
						}
						return IterateOverByteBuffer( buffer, new IConsumeBuffer()
							{

								@Override
								public int Consume( ByteBuffer buffer, long startOffset )
								{
									// startOffset is a multiple of 2 MiB, so dividing by the
									// sector size gives a whole sector count, 4096 per chunk.
									int res = __Disk.DoReadSectors( buffer.slice(), -1,
										__Disk.LBA48Supported(), true, lba + startOffset
										/ bytesPerSector,
										buffer.remaining() / bytesPerSector,
										__Timeout );
									buffer.position( buffer.limit() );
									return res;
								}
							} );

					}

					@Override
					public int DoPartialSector( ByteBuffer buffer, long lba, int offsetIntoLba,
						int len )
					{
						// A partial sector is read as a full sector into a scratch buffer, then
						// only the len bytes from offsetIntoLba are copied out, advancing the
						// caller's buffer by len.
						final ByteBuffer wholeSector = ByteBuffer.allocateDirect( bytesPerSector );
						final int result =
							__Disk.DoReadSectors( wholeSector, -1, __Disk.LBA48Supported(), true,
								lba, 1, __Timeout );
						wholeSector.position( offsetIntoLba ).limit( wholeSector.position() + len );
						buffer.put( wholeSector );

						return result;
					}
				}, devOffset, byteBuffer );
			// The low byte of the combined result is taken as the status byte and the next byte as
			// the error byte.
			status = ATAStatus.Create( (byte)( result & 0xFF ), (byte)( result >> 8 ) );

			int timeout = 65536;
			// Bit 16 marks a timeout and is checked first; a negative result or a status with its
			// error flag set counts as Error.
			if( ( result & timeout ) == timeout ) {
				res = SetZeroDataResult( DiskResult.Timeout, result, status );
			} else if( result < 0 || status.Error ) {
				res = SetZeroDataResult( DiskResult.Error, result, status );
			} else {
				res = DiskResultWithData.Create( DiskResult.Ok, lbCount );
			}
		} catch( Exception e ) {
			AtolaLogger.WriteError( e );
			// Any exception from the transfer, including the IllegalArgumentException from
			// DoWholeSectors, is logged and turned into the result here rather than rethrown.
			res = new DiskResultWithData(e);
		} finally {
			// An abort flagged on the disk overrides every other outcome, and no data is reported.
			if( __Disk.IsAborted() ) {
				__Disk.CancelAbortCurrentOperation();
				res = DiskResultWithData.Create( DiskResult.Aborted, 0 );
			}
			// The read's outcome reaches callers only through this record.
			__Disk.SetLastReadResult( res.DiskResult() );
		}
	}

	@Override
	public void write( final long devOffset, final ByteBuffer byteBuffer )
		throws ReadOnlyException, IOException, IllegalArgumentException
	{
		if( byteBuffer == null ) {
			throw new IllegalArgumentException( "byteBuffer" );
		}

		final int bytesPerSector = getSectorSize();
		final int lbCount = (int)Math.ceil( byteBuffer.remaining() / (double)bytesPerSector );

		DiskResultWithData res = DiskResultWithData.Create( DiskResult.Error, 0 );

		try {
			// Never reassigned during a write, so the status bytes recorded for a write are zero.
			ATAStatus status = ATAStatus.Create( (byte)( 0 ), (byte)( 0 ) );

			ATAResultWithData waitRes = new ATAResultWithData( __Disk.WaitBeforeReadWrite(), 0 );
			if( waitRes.IsTimeout() ) {
				res = SetZeroDataResult( DiskResult.Timeout, 2, status );
				return;
			}

			final int result = DoDeviceIo( new IDeviceIO()
				{
					@Override
					public int DoWholeSectors( ByteBuffer buffer, long lba )
					{
						if( buffer.remaining() % bytesPerSector != 0 ) {
							throw new IllegalArgumentException(
								"devOffset or byteBuffer.remaining() are not sectors aligned!" );
						}

						// As in read: one command for up to 2 MiB, otherwise 4096-sector chunks,
						// with the position moved by hand after each slice.
						if( buffer.remaining() <= 2097152 ) {
							int res =
								__Disk.DoWriteSectors( buffer.slice(), -1, __Disk.LBA48Supported(),
									lba, buffer.remaining() / bytesPerSector );
							buffer.position( buffer.limit() );
							return res;
						}
						return IterateOverByteBuffer( buffer, new IConsumeBuffer()
							{

								@Override
								public int Consume( ByteBuffer buffer, long startOffset )
								{
									int res = __Disk.DoWriteSectors( buffer.slice(), -1,
										__Disk.LBA48Supported(), lba + startOffset
										/ bytesPerSector,
										buffer.remaining() / bytesPerSector );
									buffer.position( buffer.limit() );
									return res;
								}
							} );
					}

					@Override
					public int DoPartialSector( ByteBuffer buffer, long lba, int offsetIntoLba,
						int len )
					{
						// Read-modify-write: the whole sector is read, the caller's len bytes
						// overlay it at offsetIntoLba, and the full sector is written back, so the
						// other bytes of that sector keep their disk contents.
						final ByteBuffer readSector = ByteBuffer.allocateDirect( bytesPerSector );

						final int result =
							__Disk.DoReadSectors( readSector, -1, __Disk.LBA48Supported(), true,
								lba, 1, __Timeout );

						readSector.position( offsetIntoLba ).limit( readSector.position() + len );
						readSector.put( buffer );
						// A failed read returns before any write, although the put has already
						// consumed the caller's bytes.
						if( result != 0 ) { return result; }
						// clear resets position and limit to the full sector, which the overlay
						// had narrowed, so all 512 bytes are written.
						readSector.clear();

						return __Disk.DoWriteSectors( readSector, -1, __Disk.LBA48Supported(), lba,
							1 );
					}
				}, devOffset, byteBuffer );

			// Write results are taken as codes: 0 is Ok, 2 is Timeout, and anything else is Error.
			if( result == 0 ) {
				res = DiskResultWithData.Create( DiskResult.Ok, lbCount );
				res.SetStatus( status.StatusByte(), status.ErrorByte() );
			} else if( result == 2 ) {
				res = SetZeroDataResult( DiskResult.Timeout, result, status );
			} else {
				res = SetZeroDataResult( DiskResult.Error, result, status );
			}
		} catch( Exception e ) {
			AtolaLogger.WriteError( e );
			res = new DiskResultWithData(e);
		} finally {
			// The write's outcome reaches callers only through this record.
			__Disk.SetLastWriteResult( res.DiskResult() );
		}
	}

	/**
	 * Nothing is held back to flush, because each write has already been issued to the disk before
	 * write returns.
	 */
	@Override
	public void flush()
		throws IOException
	{
	}

	@Override
	public int getSectorSize()
		throws IOException
	{
		// Every offset, count and chunk size in this class is based on this fixed size.
		return 512;
	}

	@Override
	public void close()
		throws IOException
	{
		// Closes the disk's current device handle.
		__Disk.Close( __Disk.DeviceHandle() );
	}

	@Override
	public boolean isClosed()
	{
		// A negative device handle counts as closed.
		return __Disk.DeviceHandle() < 0;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}
}
