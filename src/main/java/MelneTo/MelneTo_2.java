/*
 * Turns a byte block into a text key bound to a uid, and back. Encoding writes a CRC-16 of bytes 2
 * onward into bytes 0-1, with byte order passed through CDef.swap. It then XORs each later byte
 * with byte 0 and with the uid byte at that index modulo the uid length, and renders the result in
 * Base32. Decoding undoes the XOR and returns the block only if the stored and computed CRCs
 * match, otherwise null.
 */
package MelneTo;

import Communication.CDef;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

public class MelneTo_2 {

    static Base32 base32 = new Base32("0123456789ABCDEFGHTIJKLMNOPQRSXU", false, false);

    public static byte[] DecodeSysLimits(String pKeyStr, byte[] uid) {

        // Separators are stripped before Base32 decoding. A decoded block of fewer than three
        // bytes throws, because getShort or getCrc finds no data to read.
        pKeyStr = pKeyStr.replace("-", "");
        pKeyStr = pKeyStr.replace(" ", "");
        pKeyStr = pKeyStr.replace("_", "");
        pKeyStr = pKeyStr.replace("?", "");

        byte[] ret = decode(pKeyStr, uid);
        ByteBuffer crcBuffer = ByteBuffer.allocate(ret.length);
        crcBuffer.position(0);
        crcBuffer.put(ret);

        crcBuffer.position(0);
        short Crc = CDef.swap(crcBuffer.getShort());
        short Crc2 = (short) getCrc(crcBuffer, 2, ret.length);

        if (Crc != Crc2) {
            return null;
        } else {
            return ret;
        }
    }

    public static String CodeSysLimits(byte[] pSLIn, byte[] uid) {

        // Copying into a fresh buffer keeps the caller's array safe from the in-place XOR in code;
        // bytes 0-1 of the copy are overwritten with the CRC.
        ByteBuffer crcBuffer = ByteBuffer.allocate(pSLIn.length);
        crcBuffer.put(pSLIn);

        short Crc = (short) getCrc(crcBuffer, 2, pSLIn.length);

        Crc = CDef.swap(Crc);
        crcBuffer.putShort(0, Crc);
        crcBuffer.position(0);

        pSLIn = crcBuffer.array();

        return code(pSLIn, uid);


    }

    public static String code(byte[] src, byte[] pHash) {
        for (int i = 1; i < src.length; i++) {
            // Byte 0 is never altered, so decode reads back the same key byte whichever direction
            // it loops.
            src[i] = ((byte) (src[i] ^ (pHash[i % pHash.length] ^ src[0])));
        }
        return base32.toString(src);
    }

    public static byte[] decode(String src, byte[] pHash) {
        byte[] dst = base32.fromString(src);
        for (int i = dst.length - 1; i > 0; i--) {
            dst[i] = ((byte) (dst[i] ^ (pHash[i % pHash.length] ^ dst[0])));
        }
        return (dst);
    }

    //computing CRC-16 (reflected polynomial 0xA001, initial value 0xFFFF)
    public static int getCrc(ByteBuffer buf, int start, int end) {
        // Covers positions start to end-1 and restores the buffer position; e.g. the single byte
        // 0x00 gives 0x40BF.
        int oldPos = buf.position();
        buf.position(start);
        if ((buf.position() < end)) {
            int crc = 0xFFFF;

            while (buf.position() < end) {
                crc ^= (int) buf.get() & 0xFF;
                for (int j = 0; j < 8; j++) {
                    boolean bitOne = (crc & 0x1) == 1;
                    crc >>>= 1;
                    if (bitOne) {
                        crc ^= 0xA001;
                    }
                }
            }
            buf.position(oldPos);

            return crc;
        } else {
            throw new InvalidParameterException("Invalid start (" + start + ") and end (" + end + ")");
        }
    }

    public static String formatLicens(String str) {
        // Inserts a space after each run of eight characters in the range 0 to Z and trims the
        // trailing one; e.g. ABCDEFGH12345678 becomes ABCDEFGH 12345678.
        return str.replaceAll("([0-Z]{8})", "$0 ").trim();
    }

    public static String unformatLicens(String str) {
        return str.replaceAll("[^A-Za-z0-9]", "");
    }

    
    public static String convertLicenseByUid(String license, byte[] prevUid, byte[] newUid)
    {
        // A key whose CRC does not match prevUid makes DecodeSysLimits return null, and
        // CodeSysLimits then throws NullPointerException on it.
        String lis = unformatLicens(license);
        byte[] data = DecodeSysLimits(lis, prevUid);
        lis = CodeSysLimits(data, newUid);
        return formatLicens(lis);
    }


}
