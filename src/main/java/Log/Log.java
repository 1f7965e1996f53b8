/*
 * Writes log messages with a time, a level code and a source into a SQLite table named "log", and
 * prints them with a timestamp on the console when no connection is open or the insert throws.
 * initLog must run before any message reaches the database: it opens the connection, creates the
 * table when it is missing and can write a first notice. error, warning, notice, missedSQL and
 * remoteLog all end in putLog, which escapes quotes and either runs the insert at once or queues
 * it through the listener. close can write a last notice and then closes the connection.
 */
package Log;

import Datatable.DbCommandListener;
import Datatable.DbConnection;

import java.awt.Component;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Log {

    /**
     * Stays null until initLog gets a connection; while it is null, putLog only prints to the
     * console.
     */
    static DbConnection con = null;
    public static String localSrc = "localhost";
    static final String logTable = "log";

    static final int LevelNotice = 0;
    static final int LevelWarning = 1;
    static final int LevelError = 2;
    static final int LevelRemote = 3;
    static final int LevelMissedSQL = 4;
    /**
     * Indexed by the level codes above, so code 2 gives "Error"; the order must match them.
     */
    public static final String[] LevelNames = {"Notice", "Warning", "Error", "Remote", "SQL"};

    static final String rowIdName = "rowid";
    static final String timeName = "time";
    static final String typeName = "type";
    static final String sourceName = "source";
    static final String messageName = "message";

    public static void myPrintln(String prnData) {
        // A new formatter on each call, because one SimpleDateFormat shared between threads would
        // need locking.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        System.out.println(strDate + " --> " + prnData);
    }

    public static void initLog(String dbFile, String initNotify)
            throws
            ClassNotFoundException,
            SQLException,
            Exception {
        // When this returns null, the rest is skipped and messages keep going to the console.
        con = DbConnection.create_Sqlite_Connection(dbFile, null, 3000);

        if (con != null) {
            con.open();

            // With auto-commit on, putLog takes its direct execCommand path.
            con.setAutoCommit(true);

            // The table is created only once; the time column gets epoch milliseconds from
            // System.currentTimeMillis or Calendar.getTimeInMillis.
            if (!con.isTableExists(logTable)) {
                con.execCommand(
                        "CREATE TABLE `" + logTable + "` ("
                        + "`" + rowIdName + "`    INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                        + "`" + timeName + "`     INTEGER,"
                        + "`" + typeName + "`     INTEGER,"
                        + "`" + sourceName + "`   TEXT,"
                        + "`" + messageName + "`  TEXT"
                        + ");",
                        1000);
            }

            if (initNotify != null) {
                // Quotes are doubled to stay inside the SQL literal, so it's is written as
                // 'it''s'.
                con.execCommand("INSERT INTO " + logTable + " (time,type,source,message) VALUES (" + System.currentTimeMillis() + "," + LevelNotice + "," + "'" + localSrc + "'," + "'" + initNotify.replace("'", "''") + "');",
                        con.getSqlTimeOut());
            }
        }
    }

    public static void close(String closeNotify) {

        try {

            if (closeNotify != null) {
                // The notice is written before the connection closes, so it still reaches the
                // table.
                notice(closeNotify);
            }

            if (con != null) con.close();
        } catch (SQLException ex) {
            Logger.getLogger(Log.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static DbConnection getConnection() {
        return con;
    }

    /**
     * Used only for queued inserts: timeouts go to the Java logger and results are ignored.
     */
    static DbCommandListener listener = new DbCommandListener() {

        @Override
        public void onTimeout(String command, Object arg, Exception ex) {
            Logger.getLogger(Log.class.getName()).log(Level.SEVERE, "Timeout:" + command, ex);
        }

        @Override
        public void onResult(String command, ResultSet rs, Object arg) {
        }
    };

    public static void putLog(String src, long time, int type, String msg) {

        if (con != null) {

            try {

                if (con.getAutoCommit()) {
                    // String.valueOf turns a null source into the text "null". A null msg makes
                    // replace throw, and the catch below prints it instead.
                    con.execCommand("INSERT INTO " + logTable + " (time,type,source,message) VALUES (" + time + "," + type + "," + "'" + String.valueOf(src).replace("'", "''") + "'," + "'" + msg.replace("'", "''") + "');",
                            con.getSqlTimeOut());
                } else {
                    // With auto-commit off, the insert is handed to putCommand with the listener
                    // instead of running at once.
                    con.putCommand("INSERT INTO " + logTable + " (time,type,source,message) VALUES (" + time + "," + type + "," + "'" + String.valueOf(src).replace("'", "''") + "'," + "'" + msg.replace("'", "''") + "');",
                            listener,
                            con.getSqlTimeOut());
                }

            } catch (Exception ex) {
                Logger.getLogger(Log.class.getName()).log(Level.SEVERE, null, ex);
                // The message is still printed, so a failed insert does not lose it.
                myPrintln(msg);
            }
        } else {
            myPrintln(msg);
        }
    }

    public static void error(String msg) {
        putLog(localSrc, System.currentTimeMillis(), LevelError, msg);
    }

    public static void warning(String msg) {
        putLog(localSrc, System.currentTimeMillis(), LevelWarning, msg);
    }

    public static void notice(String msg) {
        putLog(localSrc, System.currentTimeMillis(), LevelNotice, msg);
    }

    public static void missedSQL(String msg) {
        // ";" is added only when it is missing: "DELETE FROM t" becomes "DELETE FROM t;", while
        // "a;" stays as it is.
        putLog(localSrc, System.currentTimeMillis(), LevelMissedSQL, msg + ((msg.endsWith(";")) ? "" : ";"));
    }

    public static void remoteLog(String src, Calendar time, String msg) {
        // Remote entries keep the sender's time rather than the time they were received.
        putLog(src, time.getTimeInMillis(), LevelRemote, msg);
    }

    public static String exceptionToString(Exception ex) {
        String text = "";
        // Each frame begins with CRLF, so the text starts with a line break; an empty trace gives
        // "".
        for (StackTraceElement trace : ex.getStackTrace()) {
            text += "\r\n" + trace.toString();
        }
        return text;
    }

    public static void displayExceptionDialog(final Component parent, final Exception ex, final String message) {
        final String title = "Internal Error";
        final String text = message + "\n\nThe details of the error the follows:\n\n" + ex + (ex.getCause() == null ? "" : "\nCaused by: " + ex.getCause()) + exceptionToString(ex);
        final String[] buttons = {"OK"};
        // Because an options array is given, the single OK button replaces the yes/no buttons.
        JOptionPane.showOptionDialog(parent, text, title, JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, buttons, buttons[0]);
    }
}
