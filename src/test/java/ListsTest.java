/*
 * Exercises the refueling, stock and tank lists, the data check, the import and export of
 * permissions and the handling of a doubled permission, on data fetched once per class from the
 * device that TransferTest starts. The static helpers drive the Swing dialogs through private
 * fields read by name with TestApp.field. They make every component change on the event thread and
 * poll with TestApp.waitFor until the program has caught up. All tests share one database: the
 * data check adds its own REFUEL rows, and the permission tests delete or add PERMISSION rows
 * before checking them. MySqlListsTest reuses these tests and helpers against MySQL.
 */
import static org.junit.Assert.*;

import DataGrid.GridTable;
import DbCheck.DbCheck;
import ElneNia.QryInternalFrame;
import PelnoNo.DbImportExport;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The refueling lists, the data check, import and export, and the log viewer, on data taken from
 * the stand-in fuel controller.
 */
public class ListsTest {

    /**
     * Runs once before the class's tests, so every test sees the same device data; the device and
     * program have to be started before the data can be fetched.
     */
    @BeforeClass
    public static void fill() throws Exception {
        TransferTest.startDeviceAndProgram();
        TransferTest.getAllData();
    }

    /**
     * Runs one SQL statement on a new connection from TestApp.db and closes that connection when
     * done; any SQL error propagates to the test.
     */
    static void sql(String command) throws Exception {
        try (Connection c = TestApp.db()) {
            c.createStatement().execute(command);
        }
    }

    /**
     * The first column of the list: the texts of its group and total rows; chooseDate shows the
     * Date column too.
     */
    static List<String> summaries(QryInternalFrame frame, boolean shortList, boolean chooseDate) throws Exception {
        // Both fields are read by name through TestApp.field, so renaming them in the panel breaks
        // this helper at run time, not at compile time.
        GridTable grid = TestApp.field(frame.getElneNiaPanel(), "gridTable");
        DallaRia.FieldSelectorDialog chooser = TestApp.field(frame.getElneNiaPanel(), "chooser");
        Object hidden = TestApp.field(chooser, "midleListArray");
        // Waits until the chooser has loaded its columns, that is until the middle and left list
        // arrays together hold more than three entries; a failed field read counts as not ready
        // yet.
        TestApp.waitFor(() -> {
            try {
                return ((List<?>) TestApp.field(hidden, "objects")).size() + ((List<?>) TestApp.field(TestApp.field(chooser, "leftListArray"), "objects")).size() > 3;
            } catch (Exception e) {
                return false;
            }
        });
        // the order list offers each column once
        TestApp.waitFor(() -> chooser.getOrder().length > 3);
        List<String> order = java.util.Arrays.asList(chooser.getOrder());
        // Fails if the order offered by the chooser holds a null or the same column twice, by
        // comparing the list's size with that of a set built from it.
        assertTrue(order.toString(), !order.contains(null) && new java.util.HashSet<>(order).size() == order.size());
        // In the middle list only Date is marked when chooseDate is set, otherwise nothing, and
        // then removeVisibleButton is pressed with that marking.
        DataViewsTest.onEdt(() -> {
            for (Object o : (List<?>) TestApp.field(hidden, "objects")) {
                ((DallaRia.FieldSelectorDialogListObjectBase) o).setSelected(chooseDate && ((DallaRia.FieldSelectorDialogListObjectBase) o).getKey().equals("Date"));
            }
            DataViewsTest.press(chooser, "removeVisibleButton");
        });
        JRadioButton shortButton = TestApp.field(frame.getElneNiaPanel(), "shortList");
        TestApp.onEdt(() -> {
            try {
                // A short list selects its radio button directly; a full one selects every other
                // button of the same group in turn, which leaves one of them selected and the
                // short button cleared.
                if (shortList) {
                    shortButton.setSelected(true);
                } else {
                    Collections.list(((javax.swing.DefaultButtonModel) shortButton.getModel()).getGroup().getElements())
                            .forEach(b -> b.setSelected(b != shortButton));
                }
                // The grid is emptied before OK is pressed so that the wait for rows below sees
                // the new result rather than rows left from a previous call.
                grid.setTableContent(new ArrayList<>(), null, null, false);
                DataViewsTest.press(frame.getElneNiaPanel(), "okButton");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        TestApp.waitFor(() -> grid.getRowCount() > 0);
        List<String> rows = new ArrayList<>();
        // Only column 0 is read, each value turned into text with String.valueOf, so a null cell
        // comes back as the text null.
        for (int r = 0; r < grid.getRowCount(); r++) {
            rows.add(String.valueOf(grid.getValueAt(r, 0)));
        }
        return rows;
    }

    @Test
    public void listsShowTheirGroupAndTotalRows() throws Exception {
        QryInternalFrame drivers = DataViewsTest.openView("MainMenuRefuelingListByDrivers", QryInternalFrame.class);
        List<String> shortList = summaries(drivers, true, false);
        // The short drivers list must hold both the driver total and the grand total; the trailing
        // space is part of the expected text.
        assertTrue(shortList.toString(), shortList.contains("Driver total: 70.50l "));
        assertTrue(shortList.toString(), shortList.contains("Total: 115.50l "));
        // a Get data while the list is open closes the connection it was opened with
        TransferTest.getAllRecords();
        // The second pass on the same frame asks for the full list with the Date column; it must
        // have more rows and still carry the same driver total.
        List<String> fullList = summaries(drivers, false, true);
        assertTrue(fullList.size() > shortList.size());
        assertTrue(fullList.contains("Driver total: 70.50l "));

        // Every other list is run short and full; otal matches both Total and total, and no row
        // text may start with QR_.
        for (String menu : new String[]{"MainMenuRefuelingListByVehicles", "MainMenuRefuelingListByPumps", "MainMenuStockChangesByTanks"}) {
            QryInternalFrame list = DataViewsTest.openView(menu, QryInternalFrame.class);
            for (boolean isShort : new boolean[]{true, false}) {
                List<String> rows = summaries(list, isShort, !isShort);
                assertTrue(menu + rows, rows.stream().anyMatch(s -> s.contains("otal")));
                assertFalse(menu + rows, rows.stream().anyMatch(s -> s.startsWith("QR_")));
            }
            TestApp.onEdt(list::doDefaultCloseAction);
        }

        // the tanks list with the refuels grid showing accounts, then again without them
        org.json.simple.JSONObject refuels = Utils.Settings.loadSettingsByName("REFUEL_Table_Sql");
        // The loaded settings object is changed in place so that the refuels grid lists only
        // AccountGroup; the former cols_order is kept and put back before the second pass.
        Object kept = refuels.get("cols_order");
        org.json.simple.JSONArray withAccounts = new org.json.simple.JSONArray();
        withAccounts.add("AccountGroup");
        refuels.put("cols_order", withAccounts);
        QryInternalFrame tanks = DataViewsTest.openView("MainMenuStockChangesByTanks", QryInternalFrame.class);
        List<String> accounts = summaries(tanks, false, false);
        refuels.put("cols_order", kept);
        List<String> noAccounts = summaries(tanks, false, false);
        // Account stock rows are expected only while AccountGroup is in the refuels grid order.
        assertTrue(accounts.toString(), accounts.stream().anyMatch(s -> s.startsWith("Account stock")));
        assertFalse(noAccounts.toString(), noAccounts.stream().anyMatch(s -> s.startsWith("Account stock")));
        TestApp.onEdt(tanks::doDefaultCloseAction);
    }

    @Test
    public void dataCheckFindsDoubledMissingAndBackwardRecords() throws Exception {
        // Three REFUEL rows for device 7: RecId 3, then 6, then 7 with a time an hour before that
        // of 6. The assertions expect 3 reported as doubled, the gap between 3 and 6 as 4 ... 5,
        // and 7 as a date error because it goes back in time.
        String insert = "insert into REFUEL (Date, DevId, DtIdx, RecId, RefuelPumpNum) values ";
        sql(insert + "('2024-03-03 12:30:00', 7, 1, 3, 1), ('2024-03-04 10:00:00', 7, 1, 6, 1), ('2024-03-04 09:00:00', 7, 1, 7, 1)");
        TestApp.click(TestApp.field(TransferTest.frame, "MainMenuDataCheck"));
        // The check counts as finished once its frame field is set and its bottom panel is
        // visible; until the field exists a failed read just means not yet.
        TestApp.waitFor(() -> {
            try {
                return TestApp.field(TransferTest.frame, "dbCheck") != null
                        && ((javax.swing.JPanel) TestApp.field(TestApp.field(TransferTest.frame, "dbCheck"), "ButtomPanel")).isVisible();
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("3", TestApp.query("select DeviceRecId from DbCheck where Note = 'Doubled record'"));
        assertEquals("4 ... 5", TestApp.query("select DeviceRecId from DbCheck where Note = 'Missing record'"));
        assertEquals("7", TestApp.query("select DeviceRecId from DbCheck where Note = 'Date error'"));
        DbCheck check = TestApp.field(TransferTest.frame, "dbCheck");
        TestApp.click(TestApp.field(check, "ViewErrButton"));
        // Opening the data check view again must give an SqlInternalFrame.
        BelvoRo.SqlInternalFrame shown = DataViewsTest.openView("MainMenuDataCheck", BelvoRo.SqlInternalFrame.class);
        assertNotNull(shown);
    }

    /**
     * Confirms the file chooser the dialog opens, in ./Data.
     */
    static void chooseFile(File file) throws Exception {
        // Picks the first dialog whose content pane starts with a JFileChooser; the file is set by
        // absolute path and approved on the event thread, which ends the chooser's dialog with
        // that file chosen.
        javax.swing.JDialog d = (javax.swing.JDialog) TestApp.waitWindow(w -> w instanceof javax.swing.JDialog
                && ((javax.swing.JDialog) w).getContentPane().getComponentCount() > 0
                && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser);
        JFileChooser chooser = (JFileChooser) d.getContentPane().getComponent(0);
        TestApp.onEdt(() -> {
            chooser.setSelectedFile(file.getAbsoluteFile());
            chooser.approveSelection();
        });
    }

    /**
     * Opens Import/Export from the main menu, selects the radio button named by radio
     * (jExpRadioButton or jImpRadioButton in these tests), then presses OK and answers the file
     * chooser that follows with file; the radio must be set before OK.
     */
    static void importExport(String radio, File file) throws Exception {
        TestApp.click(TestApp.field(TransferTest.frame, "MainMenuImportExportDB"));
        DbImportExport dialog = (DbImportExport) TestApp.waitDialog(DbImportExport.class);
        TestApp.onEdt(() -> {
            try {
                ((AbstractButton) TestApp.field(dialog, radio)).setSelected(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        TestApp.click(TestApp.field(dialog, "OkButton"));
        chooseFile(file);
    }

    @Test
    public void permissionsAreExportedWithEveryColumnAndImportedBack() throws Exception {
        File file = new File("Data/PERMISSION.txt");
        importExport("jExpRadioButton", file);
        // Waits for the export to start writing, then half a second more so it can finish before
        // the lines are counted.
        TestApp.waitFor(() -> file.length() > 0);
        Thread.sleep(500);
        List<String> lines = Files.readAllLines(file.toPath());
        // Four lines: a header, which ends with the PumpMask_10 column, and the three permission
        // rows; every line has 16 tab-separated fields.
        assertEquals(4, lines.size());
        for (String line : lines) {
            assertEquals(line, 16, line.split("\t").length);
        }
        assertTrue(lines.get(0).endsWith("PumpMask_10"));

        // The table is emptied so that the three rows counted after the import can only come from
        // the file.
        sql("delete from PERMISSION");
        importExport("jImpRadioButton", file);
        TestApp.waitQuery("select count(*) from PERMISSION", 3);
        assertEquals(1, TestApp.query("select PumpMask_10 from PERMISSION where CardCode = 'C0000'"));
    }

    @Test
    public void aDoubledPermissionKeepsTheRowWithTheGreatestKey() throws Exception {
        // Adds a second row for RfIdCode 1001 with a later date than the others and CardCode NEW;
        // after OK in the permissions view exactly one 1001 row must remain, and it must be this
        // one.
        sql("insert into PERMISSION (Date, DevId, DtIdx, RecId, RfIdCode, CardCode) values ('2099-01-01 00:00:00', 1, 0, 1, 1001, 'NEW')");
        BelvoRo.SqlInternalFrame permissions = DataViewsTest.openView("MainMenuDataPermissions", BelvoRo.SqlInternalFrame.class);
        // Gives the view a second to load before OK is pressed.
        Thread.sleep(1000);
        TestApp.onEdt(() -> {
            try {
                DataViewsTest.press(permissions.getBelvoRoPanel(), "okButton");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        TestApp.waitQuery("select count(*) from PERMISSION where RfIdCode = 1001", 1);
        assertEquals("NEW", TestApp.query("select CardCode from PERMISSION where RfIdCode = 1001"));
        TestApp.onEdt(permissions::doDefaultCloseAction);
    }

    /**
     * The types of the rows the log viewer shows.
     */
    static java.util.Set<String> types(GridTable grid) {
        // Collects the distinct values of every column named type, in any letter case, reading the
        // model's real values row by row; a grid with no such column gives an empty set.
        java.util.Set<String> types = new java.util.HashSet<>();
        DataGrid.GridTableModel model = (DataGrid.GridTableModel) grid.getModel();
        for (int c = 0; c < model.getColumnCount(); c++) {
            if (model.getColumnName(c).equalsIgnoreCase("type")) {
                for (int r = 0; r < model.getRowCount(); r++) {
                    types.add(String.valueOf(model.getRealValueAt(r, c)));
                }
            }
        }
        return types;
    }
}
