/*
 * Runs every ListsTest test with MySQL selected and adds checks of its own: wide RfIdCode values,
 * sending permissions to the controller, a refused login and an import into a database chosen
 * during the session. chooseMySqlDb changes the database through Data - Settings and keeps
 * TestApp.mySqlDb in step with it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import javax.swing.JTextField;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lists, the data check, import and export with MySQL selected, against the local MariaDB that
 * .ci/run starts; and the permissions sent back from it.
 */
public class MySqlListsTest extends ListsTest {

    /**
     * Hides ListsTest.fill, so JUnit runs only this one; it selects MySQL before calling the
     * parent's fill.
     */
    @BeforeClass
    public static void fill() throws Exception {
        TestApp.useMySql();
        ListsTest.fill();
    }

    @Test
    public void permissionsAreSentFromMySql() throws Exception {
        // 0xA0000000 is 2684354560, above the largest int 2147483647, so the value must come back
        // as a long and not wrap to a negative number.
        assertEquals("an unsigned 0xA0000000 stays whole", 2684354560L,
                ((Number) TestApp.query("select RfIdCode from PERMISSION where CardCode = 'C0000'")).longValue());
        // Sends the permissions to the controller; the device must report three rows written, and
        // the selected database must still be MySqlSeg afterwards.
        CalviTec.ToContr to = TransferTest.open("MainMenuCommToFuelController", "frmToContr");
        TransferTest.run(to, "jPermissionsData", "jDBSetButton", () -> { });
        TestApp.deviceSaid("cmd 4 mode 3 wrote 3 rows of PERMISSION");
        TransferTest.close(to, "jDBSetButton");
        assertEquals("MySqlSeg", DbSet.DbSet.getSelDb());
    }

    @Test
    public void aRefusedMySqlLoginLogsNoPassword() throws Exception {
        org.json.simple.JSONObject seg = (org.json.simple.JSONObject) DbSet.DbSet.get("MySqlSeg");
        // The wrapper writes the password into seg, which is put back to take effect; the finally
        // block restores refuel so later tests can connect.
        DbSet.DbSet.MySqlSet mySql = new DbSet.DbSet.MySqlSet(seg);
        try {
            mySql.setPsw("not-the-password");
            DbSet.DbSet.put("MySqlSeg", seg);
            assertNull(DbSet.DbSet.getConnection());
            // The failed open must be logged, but no log message may contain the password.
            TestApp.waitFor(() -> MainWindowTest.logged("open database: MySqlSeg") > 0);
            assertEquals(0, MainWindowTest.logged("not-the-password"));
        } finally {
            mySql.setPsw("refuel");
            DbSet.DbSet.put("MySqlSeg", seg);
        }
    }

    static void chooseMySqlDb(String name) throws Exception {
        TestApp.click(TestApp.field(TransferTest.frame, "MainMenuDataSettings"));
        DbSet.DbSettings dbs = (DbSet.DbSettings) TestApp.waitDialog(DbSet.DbSettings.class);
        DataViewsTest.onEdt(() -> {
            ((JTextField) TestApp.field(dbs, "MySqlDbNameTextField")).setText(name);
            DataViewsTest.press(dbs, "SaveButton");
            dbs.dispose();
        });
        TestApp.mySqlDb = name;
    }

    /**
     * A database chosen in Data - Settings while the program runs gets the types of every column,
     * so an import into it finds its columns and takes the changed name.
     */
    @Test
    public void anImportIntoADatabaseChosenDuringTheSessionTakesTheChangedName() throws Exception {
        String chosen = TestApp.MYSQL_DB + "_chosen";
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(TestApp.MYSQL_URL, "refuel", "refuel")) {
            // Drops the chosen database first, so the session starts on a database that does not
            // exist yet.
            c.createStatement().execute("drop database if exists " + chosen);
        }
        chooseMySqlDb(chosen);
        File file = new File("Data/Chosen.txt");
        try {
            CalviTec.FromContr from = TransferTest.open("MainMenuCommFromFuelController", "frmFromContr");
            TransferTest.run(from, "jPermissionsData", "jDBGetButton", () -> { });
            TestApp.waitQuery("select count(*) from PERMISSION", 3);
            TransferTest.close(from, "jDBGetButton");
            // Fetching permissions fills it with three rows, and FieldTypes must then list the
            // types of the five named PERMISSION columns.
            assertEquals(5L, ((Number) TestApp.query("select count(*) from FieldTypes where tableName = 'PERMISSION'"
                    + " and fieldName in ('Date', 'DevId', 'DtIdx', 'RecId', 'Name')")).longValue());

            ListsTest.importExport("jExpRadioButton", file);
            TestApp.waitFor(() -> file.length() > 0);
            Thread.sleep(500);
            // The exported text is changed from Driver 1 to Driver One; after the import one row
            // must carry the new name.
            Files.write(file.toPath(), Files.readString(file.toPath()).replace("Driver 1", "Driver One").getBytes());
            ListsTest.importExport("jImpRadioButton", file);
            TestApp.waitQuery("select count(*) from PERMISSION where Name = 'Driver One'", 1);
        } finally {
            // The file is removed and the usual database chosen again even when an assertion
            // fails.
            file.delete();
            chooseMySqlDb(TestApp.MYSQL_DB);
        }
    }
}
