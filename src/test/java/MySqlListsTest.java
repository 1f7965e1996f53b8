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

    @Test
    public void permissionsAreSentFromMySql() throws Exception {
        assertEquals("an unsigned 0xA0000000 stays whole", 2684354560L,
                ((Number) TestApp.query("select RfIdCode from PERMISSION where CardCode = 'C0000'")).longValue());
        CalviTec.ToContr to = TransferTest.open("MainMenuCommToFuelController", "frmToContr");
        TransferTest.run(to, "jPermissionsData", "jDBSetButton", () -> { });
        TestApp.deviceSaid("cmd 4 mode 3 wrote 3 rows of PERMISSION");
        TransferTest.close(to, "jDBSetButton");
        assertEquals("MySqlSeg", DbSet.DbSet.getSelDb());
    }

    @Test
    public void aRefusedMySqlLoginLogsNoPassword() throws Exception {
        org.json.simple.JSONObject seg = (org.json.simple.JSONObject) DbSet.DbSet.get("MySqlSeg");
        DbSet.DbSet.MySqlSet mySql = new DbSet.DbSet.MySqlSet(seg);
        try {
            mySql.setPsw("not-the-password");
            DbSet.DbSet.put("MySqlSeg", seg);
            assertNull(DbSet.DbSet.getConnection());
            TestApp.waitFor(() -> MainWindowTest.logged("open database: MySqlSeg") > 0);
            assertEquals(0, MainWindowTest.logged("not-the-password"));
        } finally {
            mySql.setPsw("refuel");
            DbSet.DbSet.put("MySqlSeg", seg);
        }
    }
}
