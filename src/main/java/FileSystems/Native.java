package FileSystems;

import FileSystems.Fuse.IDoReadWrite;

import java.nio.ByteBuffer;

/**
 * Declares native entry points used to mount, read and write through a native library.
 */
public class Native {
    static {
        System.loadLibrary("securitynative");
    }

    // Main mounting call
    public static native int MountFuseFs(String fileName, String mountDir, long size,
            IDoReadWrite reader,
            IDoReadWrite writer);

    // Native read/write entry points
    static native int Read(long offset, ByteBuffer dst);

    static native int Write(long offset, ByteBuffer src);

    // Crypto entry points: each direct buffer is taken from its start over its capacity
    public static native void DeriveKeySHA512(ByteBuffer password, ByteBuffer salt, int iterations, ByteBuffer derivedKey);

    public static native int XtsAes256InitDecryptCtx(ByteBuffer key);

    public static native int XtsAes256InitEncryptCtx(ByteBuffer key);

    public static native void XtsAes256DecryptDataUnit(int ctx, ByteBuffer src, ByteBuffer dst, long dataUnitNo);

    public static native void XtsAes256EncryptDataUnit(int ctx, ByteBuffer src, ByteBuffer dst, long dataUnitNo);

    public static native void FreeCtx(int ctx);

}
