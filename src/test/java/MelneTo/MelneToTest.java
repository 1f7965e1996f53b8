/*
 * Checks that system limits coded against one 12-byte UID decode, as bytes 2 to 6, only with that
 * UID, and that convertLicenseByUid rebinds the formatted key to another UID.
 */
package MelneTo;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class MelneToTest {

    static final byte[] UID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    static final byte[] OTHER = {12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};

    @Test
    public void limitsDecodeOnlyWithTheirUidAndMoveToAnother() {
        String key = MelneTo_2.formatLicens(MelneTo_2.CodeSysLimits(new byte[]{0, 0, 10, 20, 30, 40, 50}, UID));
        assertArrayEquals(new byte[]{10, 20, 30, 40, 50}, Arrays.copyOfRange(MelneTo_2.DecodeSysLimits(key, UID), 2, 7));
        assertNull(MelneTo_2.DecodeSysLimits(key, OTHER));

        // After the move the key decodes with OTHER and gives null with UID.
        String moved = MelneTo_2.convertLicenseByUid(key, UID, OTHER);
        assertArrayEquals(new byte[]{10, 20, 30, 40, 50}, Arrays.copyOfRange(MelneTo_2.DecodeSysLimits(moved, OTHER), 2, 7));
        assertNull(MelneTo_2.DecodeSysLimits(moved, UID));
    }
}
