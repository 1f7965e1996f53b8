import static org.junit.Assert.*;

import CalviTec.FromContr;
import CalviTec.ToContr;
import CalviTec.ToTank;
import Comm.CommGui;
import Def.Def;
import SoldeVex.DTransfer;
import java.awt.Container;
import java.util.Calendar;
import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transfer jobs of the Communication menu and of Set stock, against the stand-in fuel controller.
 */
public class TransferTest {

    /**
     * Shared by all tests; logged in as the super user once in setup.
     */
    static RefuelMainFrame frame;
    static int port;

    /**
     * Order matters: the folder is emptied first, the device must be running before the rows that
     * name its port are written, and the settings are complete before TestApp.start runs main.
     */
    @BeforeClass
    public static void startDeviceAndProgram() throws Exception {
        TestApp.freshFolder();
        port = TestApp.startDevice();
        DTransfer.init("./Enviroment/DataTransfer.ini");
        // Each pair gives a row's name and its type text; the loop stores them under indexes 2 to
        // 6.
        String[][] pumps = {{"Station", "DT of permission"}, {"Pump 1", "DT of Refueling 01"},
            {"Pump 2", "DT of Refueling 02"}, {"Tank 1", "DT of Tank 01"}, {"Tank 2", "DT of Tank 02"}};
        for (int i = 0; i < pumps.length; i++) {
            DTransfer.add(i + 2, pumps[i][0], pumps[i][1], 0, "127.0.0.1", port, 1, 5000);
        }
        // A row whose host text cannot be used; getDataFillsRefuelsTanksPermissionsAndNames
        // expects its progress bar to read "Connection failed".
        DTransfer.add(7, "Broken", "DT of Refueling 01", 0, "bad:host", port, 1, 5000);
        DTransfer.remove("1");
        // Set only after TestApp.useMySql; the segment is changed through the MySqlSet wrapper,
        // stored back and then selected.
        if (TestApp.mySql) {
            DbSet.DbSet.init(new Utils.CodedSettings("./Enviroment/Databases.ini"));
            org.json.simple.JSONObject seg = (org.json.simple.JSONObject) DbSet.DbSet.get("MySqlSeg");
            DbSet.DbSet.MySqlSet mySql = new DbSet.DbSet.MySqlSet(seg);
            mySql.setServerName("127.0.0.1");
            mySql.setDbName(TestApp.MYSQL_DB);
            mySql.setUser("refuel");
            mySql.setPsw("refuel");
            DbSet.DbSet.put("MySqlSeg", seg);
            DbSet.DbSet.setSelDb("MySqlSeg");
        }
        frame = UsersTest.login(TestApp.start(), Def.SUPER_USER_NAME, Def.USR_SUPUSR_PSW);
    }

    /**
     * Clicks the menu item held in the frame's field menu and polls until the frame's field named
     * field is non-null and showing. A lookup that throws counts as "not yet".
     */
    static <T extends JInternalFrame> T open(String menu, String field) throws Exception {
        TestApp.click(TestApp.field(frame, menu));
        TestApp.waitFor(() -> {
            try {
                return TestApp.field(frame, field) != null && ((JInternalFrame) TestApp.field(frame, field)).isShowing();
            } catch (Exception e) {
                return false;
            }
        });
        return TestApp.field(frame, field);
    }

    /**
     * Picks the operation, checks the named rows (all when none are named) and starts; more sets
     * anything else first.
     */
    static void run(JInternalFrame f, String operation, String startButton, Runnable more, String... only) throws Exception {
        // runThen with nothing done after the start.
        runThen(f, operation, startButton, more, () -> { }, only);
    }

    /**
     * As run, then does more in the same event, before a transfer can send its first command, so
     * its clicks take no press time (doClick(0)).
     */
    static void runThen(JInternalFrame f, String operation, String startButton, Runnable more, Runnable then, String... only) throws Exception {
        // All the steps run in one invokeAndWait, so no transfer can begin between choosing the
        // operation, the extra settings, the row checks and the start.
        TestApp.onEdt(() -> {
            try {
                ((AbstractButton) TestApp.field(f, operation)).doClick();
                more.run();
                Container rows = TestApp.field(f, "PumpsPanel");
                for (int i = rows.getComponentCount() - 1; i >= 0; i--) {
                    javax.swing.JCheckBox box = ((CommGui) rows.getComponent(i)).getChkBox();
                    // A row is checked when no names are given or its text is listed. For example,
                    // only = {"Pump 1", "Broken"} checks those two rows and unchecks Station, Pump
                    // 2, Tank 1 and Tank 2.
                    box.setSelected(only.length == 0 || java.util.Arrays.asList(only).contains(box.getText()));
                }
                ((AbstractButton) TestApp.field(f, startButton)).doClick();
                then.run();
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so failures are wrapped and reach the
                // test through invokeAndWait.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The tests pass the same button that started the transfer. Waiting until the window no longer
     * shows keeps the next open from returning this window while it is still showing.
     */
    static void close(JInternalFrame f, String button) throws Exception {
        TestApp.onEdt(() -> {
            try {
                ((AbstractButton) TestApp.field(f, button)).doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        TestApp.waitFor(() -> !f.isShowing());
    }

    /**
     * Returns a press with zero press time, for use as the more or then step inside run and
     * runThen.
     */
    static Runnable click(JInternalFrame f, String button) {
        return () -> {
            try {
                ((AbstractButton) TestApp.field(f, button)).doClick(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Parses text such as "2024-03-02 00:00:00" through Def.text2calendar.
     */
    static Calendar at(String text) {
        return Def.text2calendar(text);
    }

    /**
     * Gets the records of every pump and tank at once, as the window is used, and waits for every
     * valid record of the stand-in.
     */
    static void getAllRecords() throws Exception {
        // The record-number filter is switched on and every row is checked. The counts below are
        // exact: 3 refuels with DtIdx 1, 1 with DtIdx 2, 3 tank rows with DtIdx 3 and 1 with DtIdx
        // 4.
        FromContr from = open("MainMenuCommFromFuelController", "frmFromContr");
        run(from, "jRefuelData", "jDBGetButton", click(from, "jUseRecNoFilter"));
        TestApp.waitQuery("select count(*) from REFUEL where DtIdx = 1", 3);
        TestApp.waitQuery("select count(*) from REFUEL where DtIdx = 2", 1);
        TestApp.waitQuery("select count(*) from TANK where DtIdx = 3", 3);
        TestApp.waitQuery("select count(*) from TANK where DtIdx = 4", 1);
        // Pressing the start button again closes the window once the reads are done.
        close(from, "jDBGetButton");
    }

    /**
     * Gets every valid record, the permissions and the names from the stand-in.
     */
    static void getAllData() throws Exception {
        // Each step opens its own window, because close ends the previous one; a step holds the
        // operation button, the count query and the expected count.
        getAllRecords();
        String[][] steps = {{"jPermissionsData", "select count(*) from PERMISSION", "3"},
            {"jNamesData", "select count(*) from TankNames", "2"}};
        for (String[] step : steps) {
            FromContr from = open("MainMenuCommFromFuelController", "frmFromContr");
            run(from, step[0], "jDBGetButton", () -> { });
            TestApp.waitQuery(step[1], Integer.valueOf(step[2]));
            close(from, "jDBGetButton");
        }
    }

    /**
     * Empties both record tables so the exact counts in getAllRecords start from zero.
     */
    static void deleteRecords() {
        try (java.sql.Connection c = TestApp.db()) {
            c.createStatement().execute("delete from REFUEL");
            c.createStatement().execute("delete from TANK");
        } catch (Exception e) {
            // the tables are made by the first read
        }
    }

    /**
     * Ten rounds; each starts from empty tables, so waitQuery's exact counts fail if any round
     * misses or duplicates a record.
     */
    @Test
    public void getDataFromAllPumpsAtOnceFindsEveryRecordEachTime() throws Exception {
        for (int i = 0; i < 10; i++) {
            deleteRecords();
            getAllRecords();
        }
        deleteRecords();
    }

    @Test
    public void aGridLeftOpenDuringGetDataShowsTheNewRowAndSavesAnEdit() throws Exception {
        getAllRecords();
        // Drops Pump 2's record, so the grid first shows the three records of DtIdx 1.
        ListsTest.sql("delete from REFUEL where DtIdx = 2");
        BelvoRo.SqlInternalFrame view = DataViewsTest.openView("MainMenuDataRefuels", BelvoRo.SqlInternalFrame.class);
        java.util.List<?> fields = DataViewsTest.fields(view);
        DataGrid.GridTable grid = TestApp.field(view.getBelvoRoPanel(), "gridTable");
        // Only three fields stay selected before the chooser's button and OK are pressed; the wait
        // expects 3 columns and 3 rows.
        DataViewsTest.onEdt(() -> {
            for (Object o : fields) {
                DallaRia.FieldSelectorDialogListObject entry = (DallaRia.FieldSelectorDialogListObject) o;
                entry.setSelected(java.util.Arrays.asList("RefuelPumpName", "Odometer", "DriverName").contains(entry.getKey()));
            }
            DataViewsTest.press(TestApp.field(view.getBelvoRoPanel(), "chooser"), "removeVisibleButton");
            DataViewsTest.press(view.getBelvoRoPanel(), "okButton");
        });
        TestApp.waitFor(() -> grid.getColumnCount() == 3 && grid.getRowCount() == 3);

        // A second Get data brings the DtIdx 2 record back; its driver is then cleared, and OK
        // refreshes the grid to 4 rows.
        getAllRecords();
        ListsTest.sql("update REFUEL set DriverName = null where DtIdx = 2");
        DataViewsTest.onEdt(() -> DataViewsTest.press(view.getBelvoRoPanel(), "okButton"));
        int odometer = DataViewsTest.column(grid, "Odometer");
        TestApp.waitFor(() -> grid.getRowCount() == 4);
        DataViewsTest.onEdt(() -> {
            // Enters edit mode and sets the Odometer of the row whose pump is "Pump 2" to 45001.
            DataViewsTest.press(view.getBelvoRoPanel(), "editButton");
            grid.setValueAt(45001, DataViewsTest.row(grid, DataViewsTest.column(grid, "RefuelPumpName"), "Pump 2"), odometer);
        });
        // another Get data before the save: the edit still reaches the database
        getAllRecords();
        // The save follows a third Get data, so the edit must survive the new records arriving in
        // between.
        DataViewsTest.onEdt(() -> DataViewsTest.press(view.getBelvoRoPanel(), "saveButton"));
        TestApp.waitQuery("select Odometer from REFUEL where DtIdx = 2", 45001);
        assertEquals("an empty cell stays empty", 1, ((Number) TestApp.query("select count(*) from REFUEL where DtIdx = 2 and DriverName is null")).intValue());
        // Closes the view and empties the tables so later tests start from no records.
        DataViewsTest.onEdt(view::doDefaultCloseAction);
        deleteRecords();
    }

    @Test
    public void getDataFillsRefuelsTanksPermissionsAndNames() throws Exception {
        FromContr from = open("MainMenuCommFromFuelController", "frmFromContr");
        // Date filter for the whole of 2024-03-02, with only Pump 1 and Broken checked; 2 refuel
        // rows are expected from that day.
        run(from, "jRefuelData", "jDBGetButton", () -> {
            click(from, "jUseDateTimeFilter").run();
            try {
                ((DateTime.JDateTimePicker) TestApp.field(from, "jDBFromDateTimePicker")).setCurrent(at("2024-03-02 00:00:00"));
                ((DateTime.JDateTimePicker) TestApp.field(from, "jDBToDateTimePicker")).setCurrent(at("2024-03-02 23:59:59"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "Pump 1", "Broken");
        TestApp.waitQuery("select count(*) from REFUEL", 2);
        // Looks up the Broken row's progress bar by its text to check the message shown after its
        // connection fails.
        Container rows = TestApp.field(from, "PumpsPanel");
        for (java.awt.Component row : rows.getComponents()) {
            if (row instanceof CommGui && ((CommGui) row).getChkBox().getText().equals("Broken")) {
                javax.swing.JProgressBar bar = TestApp.field(row, "ProgBar");
                assertEquals("a connection string it can't use is told on its row", "Connection failed", bar.getString());
            }
        }
        close(from, "jDBGetButton");

        // A second read, by record number and with only Tank 1 checked, must bring 3 tank rows.
        FromContr byRecord = open("MainMenuCommFromFuelController", "frmFromContr");
        run(byRecord, "jRefuelData", "jDBGetButton", click(byRecord, "jUseRecNoFilter"), "Tank 1");
        TestApp.waitQuery("select count(*) from TANK", 3);
        // The refuel value of record 1 comes from the date-filtered read above.
        assertEquals(40.5, ((Number) TestApp.query("select RefuelingVal from REFUEL where RecId = 1 and DtIdx = 1")).doubleValue(), 0.001);
        close(byRecord, "jDBGetButton");

        FromContr permissions = open("MainMenuCommFromFuelController", "frmFromContr");
        run(permissions, "jPermissionsData", "jDBGetButton", () -> { });
        TestApp.waitQuery("select count(*) from PERMISSION", 3);
        // 0xA0000000 is 2684354560, above the int maximum of 2147483647, so it only matches when
        // the column is read as unsigned.
        assertEquals("an unsigned 0xA0000000 stays unsigned", 2684354560L,
                ((Number) TestApp.query("select RfIdCode from PERMISSION where CardCode = 'C0000'")).longValue());
        assertEquals(1, TestApp.query("select PumpMask_10 from PERMISSION where CardCode = 'C0000'"));
        close(permissions, "jDBGetButton");

        FromContr names = open("MainMenuCommFromFuelController", "frmFromContr");
        run(names, "jNamesData", "jDBGetButton", () -> { });
        TestApp.waitQuery("select FuelType from PumpNames where RefuelPumpNum = 2", "Petrol");
        TestApp.waitQuery("select NameAccGroup from AccountNames where AccountGroup = 2", "Service");
        TestApp.waitQuery("select TankName from TankNames where TankNum = 1", "Tank Diesel");
        close(names, "jDBGetButton");

        ToContr to = open("MainMenuCommToFuelController", "frmToContr");
        TestApp.onEdt(() -> {
            try {
                java.sql.Connection c = TestApp.db();
                c.createStatement().execute("delete from PERMISSION where CardCode = 'C0002'");
                c.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        run(to, "jPermissionsData", "jDBSetButton", () -> { });
        TestApp.deviceSaid("cmd 4 mode 3 wrote 2 rows of PERMISSION");
        close(to, "jDBSetButton");

        // a stopped row and a closed window stop their transfers, the DB chain included
        TestApp.deviceOut.setLength(0);
        ToContr stopNames = open("MainMenuCommToFuelController", "frmToContr");
        // Only Station is checked; its Stop button is pressed in the same event as the start,
        // before any command can go out.
        runThen(stopNames, "jNamesData", "jDBSetButton", () -> { }, () -> {
            try {
                for (java.awt.Component row : ((Container) TestApp.field(stopNames, "PumpsPanel")).getComponents()) {
                    if (row instanceof CommGui && ((CommGui) row).getChkBox().isSelected()) {
                        ((AbstractButton) TestApp.field(row, "StopStartButton")).doClick(0);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "Station");
        close(stopNames, "jDBSetButton");
        // Here the start button is pressed twice in one event, which closes the window right after
        // the start.
        FromContr closed = open("MainMenuCommFromFuelController", "frmFromContr");
        runThen(closed, "jRefuelData", "jDBGetButton", click(closed, "jUseRecNoFilter"), click(closed, "jDBGetButton"), "Pump 1");
        TestApp.waitFor(() -> !closed.isShowing());
        // After 3 seconds the output, cleared above, must still be empty: neither stopped transfer
        // reached the device.
        Thread.sleep(3000);
        assertEquals("", TestApp.deviceOut.toString());

        ListsTest.sql("update PumpNames set FuelType = null where RefuelPumpNum = 2");
        ToContr sendNames = open("MainMenuCommToFuelController", "frmToContr");
        run(sendNames, "jNamesData", "jDBSetButton", () -> { });
        TestApp.deviceSaid("cmd 23 received 9 names");
        close(sendNames, "jDBSetButton");

        ToContr clock = open("MainMenuCommToFuelController", "frmToContr");
        run(clock, "jDateTimeData", "jDBSetButton", () -> { });
        TestApp.deviceSaid("cmd 10 clock " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
        close(clock, "jDBSetButton");
    }

    /**
     * Types into a stock field as a person does: the buttons follow the key releases.
     */
    static void typeStock(ToTank tank, String field, String value, String button) throws Exception {
        // setText fires no key events, so a KEY_RELEASED is sent by hand before the click, letting
        // the window's key listeners update the buttons first.
        TestApp.onEdt(() -> {
            try {
                JTextField f = TestApp.field(tank, field);
                f.setText(value);
                f.dispatchEvent(new java.awt.event.KeyEvent(f, java.awt.event.KeyEvent.KEY_RELEASED,
                        System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_0, '0'));
                ((AbstractButton) TestApp.field(tank, button)).doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void setStockReadsATankAndAddsToAndSetsAnAccount() throws Exception {
        ToTank tank = open("MainMenuSetStock", "frmToTank");
        // Waits a little over two seconds before the read; the second read below is preceded by
        // the same pause.
        Thread.sleep(2100);
        TestApp.onEdt(click(tank, "GetTankDataButton"));
        TestApp.deviceSaid("cmd 22 tank 1 Tank Diesel");
        // Half a second after the device's reply, account index 1 and the certificate are set.
        Thread.sleep(500);
        TestApp.onEdt(() -> {
            try {
                ((javax.swing.JComboBox<?>) TestApp.field(tank, "AccComboBox")).setSelectedIndex(1);
                ((JTextField) TestApp.field(tank, "CertificateTextField")).setText("CERT-1");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        typeStock(tank, "AddToAccStockTextField", "70.5", "AddToAccStockButton");
        TestApp.deviceSaid("cmd 21 tank 1 account 1 added 70.5 certificate CERT-1");
        // a lone minus sign in the add field doesn't keep a read from starting
        Thread.sleep(2100);
        TestApp.deviceOut.setLength(0);
        // Leaves only "-" in the add field, then presses Get; the read must still reach the
        // device.
        typeStock(tank, "AddToAccStockTextField", "-", "GetTankDataButton");
        TestApp.deviceSaid("cmd 22 tank 1 Tank Diesel");
        Thread.sleep(500);
        TestApp.onEdt(() -> {
            try {
                ((javax.swing.JComboBox<?>) TestApp.field(tank, "AccComboBox")).setSelectedIndex(1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The value typed as "500" comes back from the device as 500.0.
        typeStock(tank, "SetAccStockTextField", "500", "SetAccStockButton");
        TestApp.deviceSaid("cmd 21 tank 1 account 1 set to 500.0");
    }

    /**
     * Runs one transfer to its end, as the README example does.
     */
    static void transfer(Communication.DataTransfer t) throws Exception {
        transfer(t, "tcp://127.0.0.1:" + port);
    }

    static void transfer(Communication.DataTransfer t, String connection) throws Exception {
        // The latch opens on the first event of any kind. Callers then read getState to tell
        // failure from success.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        t.setStatusListener(new Communication.DataTransfer.StatusListener() {
            public void setStat(Communication.DataTransfer s, float p, String m) {
            }

            public void onEvent(Communication.DataTransfer s, Communication.DataTransfer.Event e) {
                done.countDown();
            }

            public void printMessage(Communication.DataTransfer s, String m) {
            }
        });
        // load must accept the connection text before start; start uses the same 1 and 5000 as the
        // transfer rows.
        assertTrue(t.load(connection));
        t.start(1, 5000);
        // Fails the test if no event arrives within 60 seconds.
        assertTrue(done.await(60, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void aFileAndTheStructsGoToTheDeviceAndComeBack() throws Exception {
        // The byte cast keeps the low 8 bits, so values wrap: i = 37 gives 259, stored as 3.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        java.nio.file.Files.write(java.nio.file.Paths.get("sent.bin"), data);
        // The file is sent under 3 and fetched under 4 into back.bin; the bytes must match
        // exactly.
        transfer(new Communication.DataTransferFile("sent.bin", 3));
        transfer(new Communication.DataTransferFile("back.bin", 4));
        assertArrayEquals(data, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("back.bin")));

        // Sent with InstallData(true) and read back into InstallData(false). The serial is
        // compared after trim.
        Communication.DataTransferStruct.InstallData sent = new Communication.DataTransferStruct.InstallData(true);
        sent.SysLimitsKeyStr = "KEY";
        sent.SerialNo = "SN-42";
        sent.time = at("2025-05-06 07:08:09");
        sent.BootCnt = 12;
        transfer(new Communication.DataTransferStruct(sent));
        Communication.DataTransferStruct.InstallData got = new Communication.DataTransferStruct.InstallData(false);
        transfer(new Communication.DataTransferStruct(got));
        assertEquals("SN-42", got.SerialNo.trim());
        assertEquals(12, got.BootCnt);

        Communication.DataTransferStruct.UidData uid = new Communication.DataTransferStruct.UidData();
        transfer(new Communication.DataTransferStruct(uid));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, uid.UidData);

        // a connection text it can't use, a file that isn't there, and a device that can't be
        // reached end as failed transfers
        assertFalse(new Communication.DataTransferFile("back.bin", 4).load("bad:host"));
        Communication.DataTransferFile missing = new Communication.DataTransferFile("missing.bin", 3);
        transfer(missing);
        assertEquals(Communication.DataTransfer.StateFailed, missing.getState());
        // The socket is closed when the try ends, so nothing listens on that port and the
        // connection is refused.
        int closedPort;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Communication.DataTransferFile refused = new Communication.DataTransferFile("back.bin", 4);
        transfer(refused, "tcp://127.0.0.1:" + closedPort);
        assertEquals(Communication.DataTransfer.StateFailed, refused.getState());
    }

    @Test
    public void aPrinterFormIsSavedShownAgainAndSent() throws Exception {
        Prnt.PrntForm form = open("IconPrintBill", "frmPrnForm");
        TestApp.onEdt(() -> {
            try {
                ((javax.swing.JComboBox<?>) TestApp.field(form, "account")).setSelectedItem(3);
                ((javax.swing.JTextArea) TestApp.field(form, "mask")).setText("Fuel\nDate:");
                ((javax.swing.table.DefaultTableModel) TestApp.field(form, "cells")).addRow(new Object[]{1, 6, "Date", "Left"});
                // save is private, so it is called through reflection on the event thread.
                java.lang.reflect.Method save = Prnt.PrntForm.class.getDeclaredMethod("save");
                save.setAccessible(true);
                save.invoke(form);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("Enviroment/PrinterForm.ini"))).contains("Account_3"));

        // Reads the saved file again; a new form for account 3 must show the same mask and first
        // cell.
        Prnt.Prnt.formLoad("./Enviroment/PrinterForm.ini");
        TestApp.onEdt(() -> {
            try {
                Prnt.PrntForm again = new Prnt.PrntForm();
                ((javax.swing.JComboBox<?>) TestApp.field(again, "account")).setSelectedItem(3);
                assertEquals("Fuel\nDate:", ((javax.swing.JTextArea) TestApp.field(again, "mask")).getText());
                assertEquals("Date", ((javax.swing.table.DefaultTableModel) TestApp.field(again, "cells")).getValueAt(0, 2));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        ToContr to = open("MainMenuCommToFuelController", "frmToContr");
        run(to, "jPrntFormData", "jDBSetButton", () -> { });
        // In the expected text, the line break in the mask appears as a backslash followed by n.
        TestApp.deviceSaid("form 3 cells 5@1,6/0 mask Fuel\\nDate:");
        close(to, "jDBSetButton");
    }
}
