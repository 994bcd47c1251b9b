package Common;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;

public final class Helper {

    private Helper() {
    }

    public static Object[] ConvertToArray(List<?> list, Class<?> type) {
        return list.toArray((Object[]) Array.newInstance(type, list.size()));
    }

    public static Pair<Integer, String> RunShellCommandFull(String command) {
        ShellHelper.ShellResult res = ShellHelper.RunShellCommandFull(command);
        return new Pair<>(res.ExitCode(), res.Output());
    }

    /**
     * A direct buffer holding the string's ASCII bytes, positioned at 0.
     */
    public static ByteBuffer ConvertStringToByteBufferASCII(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes).flip();
        return buffer;
    }

    public static long ToUInt(int value) {
        return value & 0xFFFFFFFFL;
    }

    /**
     * CRC-32 of the bytes from position to limit. The buffer's position is left as it was.
     */
    public static long GetCrc32(ByteBuffer buffer) {
        CRC32 crc = new CRC32();
        crc.update(buffer.duplicate());
        return crc.getValue();
    }
}
