package MelneTo;

import java.io.ByteArrayOutputStream;

/**
 * Base 32 over a given alphabet of 32 characters: each character carries 5 bits, most significant
 * first, with no padding. The two flags of the constructor are kept for the callers' form; the
 * coding does not use them.
 */
public class Base32 {

    private final String alphabet;

    public Base32(String alphabet, boolean usePadding, boolean ignoreCase) {
        this.alphabet = alphabet;
    }

    public String toString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(alphabet.charAt((buffer >> bits) & 0x1F));
            }
        }
        if (bits > 0) {
            sb.append(alphabet.charAt((buffer << (5 - bits)) & 0x1F));
        }
        return sb.toString();
    }

    public byte[] fromString(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.toCharArray()) {
            int v = alphabet.indexOf(c);
            if (v < 0) {
                throw new IllegalArgumentException("Invalid character: " + c);
            }
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
