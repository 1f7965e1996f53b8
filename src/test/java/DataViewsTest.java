/*
 * Drives the refuel grid through the main window, as a user would: choosing, filtering and
 * ordering columns, editing and deleting rows, exporting to a spreadsheet and printing. Every
 * change is checked against the REFUEL table or the exported file. The setup moves the
 * controller's data into the database once, before any test. The test then alters the saved column
 * order and opens the grid again, to check that the saved layout survives stale and repeated
 * names.
 */
import static org.junit.Assert.*;

import BelvoRo.SqlInternalFrame;
import DallaRia.FieldSelectorDialog;
import DallaRia.FieldSelectorDialogListObject;
import DallaRia.FieldSelectorDialogListObjectBase;
import DataGrid.GridFilterEditor;
import DataGrid.GridTable;
import DataGrid.myTablePrintable;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Data menu's jobs on data taken from the stand-in fuel controller.
 */
public class DataViewsTest {

    /**
     * Runs once for the class, so every test shares the same transferred data and logged-in frame.
     */
    @BeforeClass
    public static void fill() throws Exception {
        TransferTest.startDeviceAndProgram();
        TransferTest.getAllData();
    }

    /**
     * Clicks the menu item, then polls the desktop until a frame of the wanted type appears; the
     * first such frame is returned.
     */
    static <T extends JInternalFrame> T openView(String menu, Class<T> type) throws Exception {
        TestApp.click(TestApp.field(TransferTest.frame, menu));
        JDesktopPane desktop = TestApp.field(TransferTest.frame, "centralDesktopPane");
        TestApp.waitFor(() -> Arrays.stream(desktop.getAllFrames()).anyMatch(type::isInstance));
        return type.cast(Arrays.stream(desktop.getAllFrames()).filter(type::isInstance).findFirst().get());
    }

    /**
     * Swing work must run on the event thread, and checked exceptions are wrapped in
     * RuntimeException so they escape TestApp.onEdt.
     */
    static void onEdt(ThrowingRunnable r) throws Exception {
        TestApp.onEdt(() -> {
            try {
                r.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    interface ThrowingRunnable {

        void run() throws Exception;
    }

    /**
     * Looks the button up by its field name and clicks it directly.
     */
    static void press(Object owner, String button) throws Exception {
        ((AbstractButton) TestApp.field(owner, button)).doClick();
    }

    /**
     * Finds a column by its header key; -1 when no header has it.
     */
    static int column(GridTable table, String key) {
        for (int i = 0; i < table.getHeaders().size(); i++) {
            if (table.getHeaders().get(i).key.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Values are compared as text, so "25.00" matches however the cell holds it; -1 when no row
     * matches.
     */
    static int row(GridTable table, int col, Object value) {
        for (int r = 0; r < table.getRowCount(); r++) {
            if (String.valueOf(table.getValueAt(r, col)).equals(String.valueOf(value))) {
                return r;
            }
        }
        return -1;
    }

    /**
     * The fields a just opened grid offers, once they are read.
     */
    static List<?> fields(SqlInternalFrame frame) throws Exception {
        // The hidden-field list fills in after the grid opens, so this waits until it holds more
        // than ten entries and then returns a copy.
        FieldSelectorDialog chooser = TestApp.field(frame.getBelvoRoPanel(), "chooser");
        Object hidden = TestApp.field(chooser, "midleListArray");
        TestApp.waitFor(() -> {
            try {
                return ((List<?>) TestApp.field(hidden, "objects")).size() > 10;
            } catch (Exception e) {
                return false;
            }
        });
        return new ArrayList<>((List<?>) TestApp.field(hidden, "objects"));
    }

    @Test
    public void refuelGridChoosesFiltersOrdersEditsDeletesExportsPrintsAndKeepsItsLayout() throws Exception {
        SqlInternalFrame frame = openView("MainMenuDataRefuels", SqlInternalFrame.class);
        FieldSelectorDialog chooser = TestApp.field(frame.getBelvoRoPanel(), "chooser");
        List<?> hidden = fields(frame);
        onEdt(() -> {
            for (Object o : hidden) {
                FieldSelectorDialogListObject entry = (FieldSelectorDialogListObject) o;
                // Marks four fields to be shown and gives RefuelingVal a typed filter that keeps
                // values from 21 to 50.
                if (Arrays.asList("Date", "RefuelPumpName", "RefuelingVal", "DriverName").contains(entry.getKey())) {
                    entry.setSelected(true);
                }
                if (entry.getKey().equals("RefuelingVal")) {
                    GridFilterEditor filter = TestApp.field(entry, "form");
                    filter.setType(GridFilterEditor.filtTypEditor);
                    filter.editorFilter.setFilter("between 21 and 50");
                }
            }
            // Moves the four marked entries across; the grid later shows exactly these four
            // columns.
            press(chooser, "removeVisibleButton");
            Object order = TestApp.field(chooser, "orderListArray");
            for (Object o : (List<?>) TestApp.field(order, "objects")) {
                ((FieldSelectorDialogListObjectBase) o).setSelected(((FieldSelectorDialogListObjectBase) o).getKey().equals("DriverName"));
            }
            // Moves DriverName up one step per press until it heads the sort order.
            while (!chooser.getOrder()[0].equals("DriverName")) {
                press(chooser, "moveUpOrderButton");
            }
            // the first two moved up together stay as they are
            String second = chooser.getOrder()[1];
            for (Object o : (List<?>) TestApp.field(order, "objects")) {
                ((FieldSelectorDialogListObjectBase) o).setSelected(Arrays.asList("DriverName", second).contains(((FieldSelectorDialogListObjectBase) o).getKey()));
            }
            press(chooser, "moveUpOrderButton");
            assertEquals(Arrays.asList("DriverName", second), Arrays.asList(chooser.getOrder()).subList(0, 2));
            press(frame.getBelvoRoPanel(), "okButton");
        });
        GridTable grid = TestApp.field(frame.getBelvoRoPanel(), "gridTable");
        // The filter leaves three refuels, and the four chosen fields are the only columns.
        TestApp.waitFor(() -> grid.getRowCount() == 3 && grid.getColumnCount() == 4);
        int driver = column(grid, "DriverName");
        int val = column(grid, "RefuelingVal");
        // Rows are sorted by driver name, so Driver 1 comes first and Driver 2 last.
        assertEquals("Driver 1", grid.getValueAt(0, driver));
        assertEquals("Driver 2", grid.getValueAt(2, driver));

        onEdt(() -> {
            press(frame.getBelvoRoPanel(), "editButton");
            // Both the driver and the date are changed on the row whose value is 25.00, and the
            // save must write both to the database.
            grid.setValueAt("Driver 9", row(grid, val, "25.00"), driver);
            grid.setValueAt(new DataGrid.GridTableDate("2024-03-02 10:00:00"), row(grid, val, "25.00"), column(grid, "Date"));
            press(frame.getBelvoRoPanel(), "saveButton");
        });
        TestApp.waitQuery("select DriverName from REFUEL where RefuelingVal = 25", "Driver 9");
        TestApp.waitQuery("select count(*) from REFUEL where RefuelingVal = 25 and Date = '2024-03-02 10:00:00'", 1);
        // a date typed into its cell after the column was dragged to the end lands in that cell
        onEdt(() -> {
            press(frame.getBelvoRoPanel(), "editButton");
            int r = row(grid, val, "25.00");
            int last = grid.getColumnCount() - 1;
            // Moving the column changes its view index only; the edit at the last index must still
            // land in the Date field once the column is moved back.
            grid.moveColumn(column(grid, "Date"), last);
            grid.editCellAt(r, last);
            ((javax.swing.JTextField) grid.getEditorComponent()).setText(new DataGrid.GridTableDate("2024-03-03 11:00:00").toString());
            grid.getCellEditor().stopCellEditing();
            grid.moveColumn(last, column(grid, "Date"));
            press(frame.getBelvoRoPanel(), "saveButton");
        });
        TestApp.waitQuery("select count(*) from REFUEL where RefuelingVal = 25 and Date = '2024-03-03 11:00:00'", 1);

        // After the rename, Driver 9 sorts last, at row 2, which must be true before rows are
        // picked by index below.
        TestApp.waitFor(() -> row(grid, driver, "Driver 9") == 2);
        onEdt(() -> {
            press(frame.getBelvoRoPanel(), "editButton");
            // Two rows are deleted and one is restored, so the save removes only one: the database
            // keeps three refuels and the grid, still filtered, shows two.
            grid.setRowSelectionInterval(0, 1);
            press(frame.getBelvoRoPanel(), "deleteButton");
            grid.setRowSelectionInterval(1, 1);
            press(frame.getBelvoRoPanel(), "undodeleteButton1");
            press(frame.getBelvoRoPanel(), "saveButton");
        });
        TestApp.waitQuery("select count(*) from REFUEL", 3);
        TestApp.waitFor(() -> grid.getRowCount() == 2);

        File xls = new File("Data/refuels.xls");
        TestApp.click(TestApp.field(frame.getBelvoRoPanel(), "excelButton"));
        JFileChooser chooserDialog = (JFileChooser) TestApp.waitDialog(javax.swing.JDialog.class).getContentPane().getComponent(0);
        // The save dialog must open in the Data folder.
        assertEquals(new File("Data").getCanonicalFile(), chooserDialog.getSelectedFile().getParentFile());
        onEdt(() -> {
            chooserDialog.setSelectedFile(xls);
            chooserDialog.approveSelection();
        });
        TestApp.waitFor(() -> xls.length() > 0);
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(xls))) {
            HSSFSheet sheet = book.getSheetAt(0);
            // Row 0 holds the header keys and rows 1 and 2 the data, in the same column order as
            // the grid, with the value stored as a number.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("DriverName", sheet.getRow(0).getCell(driver).getStringCellValue());
            assertEquals(grid.getValueAt(1, driver), sheet.getRow(2).getCell(driver).getStringCellValue());
            assertEquals(25.0, sheet.getRow(2).getCell(val).getNumericCellValue(), 0.001);
        }

        myTablePrintable printable = new myTablePrintable(grid, JTable.PrintMode.FIT_WIDTH,
                new MessageFormat("Refuels"), new MessageFormat("- {0} -"));
        printable.setHeaderFooterFontSize(10, 8);
        BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        // With two rows the table fits on one page, so page index 1 does not exist.
        assertEquals(Printable.PAGE_EXISTS, printable.print(page.getGraphics(), new PageFormat(), 0));
        assertEquals(Printable.NO_SUCH_PAGE, printable.print(page.getGraphics(), new PageFormat(), 1));

        onEdt(frame::doDefaultCloseAction);
        // Logging out and back in as the super user closes the session, so the refuel grid opens
        // anew from the saved settings changed below.
        TestApp.click(TestApp.field(TransferTest.frame, "MainMenuUsersLogout"));
        TransferTest.frame = UsersTest.login(TestApp.nextFrame(TransferTest.frame), Def.Def.SUPER_USER_NAME, Def.Def.USR_SUPUSR_PSW);
        // a saved order that names a dropped column, and one column twice, opens all the same
        org.json.simple.JSONObject saved = Utils.Settings.loadSettingsByName("REFUEL_Table_Sql");
        for (String list : new String[]{"cols_order", "cols_order_by"}) {
            @SuppressWarnings("unchecked")
            List<Object> names = (List<Object>) saved.get(list);
            // Puts an unknown name first and adds DriverName a second time at the end of both the
            // column order and the sort order.
            names.add(0, "Gone");
            names.add("DriverName");
        }
        SqlInternalFrame again = openView("MainMenuDataRefuels", SqlInternalFrame.class);
        FieldSelectorDialog kept = TestApp.field(again.getBelvoRoPanel(), "chooser");
        Object visible = TestApp.field(kept, "leftListArray");
        TestApp.waitFor(() -> {
            try {
                // Waits until the grid shows its four columns and has an order.
                return ((List<?>) TestApp.field(visible, "objects")).size() == 4 && kept.getOrder().length > 0;
            } catch (Exception e) {
                return false;
            }
        });
        // The unknown name is dropped and the duplicate doesn't displace the first DriverName, so
        // DriverName still heads the order.
        assertEquals("DriverName", kept.getOrder()[0]);
    }
}
