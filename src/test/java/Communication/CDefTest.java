/*
 * Checks CDef's byte order and text field helpers on a 28-byte header, built as a sender would
 * build it and then read back as a receiver would.
 */
package Communication;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class CDefTest {

    @Test
    public void headerIsLittleEndianAndReadsBackAsTheClientReadsIt() {
        ByteBuffer tx = ByteBuffer.allocate(28);
        tx.putInt(CDef.swap(28));
        tx.putInt(CDef.swap(2));
        tx.putInt(0);
        tx.putInt(CDef.swap(4096));
        tx.putInt(0);
        tx.putInt(CDef.swap(0x01020304));
        tx.putInt(CDef.swap(1));
        int crc = DataTransfer.getCrc(tx, 0, 28);
        // The CRC is computed over all 28 bytes while offset 8 is still zero, then written there
        // as a swapped short.
        tx.putShort(8, CDef.swap((short) crc));
        byte[] wire = tx.array();
        // ByteBuffer writes big-endian, so a swapped value must show its low byte first: 28 lands
        // in byte 0, and 0x01020304 puts 4 in byte 20.
        assertEquals(28, wire[0]);
        assertEquals(0, wire[3]);
        assertEquals(crc & 0xFF, wire[8] & 0xFF);
        assertEquals(4, wire[20]);

        ByteBuffer rx = ByteBuffer.wrap(wire);
        assertEquals(28, CDef.swap(rx.getInt()));
        assertEquals(4096, CDef.swap(rx.getInt(12)));
        assertEquals(0x01020304, CDef.swap(rx.getInt(20)));
        assertEquals(crc, CDef.swap(rx.getShort(8)) & 0xFFFF);
        assertEquals(2.5f, CDef.swap(CDef.swap(2.5f)), 0f);
        assertEquals(0x4B37, DataTransfer.getCrc(ByteBuffer.wrap("123456789".getBytes(StandardCharsets.US_ASCII)), 0, 9));
    }

    @Test
    public void textFieldsAreZeroPaddedAndStopAtZero() {
        ByteBuffer b = ByteBuffer.allocate(8);
        CDef.myStringToByte("Pump", b, 6);
        // The position moves by the full width of 6, although the text takes 4 bytes.
        assertEquals(6, b.position());
        assertEquals("Pump", CDef.myByteToString(b.array()));
        byte[] dst = new byte[5];
        CDef.myStringToByte("TooLongName", dst, 1, 3);
        // Only 3 bytes from offset 1 are written; the bytes around them stay zero.
        assertArrayEquals(new byte[]{0, 'T', 'o', 'o', 0}, dst);
    }
}
