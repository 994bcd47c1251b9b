package FileSystems;

import FileSystems.Fuse.IDoReadWrite;

import java.nio.ByteBuffer;

/**
 * Declares native entry points used to mount, read and write through a native library.
 */
public class Native {
    // Main mounting call
    static native int MountFuseFs(String sn, String mp, long size,
            IDoReadWrite reader,
            IDoReadWrite writer);

    // Native read/write entry points
    static native int Read(long offset, ByteBuffer dst);

    static native int Write(long offset, ByteBuffer src);

}
