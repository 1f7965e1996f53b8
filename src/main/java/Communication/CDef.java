package Communication;

/**
 * Byte order and text helpers for the device frames. The frames are little-endian on the wire while
 * ByteBuffer is big-endian, so every multi-byte field goes through swap, which reverses the bytes.
 * Texts are one byte a character (ISO-8859-1), so a field never takes more bytes than its length.
 */
public final class CDef {

    public static int swap(int v) {
        return Integer.reverseBytes(v);
    }

    public static short swap(short v) {
        return Short.reverseBytes(v);
    }

    public static long swap(long v) {
        return Long.reverseBytes(v);
    }

    public static float swap(float v) {
        return Float.intBitsToFloat(Integer.reverseBytes(Float.floatToRawIntBits(v)));
    }

    /**
     * The text up to the first 0 byte, one character a byte.
     */
    public static String myByteToString(byte[] b) {
        int len = 0;
        while (len < b.length && b[len] != 0) {
            len++;
        }
        return new String(b, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Writes exactly len bytes at the buffer's position: the text's characters, then zeros.
     */
    public static void myStringToByte(String s, java.nio.ByteBuffer buf, int len) {
        byte[] b = new byte[len];
        myStringToByte(s, b, 0, len);
        buf.put(b);
    }

    /**
     * Writes dst[off..off+len): the text's characters, then zeros.
     */
    public static void myStringToByte(String s, byte[] dst, int off, int len) {
        for (int i = 0; i < len; i++) {
            dst[off + i] = i < s.length() ? (byte) s.charAt(i) : 0;
        }
    }
}
