/*
 * Keeps the database connection settings in three JSON segments of a shared settings object, one
 * per database type, plus a key naming the selected segment, and hands out one cached connection
 * built from the selected segment. init must run first, because every get and put goes through the
 * settings it stores, and it fills in any missing segment with defaults. Each SqlSetInterface
 * wrapper reads and writes one segment. Its save() goes through put, which also drops the cached
 * connection, clears the field-type cache and writes the settings out. getConnection rebuilds the
 * connection lazily after such a drop, or when it finds the old one closed.
 */
package DbSet;

import Communication.DbFieldTypesCache;

import Datatable.DbConnection;

import Def.Def;

import Log.Log;

import Utils.Settings;
import Utils.SettingsInterface;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class DbSet {

    /**
     * Set only by init; get, put and getSelDb dereference it, so calling any of them before init
     * throws NullPointerException.
     */
    static SettingsInterface dbSettings;
    /**
     * Read each time a connection is created, so a change here reaches only connections created
     * afterwards.
     */
    public static DbConnection.ExecutingListener listener;

    /**
     * Prefixes the message with the local time in yyyy.MM.dd HH:mm:ss form; a new formatter is
     * built per call, so no SimpleDateFormat instance is shared between threads.
     */
    public static void myPrintln(String prnData) {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        Log.myPrintln(strDate + " --> " + prnData);
    }

    /**
     * Wraps the file-database segment; the package-private constructor wraps an existing segment
     * object, while the public one builds a new segment and stores it at once.
     */
    public static class SqLtSet implements SqlSetInterface {
        JSONObject object;

        SqLtSet(JSONObject object) {
            this.object = object;
        }

        /**
         * Saving here replaces any stored file-database segment and, through put, closes the
         * cached connection.
         */
        public SqLtSet(String fileName, int timeOut) {
            this.object = new JSONObject();

            setFileName(fileName);
            setTimeOut(timeOut);

            save();
        }

        public String getFileName() {
            // A separator run at the very start is left alone because of the lookbehind, so
            // "//host/share/a//b.db" keeps its leading pair and becomes "//host/share/a/b.db"
            // where the separator is "/"; quoteReplacement keeps a backslash separator from being
            // read as an escape in the replacement text.
            String fName = (String) object.get("fileName");
            // collapse repeated path separators (except a leading one) into the platform separator
            fName = fName.replaceAll("(?<!^)(\\\\|/){2,}", java.util.regex.Matcher.quoteReplacement(File.separator));
            Log.myPrintln("SqLiteFileNeme:"+fName);
            return fName;
        }

        public void setFileName(String fileName) {
            object.put("fileName", fileName);
        }

        public int getTimeOut() {
            // 60000 is passed as the default for a segment with no timeOut entry.
            return Settings.getInteger(this.object, "timeOut", 60000);
        }

        /**
         * Setters change only the wrapped JSONObject; nothing is persisted and the cached
         * connection stays open until save() runs.
         */
        public void setTimeOut(int timeOut) {
            object.put("timeOut", timeOut);
        }

        /**
         * Goes through put, which lower-cases the key, closes the cached connection, invalidates
         * DbFieldTypesCache and writes the settings.
         */
        void save() {
            put(Def.SQL_LT_SEG_NAME, object);
        }

        @Override
        public DbConnection createConnection(DbConnection.ExecutingListener listener) throws ClassNotFoundException, SQLException {
            return DbConnection.create_Sqlite_Connection(getFileName(), listener, getTimeOut());
        }
    }

    /**
     * Same layout of entries as MsSqlSet, but 3306 is the fallback port and the segment key is
     * SQL_MY_SEG_NAME.
     */
    public static final class MySqlSet implements SqlSetInterface {

        JSONObject object;

        public MySqlSet(JSONObject object) {
            this.object = object;
        }

        /**
         * Package-private: only DbSet itself builds a default segment this way, and the
         * constructor saves it immediately.
         */
        MySqlSet(String serverName, int tcpPort, String dbName, String user, String psw, int timeOut) {
            this.object = new JSONObject();

            setServerName(serverName);
            setTcpPort(tcpPort);
            setDbName(dbName);
            setUser(user);
            setPsw(psw);
            setTimeOut(timeOut);

            save();
        }

        public String getServerName() {
            return (String) object.get("serverName");
        }

        public void setServerName(String serverName) {
            object.put("serverName", serverName);
        }

        public int getTcpPort() {
            // 3306 is passed as the default when the segment has no tcpPort entry.
            return Settings.getInteger(this.object, "tcpPort", 3306);
        }

        public void setTcpPort(int tcpPort) {
            object.put("tcpPort", tcpPort);
        }

        public String getDbName() {
            return (String) object.get("dbName");
        }

        public void setDbName(String dbName) {
            object.put("dbName", dbName);
        }

        public String getUser() {
            return (String) object.get("user");
        }

        public void setUser(String user) {
            object.put("user", user);
        }

        public String getPsw() {
            return (String) object.get("psw");
        }

        public void setPsw(String psw) {
            object.put("psw", psw);
        }

        public int getTimeOut() {
            return Settings.getInteger(this.object, "timeOut", 60000);
        }

        public void setTimeOut(int timeOut) {
            object.put("timeOut", timeOut);
        }

        void save() {
            put(Def.SQL_MY_SEG_NAME, object);
        }

        @Override
        public DbConnection createConnection(DbConnection.ExecutingListener listener) throws ClassNotFoundException, SQLException {
            return DbConnection.create_MySQL_Connection(getServerName(), getTcpPort(), getDbName(),
                                                        getUser(), getPsw(), listener, getTimeOut());
        }
    }

    /**
     * Wraps the segment stored under SQL_MS_SEG_NAME; its public six-argument constructor saves
     * the new segment at once.
     */
    public static class MsSqlSet implements SqlSetInterface {

        JSONObject object;

        public MsSqlSet(JSONObject object) {
            this.object = object;
        }

        public MsSqlSet(String serverName, int tcpPort, String dbName, String user, String psw, int timeOut) {
            this.object = new JSONObject();

            setServerName(serverName);
            setTcpPort(tcpPort);
            setDbName(dbName);
            setUser(user);
            setPsw(psw);
            setTimeOut(timeOut);

            save();
        }

        public String getServerName() {
            return (String) object.get("serverName");
        }

        public void setServerName(String serverName) {
            object.put("serverName", serverName);
        }

        public int getTcpPort() {
            // 1433 is passed as the default when the segment has no tcpPort entry.
            return Settings.getInteger(this.object, "tcpPort", 1433);
        }

        public void setTcpPort(int tcpPort) {
            object.put("tcpPort", tcpPort);
        }

        public String getDbName() {
            return (String) object.get("dbName");
        }

        public void setDbName(String dbName) {
            object.put("dbName", dbName);
        }

        public String getUser() {
            return (String) object.get("user");
        }

        public void setUser(String user) {
            object.put("user", user);
        }

        public String getPsw() {
            return (String) object.get("psw");
        }

        public void setPsw(String psw) {
            object.put("psw", psw);
        }

        public int getTimeOut() {
            return Settings.getInteger(this.object, "timeOut", 60000);
        }

        public void setTimeOut(int timeOut) {
            object.put("timeOut", timeOut);
        }

        void save() {
            put(Def.SQL_MS_SEG_NAME, object);
        }

        @Override
        public DbConnection createConnection(DbConnection.ExecutingListener listener) throws ClassNotFoundException, SQLException {
            return DbConnection.create_MSSQL_Connection(getServerName(), getTcpPort(), getDbName(), "", getUser(), getPsw(), listener, getTimeOut());
        }
    }

    /**
     * For each of the three segments, a missing entry is replaced by a default built through its
     * constructor, and the selection defaults to the file database; existing entries are left as
     * they are. Each of these writes goes through put, so a first start with empty settings writes
     * the settings four times.
     */
    public static void init(SettingsInterface settings) throws ParseException {
        dbSettings = settings;
        
        Object obj = get(Def.SQL_LT_SEG_NAME);
        if (obj == null) {
            new SqLtSet("./Data/Default.db", 60000);
        } 
        obj = get(Def.SQL_MY_SEG_NAME);
        if (obj == null) {
            new MySqlSet("ServerName", 3306, "DataBaseName", "user", "password", 60000);
        }

        obj = get(Def.SQL_MS_SEG_NAME);
        if (obj == null) {
            new MsSqlSet("ServerName", 1433, "DataBaseName", "user", "password", 60000);
        }
        
        obj = get(Def.SQL_DB_SEL_NAME);
        if (obj == null) {
            setSelDb(Def.SQL_LT_SEG_NAME);
        }
    }
    
    /**
     * The key is lower-cased, so "SqLtSeg" and "sqltseg" name the same entry, matching get and
     * getSelDb. The value is stored before the connection is closed and the cache cleared, so the
     * next getConnection uses the new settings. An IOException from saving is only logged, leaving
     * the change in memory but not on disk.
     */
    public static void put(String key, Object obj) {
        dbSettings.getJSONObject().put(key.toLowerCase(), obj);
        try {
            closeConnection();
            DbFieldTypesCache.Instance.invalidate();
            dbSettings.save();
        } catch (IOException ex) {
            Logger.getLogger(DbSet.class.getName()).log(Level.SEVERE, null, ex);
        }       
    }

    public static Object get(String key) {
        return dbSettings.getJSONObject().get(key.toLowerCase());
    }

    /**
     * Looks up the lower-cased key and falls back to SQL_LT_SEG_NAME when no selection is stored.
     */
    public static String getSelDb() {
        JSONObject obj = dbSettings.getJSONObject();
        return Settings.getString(obj, Def.SQL_DB_SEL_NAME.toLowerCase(), Def.SQL_LT_SEG_NAME);
    }

    public static void setSelDb(String selDb) {
        put(Def.SQL_DB_SEL_NAME, selDb);
    }

    /**
     * Compares the selection, ignoring case, against the three segment keys. An unknown selection,
     * or a driver or SQL failure while connecting, yields null after logging, and getConnection
     * reports that as an error.
     */
    private static DbConnection createConnection() {
        String dbString = getSelDb();

        SqlSetInterface sqlSet = null;
        if (dbString.equalsIgnoreCase(Def.SQL_MY_SEG_NAME)) {
            sqlSet = new MySqlSet((JSONObject) get(Def.SQL_MY_SEG_NAME));
        } else if (dbString.equalsIgnoreCase(Def.SQL_MS_SEG_NAME)) {
            sqlSet = new MsSqlSet((JSONObject) get(Def.SQL_MS_SEG_NAME));
        } else if (dbString.equalsIgnoreCase(Def.SQL_LT_SEG_NAME)) {
            sqlSet = new SqLtSet((JSONObject) get(Def.SQL_LT_SEG_NAME));
        }

        if (sqlSet != null) {
            try {
                return sqlSet.createConnection(listener);
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(DbSet.class.getName()).log(Level.SEVERE, null, ex);
            } catch (SQLException ex) {
                Logger.getLogger(DbSet.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return null;
    }

    /**
     * The one shared connection; null means none is cached and the next getConnection creates one.
     */
    private static DbConnection actualConnection = null;

    /**
     * Non-reentrant mutex built on wait/notify: a thread that calls lock twice without unlock
     * waits forever. An interrupt during wait is logged and the loop keeps waiting, so lock
     * returns only once the flag is free.
     */
    public static class Lock {

        private boolean isLocked = false;

        public synchronized void lock() {
            while (isLocked) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DbSet.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            isLocked = true;
        }

        public synchronized void unlock() {
            isLocked = false;
            // notify wakes one waiting thread, which rechecks isLocked in its loop before taking
            // the lock.
            notify();
        }
    }
    private static Lock lock = new Lock();

    /**
     * Holds both the class monitor and lock while the cached connection is checked and rebuilt. A
     * closed connection is discarded first; if none is then cached, one is created, opened and set
     * to auto-commit. The result is null when creation fails.
     */
    public static synchronized DbConnection getConnection() {
        lock.lock();
        try {
        if (actualConnection != null) {
            try {
                // If isClosed throws SQLException, the exception is only logged and the old
                // connection stays cached.
                if (actualConnection.getConnection().isClosed()) {
                    closeConnection();
                }
            } catch (SQLException ex) {
                Logger.getLogger(DbSet.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (actualConnection == null) {
            actualConnection = createConnection();
            if (actualConnection == null) {
                // Only the segment key is logged: the segment holds the password.
                Log.error("Can't open database: "+getSelDb());
            } else {
                actualConnection.open();
                actualConnection.setAutoCommit(true);
            }
        }
        } finally {
            lock.unlock();
        }
        return actualConnection;
    }
    
    /**
     * Does nothing when no connection is cached; put calls it on every settings write, so any
     * settings change forces a fresh connection.
     */
    public static synchronized void closeConnection() {
        Log.myPrintln("closeConnection");
        if(actualConnection != null) {
            // A closing connection is not handed out again: it ends by itself once the commands
            // callers still issue on it have run, and getConnection() opens a new one.
            actualConnection.closeWhenIdle();
            actualConnection = null;
        }
    }

    /**
     * One implementation per database type; DbSet picks one from the selected segment key.
     */
    public interface SqlSetInterface {
        /**
         * Implementations may throw ClassNotFoundException or SQLException; DbSet.createConnection
         * logs both and returns null.
         */
        public DbConnection createConnection(DbConnection.ExecutingListener listener) throws ClassNotFoundException, SQLException;

    }
}
