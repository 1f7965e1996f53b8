/*
 * Builds table descriptions and raw records shaped as the device sends them, to check how DBPacket
 * reads a record into a row and writes a row back into bytes.
 */
package Communication;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import org.junit.Test;

public class DBPacketTest {

    /**
     * A table description as the device sends it: 48 bytes of ids, then 34 bytes a field.
     */
    static TRecDisc table(Object... typeNameLen) {
        // Arguments come in threes (type, name, length), so four triples give 48 + 34 * 4 = 184
        // bytes; in each 34-byte block the type is byte 0, the name starts at byte 1 and the
        // length is byte 23.
        ByteBuffer packet = ByteBuffer.allocate(48 + 34 * typeNameLen.length / 3);
        packet.put((byte) 1).put("DT of test".getBytes());
        for (int i = 0; i < typeNameLen.length; i += 3) {
            packet.position(48 + 34 * i / 3);
            packet.put(((Integer) typeNameLen[i]).byteValue()).put(((String) typeNameLen[i + 1]).getBytes());
            packet.position(48 + 34 * i / 3 + 23);
            packet.put(((Integer) typeNameLen[i + 2]).byteValue());
        }
        return new TRecDisc(packet.array());
    }

    @Test
    public void aRecordReadsEachFieldAtItsOwnOffset() {
        TRecDisc tbl = table(1, "Count", 1, 10, "Volumes", 2, 12, "Done", 1, 13, "Name", 4);
        // The record is little-endian; from DBPacket.DbData_Pos it holds one byte, two floats, an
        // 8-byte date block and 4 text bytes, matching the lengths 1, 2, 1 and 4 given to table.
        ByteBuffer raw = ByteBuffer.allocate(DBPacket.DbData_Pos + 1 + 8 + 8 + 4).order(ByteOrder.LITTLE_ENDIAN);
        raw.position(4);
        raw.putInt(7);
        raw.position(DBPacket.DbData_Pos);
        raw.put((byte) 200).putFloat(40.5f).putFloat(1.5f);
        // The asserts below read byte 3 of this block as the hour 7, byte 4 as the day 6, byte 5
        // as the month 5 (May), and the closing short as the year.
        raw.put(new byte[]{0, 9, 8, 7, 6, 5}).putShort((short) 2024);
        raw.put("Gas1".getBytes());

        DBPacket.insertRow(raw.array(), tbl, null, false);
        Object[] row = tbl.data.get(0);
        // The field values start at row index 4, after four leading columns.
        assertEquals("an unsigned byte stays unsigned", 200, ((Number) row[4]).intValue());
        assertEquals(40.5f, (Float) row[5], 0);
        Calendar done = Calendar.getInstance();
        done.setTime((Date) row[6]);
        assertEquals(2024, done.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, done.get(Calendar.MONTH));
        assertEquals(6, done.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, done.get(Calendar.HOUR_OF_DAY));
        assertEquals("Gas1", row[7]);
    }

    @Test
    public void aDateThatCannotBeReadGoesAsAnEmptyTimeBlock() {
        ByteBuffer out = ByteBuffer.allocate(9);
        // "2024-13" can't be read as a date, so the date field becomes 8 zero bytes; the count 7
        // still follows at byte 8.
        DBPacket.putRow(out, new Object[]{"2024-13", 7}, table(12, "Done", 1, 1, "Count", 1));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 7}, out.array());
    }
}
