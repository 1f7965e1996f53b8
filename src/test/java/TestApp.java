import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.text.JTextComponent;
import static org.junit.Assert.assertTrue;

/**
 * Helpers for tests that run the program as its README starts it: RefuelMainFrame.main in the
 * test's working folder, with only what the repository ships there.
 */
public class TestApp {

    /**
     * Empties the working folder but for the shipped language files.
     */
    public static void freshFolder() throws IOException {
        delete(new File("Enviroment"));
        delete(new File("Data"));
        File lng = new File(System.getProperty("basedir"), "Enviroment/Lng");
        new File("Enviroment/Lng").mkdirs();
        for (File f : lng.listFiles()) {
            Files.copy(f.toPath(), new File("Enviroment/Lng", f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * Runs main and waits for its frame; windows of an earlier start are closed.
     */
    public static RefuelMainFrame start() throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        RefuelMainFrame.running = true;
        Thread t = new Thread(() -> {
            try {
                RefuelMainFrame.main(new String[0]);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        return nextFrame(null);
    }

    /**
     * Waits for a showing main frame other than old (the one a restart builds).
     */
    public static RefuelMainFrame nextFrame(RefuelMainFrame old) throws Exception {
        return (RefuelMainFrame) waitWindow(w -> w instanceof RefuelMainFrame && w != old);
    }

    public static Window waitWindow(Predicate<Window> p) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && p.test(w)) {
                    EventQueue.invokeAndWait(() -> { });
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such window");
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        EventQueue.invokeAndWait(() -> { });
        assertTrue(condition.getAsBoolean());
    }

    public static JDialog waitDialog(Class<?> type) throws Exception {
        return (JDialog) waitWindow(w -> type.isInstance(w));
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Clicks later on the event thread, so a modal dialog the click opens does not block the test.
     */
    public static void click(AbstractButton b) {
        EventQueue.invokeLater(b::doClick);
    }

    /**
     * The component of that name inside the container.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T named(Container c, String name) {
        for (Component k : c.getComponents()) {
            if (name.equals(k.getName())) {
                return (T) k;
            }
            if (k instanceof Container) {
                T t = named((Container) k, name);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    public static void type(Container c, String name, String text) throws Exception {
        EventQueue.invokeAndWait(() -> ((JTextComponent) named(c, name)).setText(text));
    }

    /**
     * Fills in and confirms a user dialog that is showing.
     */
    public static void ok(JDialog d) {
        click((AbstractButton) named(d, "ok"));
    }

    public static void onEdt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    static Process device;
    static final StringBuffer deviceOut = new StringBuffer();

    /**
     * Starts the stand-in fuel controller as the README does, on a free port, and returns the port.
     */
    public static int startDevice() throws Exception {
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File base = new File(System.getProperty("basedir"));
        device = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File(base, "stubs/FuelController.java").getPath(), String.valueOf(port),
                new File(base, "stubs/fuel-controller.txt").getPath()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(device::destroy));
        Thread reader = new Thread(() -> {
            try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(device.getInputStream()))) {
                for (String l; (l = r.readLine()) != null; ) {
                    deviceOut.append(l).append('\n');
                }
            } catch (IOException e) {
                // the device ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        waitFor(() -> deviceOut.indexOf("listening") >= 0);
        return port;
    }

    /**
     * Waits until the stand-in has printed the text.
     */
    public static void deviceSaid(String text) throws Exception {
        waitFor(() -> deviceOut.indexOf(text) >= 0);
    }

    /**
     * Whether the program's data goes to the local MariaDB (see .ci/run) instead of SQLite.
     */
    static boolean mySql;
    static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/";
    static final String MYSQL_DB = "refuel_test";
    /** The MariaDB database the program is set to now. */
    static String mySqlDb = MYSQL_DB;

    /**
     * Points the tests at a fresh MariaDB database; the program is set to it when it starts.
     */
    public static void useMySql() throws Exception {
        mySql = true;
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(MYSQL_URL, "refuel", "refuel")) {
            c.createStatement().execute("drop database if exists " + MYSQL_DB);
        }
    }

    /**
     * A connection of the tests' own to the program's database.
     */
    public static java.sql.Connection db() throws Exception {
        return mySql ? java.sql.DriverManager.getConnection(MYSQL_URL + mySqlDb, "refuel", "refuel")
                : java.sql.DriverManager.getConnection("jdbc:sqlite:Data/Default.db");
    }

    /**
     * One value of the first row of a query on the program's database.
     */
    public static Object query(String sql) throws Exception {
        try (java.sql.Connection c = db();
                java.sql.ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /**
     * Waits until the query gives the value.
     */
    public static void waitQuery(String sql, Object value) throws Exception {
        waitFor(() -> {
            try {
                Thread.sleep(500);
                return String.valueOf(value).equals(String.valueOf(query(sql)));
            } catch (Exception e) {
                return false;
            }
        });
    }
}
