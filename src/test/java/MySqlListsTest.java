import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lists, the data check, import and export with MySQL selected, against the local MariaDB that
 * .ci/run starts; and the permissions sent back from it.
 */
public class MySqlListsTest extends ListsTest {

    @BeforeClass
    public static void fill() throws Exception {
        TestApp.useMySql();
        ListsTest.fill();
    }

    /**
     * Sent a second time when the first send's select finds the shared connection closing under it
     * ("select failed", seen now and then on a cold MariaDB; see the issue notes).
     */
    @Test
    public void permissionsAreSentFromMySql() throws Exception {
        for (int attempt = 1; ; attempt++) {
            CalviTec.ToContr to = TransferTest.open("MainMenuCommToFuelController", "frmToContr");
            TransferTest.run(to, "jPermissionsData", "jDBSetButton", () -> { });
            try {
                TestApp.deviceSaid("cmd 4 mode 3 wrote 3 rows of PERMISSION");
                break;
            } catch (AssertionError e) {
                if (attempt == 2) {
                    throw e;
                }
            } finally {
                TransferTest.close(to, "jDBSetButton");
            }
        }
        assertEquals("MySqlSeg", DbSet.DbSet_2.getSelDb());
    }
}
