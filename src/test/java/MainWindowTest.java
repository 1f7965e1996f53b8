/*
 * Starts the program on a fresh folder and checks the main window: the files and menus of the
 * first start, the About box and log viewer, saving the geometry on Exit, restarting the frame for
 * a new look and feel or language, and the pump and database settings dialogs. The static helpers
 * find dialogs by what they contain, answer option panes by setting their value, and count
 * matching messages in the program's SQLite log. Each test begins with TestApp.freshFolder and
 * TestApp.start. MySqlListsTest reuses logged.
 */
import static org.junit.Assert.*;

import DbSet.DbSet;
import DbSet.DbSettings;
import Def.Def;
import Log.LogDialog;
import SoldeVex.DTransfer;
import SoldeVex.DataTransferSettings;
import Utils.CodedSettings;
import Utils.LookoutDialog;
import Utils.LngDialog;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import org.junit.Test;

public class MainWindowTest {

    /**
     * Reads a menu item by its field name and reports whether it is visible, which is how the
     * tests tell the logged-in menus from the logged-out ones.
     */
    static boolean visible(RefuelMainFrame f, String item) throws Exception {
        return ((JMenuItem) TestApp.field(f, item)).isVisible();
    }

    static JDialog message() throws Exception {
        // Waits for any dialog whose content pane starts with a JOptionPane, as the dialogs built
        // by JOptionPane do.
        return (JDialog) TestApp.waitWindow(w -> w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane);
    }

    static void answer(Object value) throws Exception {
        JDialog d = message();
        // Setting the option pane's value closes the dialog it sits in, as a button press would;
        // the wait makes sure it is gone before the caller goes on.
        TestApp.onEdt(() -> ((JOptionPane) d.getContentPane().getComponent(0)).setValue(value));
        TestApp.waitFor(() -> !d.isShowing());
    }

    static void clickMenu(RefuelMainFrame f, String menu) throws Exception {
        JMenu m = TestApp.field(f, menu);
        // The click is posted with invokeLater and not awaited, so a modal dialog the menu opens
        // cannot hold up the caller, which then waits for that dialog.
        java.awt.EventQueue.invokeLater(() -> m.dispatchEvent(new MouseEvent(m, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
    }

    static void choose(JDialog d, String label) throws Exception {
        // Selects the entry whose text equals label in the list named choices, scrolling to it,
        // then confirms the dialog.
        JList<?> list = TestApp.named(d, "choices");
        TestApp.onEdt(() -> list.setSelectedValue(label, true));
        TestApp.ok(d);
    }

    static int logged(String message) {
        try (java.sql.Connection log = java.sql.DriverManager.getConnection("jdbc:sqlite:Enviroment/Log/RefuelLog.db")) {
            // The message is pasted into a LIKE pattern, so it matches anywhere in the stored
            // message. Any SQL error, such as a log file or table not there yet, gives 0, so a
            // caller's wait just polls again.
            ResultSet rs = log.createStatement().executeQuery("select count(*) from log where message like '%" + message + "%'");
            return rs.getInt(1);
        } catch (java.sql.SQLException e) {
            return 0;
        }
    }

    @Test
    public void firstStartShowsTheLoggedOutWindowAndItsHelp() throws Exception {
        TestApp.freshFolder();
        RefuelMainFrame frame = TestApp.start();
        // A first start creates the log database and the four ini files in Enviroment;
        // Databases.ini is not written as plain JSON text, so it does not start with a brace.
        for (String f : new String[]{"Log/RefuelLog.db", "Users.ini", "DataTransfer.ini", "Databases.ini", "Settings.ini"}) {
            assertTrue(f, new File("Enviroment", f).exists());
        }
        assertFalse(new String(Files.readAllBytes(new File("Enviroment/Databases.ini").toPath()), StandardCharsets.UTF_8).startsWith("{"));
        assertEquals("Refuel FE  -  Ver:1.0  Build:1", frame.getTitle());
        assertEquals("com.jtattoo.plaf.texture.TextureLookAndFeel", UIManager.getLookAndFeel().getClass().getName());
        // Logged out, only the file, login, help, look and language menus show; data,
        // communication and logout stay hidden.
        for (String m : new String[]{"MainMenuFile", "MainMenuUsersLogin", "MainMenuHelp", "MainMenuLAF", "MainMenuLanguage"}) {
            assertTrue(m, visible(frame, m));
        }
        assertFalse(visible(frame, "MainMenuData"));
        assertFalse(visible(frame, "MainMenuCommunication"));
        assertFalse(visible(frame, "MainMenuUsersLogout"));

        TestApp.click(TestApp.field(frame, "MainMenuHelpAbout"));
        JDialog about = message();
        assertEquals(frame.getTitle(), ((JOptionPane) about.getContentPane().getComponent(0)).getMessage());
        TestApp.onEdt(about::dispose);

        Log.Log.error("a test error");
        TestApp.click(TestApp.field(frame, "MainMenuHelpLog"));
        LogDialog log = (LogDialog) TestApp.waitDialog(LogDialog.class);
        DataGrid.GridTable grid = TestApp.field(log, "belvoRoTable2");
        // The log must show both the error just logged and Notice rows before the filter is
        // narrowed to errors only.
        TestApp.waitFor(() -> ListsTest.types(grid).containsAll(java.util.Arrays.asList("Error", "Notice")));
        DataViewsTest.onEdt(() -> {
            ((AbstractButton) TestApp.field(log, "noticeCheckBox")).setSelected(false);
            ((AbstractButton) TestApp.field(log, "warningCheckBox")).setSelected(false);
            DataViewsTest.press(log, "selectButton");
        });
        TestApp.waitFor(() -> ListsTest.types(grid).equals(java.util.Collections.singleton("Error")));
        DataViewsTest.onEdt(() -> {
            javax.swing.JSpinner from = TestApp.field(TestApp.field(log, "fromDateTimePicker"), "spinner");
            // A start time one hour (3600000 ms) ahead leaves no row to show.
            from.setValue(new java.util.Date(System.currentTimeMillis() + 3600000));
            DataViewsTest.press(log, "selectButton");
        });
        TestApp.waitFor(() -> grid.getRowCount() == 0);

        DataViewsTest.onEdt(() -> {
            ((JTextField) TestApp.field(log, "messageTextField")).setText("ended");
            DataViewsTest.press(log, "selectButton");
        });
        // The message filter is left in place and an error is then logged from another thread; it
        // must still reach the log database.
        new Thread(() -> Log.Log.error("after a bad filter")).start();
        TestApp.waitFor(() -> logged("after a bad filter") > 0);
        // Exit runs with the frame set to dispose on close, and the test waits until the frame no
        // longer shows.
        TestApp.onEdt(() -> frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE));
        TestApp.click(TestApp.field(frame, "MainMenuFileExit"));
        TestApp.waitFor(() -> !frame.isShowing());
    }

    @Test
    public void exitSavesTheGeometryAndTheLookAndLanguageRestartTheFrame() throws Exception {
        TestApp.freshFolder();
        File hu = new File("Enviroment/Lng/HU.lng");
        // A minimal Hungarian language file, with its display name and one translated menu text,
        // is written before the start so the language dialog can offer it.
        Files.write(hu.toPath(), "{\"UsrLanguageName\":\"Magyar\",\"MainMenuFile\":\"Fájl\"}".getBytes(StandardCharsets.UTF_8));
        RefuelMainFrame frame = TestApp.start();
        final RefuelMainFrame first = frame;
        TestApp.onEdt(() -> {
            // Bounds of 40, 30, 900 by 600 are set before Exit and must come back unchanged when
            // the program starts again.
            first.setBounds(new Rectangle(40, 30, 900, 600));
            first.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        });
        TestApp.click(TestApp.field(frame, "MainMenuFileExit"));
        TestApp.waitFor(() -> !first.isShowing());
        // Exit clears RefuelMainFrame.running and logs RefuelFE ended.
        assertFalse(RefuelMainFrame.running);
        assertTrue(logged("RefuelFE ended") > 0);

        frame = TestApp.start();
        assertEquals(new Rectangle(40, 30, 900, 600), frame.getBounds());

        clickMenu(frame, "MainMenuLAF");
        // Choosing the sixth entry of Def.USR_LOOKOUTS replaces the frame; nextFrame gives the new
        // one, and the test expects the aluminium look and feel from that choice.
        choose(TestApp.waitDialog(LookoutDialog.class), Def.USR_LOOKOUTS[5]);
        frame = TestApp.nextFrame(frame);
        assertEquals("com.jtattoo.plaf.aluminium.AluminiumLookAndFeel", UIManager.getLookAndFeel().getClass().getName());

        clickMenu(frame, "MainMenuLanguage");
        // Choosing Magyar also replaces the frame, whose File menu then shows the text from
        // HU.lng.
        choose(TestApp.waitDialog(LngDialog.class), "Magyar");
        frame = TestApp.nextFrame(frame);
        assertEquals("Fájl", ((JMenu) TestApp.field(frame, "MainMenuFile")).getText());
    }

    @Test
    public void pumpAndDatabaseSettingsAreSavedAndUsed() throws Exception {
        TestApp.freshFolder();
        // Logs in as the super user, whose menus include the communication and data settings.
        RefuelMainFrame frame = UsersTest.login(TestApp.start(), Def.SUPER_USER_NAME, Def.USR_SUPUSR_PSW);

        TestApp.click(TestApp.field(frame, "MainMenuCommSettings"));
        DataTransferSettings dts = (DataTransferSettings) TestApp.waitDialog(DataTransferSettings.class);
        AbstractButton edit = TestApp.field(dts, "EditButton");
        TestApp.click(TestApp.field(dts, "AddButton"));
        // Add asks for confirmation; after yes a pump entry with key 2 exists.
        answer(JOptionPane.YES_OPTION);
        assertNotNull(DTransfer.get("2"));
        TestApp.onEdt(() -> {
            try {
                ((JTextField) TestApp.field(dts, "FuelPumpIdTextField")).setText("9");
                ((JTextField) TestApp.field(dts, "FuelContrHostNameTextField")).setText("127.0.0.1");
                ((JTextField) TestApp.field(dts, "FuelContrTCPPortTextField")).setText("5555");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Edit with pump id 9 and the new host and port stores the entry under 9 and removes
            // key 2, so the id typed in the form becomes its key.
            edit.doClick();
        });
        assertNull(DTransfer.get("2"));
        assertEquals("127.0.0.1", DTransfer.getRefuel("9").getHostName());
        TestApp.onEdt(() -> {
            // Edit is clicked twice more before Delete; after yes entry 9 is gone and entry 1 is
            // still there.
            edit.doClick();
            edit.doClick();
        });
        TestApp.click(TestApp.field(dts, "DeleteButton"));
        answer(JOptionPane.YES_OPTION);
        assertNull(DTransfer.get("9"));
        assertNotNull(DTransfer.get("1"));
        TestApp.onEdt(dts::dispose);

        TestApp.click(TestApp.field(frame, "MainMenuDataSettings"));
        DbSettings dbs = (DbSettings) TestApp.waitDialog(DbSettings.class);
        TestApp.onEdt(() -> {
            // Saving a new SQLite file name writes it to Databases.ini, read back through
            // CodedSettings, and the next connection creates Data/Other.db.
            try {
                ((JTextField) TestApp.field(dbs, "SQLiteFileNameTextField")).setText("./Data/Other.db");
                ((AbstractButton) TestApp.field(dbs, "SaveButton")).doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            dbs.dispose();
        });
        assertTrue(new CodedSettings("./Enviroment/Databases.ini").getJSONObject().toJSONString().contains("Other.db"));
        assertNotNull(DbSet.getConnection());
        assertTrue(new File("Data/Other.db").exists());
        // a segment without its file name fails to connect, and the next connection still opens
        org.json.simple.JSONObject sqlite = (org.json.simple.JSONObject) DbSet.get("SqLtSeg");
        // Without fileName the connection attempt may throw a RuntimeException, which is ignored;
        // the name is then put back.
        Object file = sqlite.remove("fileName");
        DbSet.put("SqLtSeg", sqlite);
        try {
            DbSet.getConnection();
        } catch (RuntimeException expected) {
        }
        sqlite.put("fileName", file);
        DbSet.put("SqLtSeg", sqlite);
        // The next connection is opened on its own thread with a ten-second limit, so a connection
        // that hangs after the failed one fails the test instead of blocking it.
        java.util.concurrent.FutureTask<Datatable.DbConnection> again = new java.util.concurrent.FutureTask<>(DbSet::getConnection);
        new Thread(again).start();
        assertNotNull(again.get(10, java.util.concurrent.TimeUnit.SECONDS));

        int closedPort;
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening there, so the MS SQL connection must be refused.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        final int port = closedPort;
        TestApp.click(TestApp.field(frame, "MainMenuDataSettings"));
        DbSettings msSql = (DbSettings) TestApp.waitDialog(DbSettings.class);
        DataViewsTest.onEdt(() -> {
            DataViewsTest.press(msSql, "MsSQLRButton");
            ((JTextField) TestApp.field(msSql, "MsSqlServerNameTextField")).setText("127.0.0.1");
            ((JTextField) TestApp.field(msSql, "MsSqlTcpPortTextField")).setText(String.valueOf(port));
            DataViewsTest.press(msSql, "SaveButton");
            msSql.dispose();
        });
        java.util.List<Throwable> thrown = new java.util.ArrayList<>();
        // held until the end: a logger nobody holds may be collected and made anew without the handler
        java.util.logging.Logger dbLog = java.util.logging.Logger.getLogger(DbSet.class.getName());
        // Every record the DbSet logger publishes adds its throwable, possibly null, to thrown.
        dbLog.addHandler(new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord r) {
                thrown.add(r.getThrown());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        assertNull("no MS SQL Server runs here", DbSet.getConnection());
        // The first logged throwable must be an SQLException naming the closed port, which shows
        // the driver was loaded and tried that port.
        assertTrue("the driver loads and tries the server: " + thrown, thrown.get(0) instanceof java.sql.SQLException
                && thrown.get(0).getMessage().contains(String.valueOf(port)));
        java.lang.ref.Reference.reachabilityFence(dbLog);
    }
}
