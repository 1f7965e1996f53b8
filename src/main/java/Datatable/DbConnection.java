package Datatable;

import Def.Def;

import Log.Log;

import Utils.BlockingMultiQueue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbConnection implements Runnable {

    public interface ExecutingListener{
        void onExecutionStart();
        void onExecutionEnd();
    }


    private boolean needClose;

    private Thread selfThread;

    int sqlTimeOut;
    ExecutingListener listener=null;

    /**
     * This class represents one command.
     */
    private class DbCommandObject {

        String command;
        DbCommandListener listener;
        public long timeoutTime;
        public long commandStartTime = -1;
        Object arg;

        public DbCommandObject(String command, DbCommandListener listener, long timeoutTime, Object arg) {
            this.command = command;
            this.listener = listener;
            this.timeoutTime = timeoutTime;
            this.arg = arg;
        }

        /**
         * Executes this active command.
         * @param con Connection to use.
         * @return true=ok, false=not executed.
         * @throws java.lang.Exception If statement or other general error.
         */
        public boolean doCommand(Connection con) throws Exception {
            commandStartTime = System.currentTimeMillis();
            if (command.length() < 6) {
                if (listener != null) {
                    listener.onResult(command, null, arg);
                }
                return true;
            }
            // Create statements
            Statement statement;
            statement = con.createStatement();

            ResultSet rs = null;
            // Commands
            boolean executed = false;
            // Execute commands
            try {
                String prefix = command.trim().substring(0, 6);
                if (prefix.equalsIgnoreCase("select") || prefix.equalsIgnoreCase("pragma")) {
                    // SELECT-statement
                    rs = statement.executeQuery(command);
                } else {
                    // UPDATE/DELETE/INSERT -statement
                    if (statement.execute(command)) {
                    }
                    executed = true;
                }

            } catch (SQLException ex) {
                ex.printStackTrace();
                Log.myPrintln(command);

                statement.close();
                throw ex;
            }

            if (rs != null || executed) {
                // Got result, return it.
                if (listener != null) {
                    listener.onResult(command, rs, arg);
                }
            } else {
                statement.close();
                return false;
            }
            statement.close();
            return true;
        }

        /**
         * Check if this command has timed out.
         * @return true=timed out. False=not timed out.
         */
        public boolean checkTimeout() {
            if (commandStartTime == -1) {
                return false;
            }
            if (commandStartTime + timeoutTime < System.currentTimeMillis()) {

                doTimeout(command, arg, null, listener);
                return true;
            }
            return false;
        }
    }

    private Connection con = null;
    /**
     * Type of the connection, sqLite, mssql or mySql
     */
    private int type;
    /**
     * SQLite3 database type.
     */
    public static final int TypeSqlite = 0;
    /**
     * Microsoft SQL database type
     */
    public static final int TypeMssql = 1;
    /**
     * MySQL database type.
     */
    public static final int TypeMysql = 2;
    /**
     * How many statement between commit.
     */
    public static final int maxUncommitted = 100;
    private volatile boolean running;
    /**
     * SQL thread, runs until this connection is closed.
     */
    private Thread thread;
    /**
     * This is needed because thread self cant be used as it is initialized when
     * needed in constructor.
     */
    private DbConnection self;
    /**
     * Commands inside fifo are executed int FIFO order in same thread where
     * connection is.
     */
    private BlockingMultiQueue<DbCommandObject> fifo = new BlockingMultiQueue<>();
    /**
     * Calls commit here and there to make changes visible in other threads.
     */
    private boolean autoCommit;

    private Thread lockerThread=null;
    private int lockNum=0;
    private Object lockObject = new Object();
    private String dbName;

    /**
     * Locks this DB connection to given thread, this means it cant be closed
     * before lock is removed.
     *
     */
    public void lock(){
        if(lockerThread==Thread.currentThread()){
            lockNum++;
            return;
        }
        System.err.println("waiting: "+Thread.currentThread());
        synchronized(lockObject){
            while(lockerThread!=null){
                try {
                    lockObject.wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            lockerThread=Thread.currentThread();
            System.err.println("lock: "+lockerThread.toString());
        }
        lockNum++;
    }
    /**
     * Unlock this DB connection.
     *
     */
    public void unlock(){
        synchronized(lockObject){

            if(lockNum>0)lockNum--;
            else System.err.println("FatalLockError");

            if(lockNum==0){
                System.err.println("unlock: "+lockerThread.toString());
                lockerThread=null;
                lockObject.notify();
            }
        }

    }
    /**
     * Do not use this - use open() and close() to create and destroy thread.
     *
     */
    private DbConnection(Connection connection, int type, ExecutingListener listener, int sqlTimeOut, String dbName) {
        this.listener=listener;
        thread = new Thread(this, "SqlThread-"+connection.toString());
        this.self = this;
        this.con = connection;
        this.running = true;
        this.dbName = dbName;
        this.type = type;
        this.sqlTimeOut=sqlTimeOut;


        try {
            autoCommit = con.getAutoCommit();
        } catch (SQLException ex) {
            Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.err.println(connection.toString()+" created");
    }

    /**
     *
     * @return
     */
    public int getSqlTimeOut() {
        return sqlTimeOut;
    }

    /**
     * Creates new connection to given microsoft sql server, if DB not exists
     * creates it.
     *
     * @param serverName
     * @param portNumber
     * @param databaseName
     * @param selectMethod
     * @param userName
     * @param password
     * @param listener
     * @param sqlTimeOut
     * @return connection or null if error
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public static DbConnection create_MSSQL_Connection(String serverName, int portNumber, String databaseName, String selectMethod, String userName, String password, ExecutingListener listener, int sqlTimeOut) throws ClassNotFoundException, SQLException {
        Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");

        Connection connection = java.sql.DriverManager.getConnection("jdbc:sqlserver://" + serverName + ":" + portNumber, userName, password);
        DbConnection con = new DbConnection(connection, DbConnection.TypeMssql, listener, sqlTimeOut, databaseName);

        // create new DB

        // check if database is already created, create if not and connect
        String conStr = "if not Exists (Select name from master.dbo.sysdatabases where name = '" + databaseName + "') Create Database \"" + databaseName + "\"";
        // Open connection outside thread!
        con.open();
        con.setAutoCommit(true);
        try {
            con.execCommand(conStr, 2 * sqlTimeOut);

        } catch (Exception ex) {
            Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            con.close();
            return null;
        }
        con.close();

        connection = DriverManager.getConnection("jdbc:sqlserver://" + serverName + ":" + portNumber + ";databaseName=" + databaseName, userName, password);
        con = new DbConnection(connection, DbConnection.TypeMssql, listener, sqlTimeOut, databaseName);

        return con;
    }

    /**
     * Creates new connection to given MySQL server, database is given also.
     * Creates database if needed.
     *
     * @param serverName
     * @param portNumber
     * @param databaseName
     * @param userName
     * @param password
     * @param listener
     * @param sqlTimeOut
     * @return connection or null if error
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public static DbConnection create_MySQL_Connection(String serverName, int portNumber, String databaseName, String userName, String password, ExecutingListener listener, int sqlTimeOut) throws ClassNotFoundException, SQLException {
        Class.forName("com.mysql.jdbc.Driver");

        Connection connection = java.sql.DriverManager.getConnection("jdbc:mysql://" + serverName + ":" + portNumber + "/?", userName, password);
        DbConnection con = new DbConnection(connection, DbConnection.TypeMysql, listener, sqlTimeOut, databaseName);

        // create new DB

        // check if database is already created, create if not and connect
        String conStr = "Create Database if not exists " + databaseName;
        // Open connection outside thread!
        con.open();
        con.setAutoCommit(true);
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            con.execCommand(conStr, 2 * sqlTimeOut);

        } catch (Exception ex) {
            Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            con.close();
            return null;
        }
        con.close();

        connection = DriverManager.getConnection("jdbc:mysql://" + serverName + ":" + portNumber + "/" + databaseName, userName, password);
        con = new DbConnection(connection, DbConnection.TypeMysql, listener, sqlTimeOut, databaseName);

        return con;
    }

    /**
     * Creates new connection to given Sqlite database.
     *
     * @param filename Filename of the sqllite as disk or memory as ":memory:".
     * @param listener
     * @param sqlTimeOut
     * @return connection
     * @throws ClassNotFoundException
     * @throws SQLException
     */
    public static DbConnection create_Sqlite_Connection(String filename, ExecutingListener listener, int sqlTimeOut) throws ClassNotFoundException, SQLException {
        Class.forName("org.sqlite.JDBC");
        Connection connection = java.sql.DriverManager.getConnection("jdbc:sqlite:" + filename);
        return new DbConnection(connection, DbConnection.TypeSqlite, listener, sqlTimeOut, filename);
    }

    private void doTimeout(String command, Object arg, Exception ex, DbCommandListener listener) {
        Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
        if(this.listener!=null)this.listener.onExecutionEnd();
        //exec timeout
        if (listener != null) {
            listener.onTimeout(command, arg, ex);
        }
        Log.missedSQL(command);
    }

    @Override
    public void run() {
        selfThread=Thread.currentThread();
        while (running) {
            if (fifo.isEmpty()) {
                synchronized (fifo) {
                    try {
                        fifo.wait(1000);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // close requested, no lockers, fifo still empty after a wait: a command that a
                // caller who took this connection before the request issues now still runs
                if(needClose && lockerThread==null && fifo.isEmpty()){
                    try {
                        close();
                    } catch (SQLException ex) {
                        Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            } else {
                DbCommandObject obj = fifo.remove();

                try {
                    if (!obj.doCommand(self.con)) {
                        //command not executed

                        if (!obj.checkTimeout()) {
                            // no timeout, put back
                            fifo.add(obj);
                        }
                    } else {
                        // command exec
                        if(listener!=null) listener.onExecutionEnd();//none error

                    }
                } catch (Exception ex) {
                    ex.printStackTrace(); //sql error, not timeout not good
                    doTimeout(obj.command, obj.arg, ex, obj.listener);
                }

                if (fifo.isEmpty() | fifo.size() > maxUncommitted) {
                    try {
                        // commit at end of queue or when too many changes
                        if(!getAutoCommit()){
                            con.commit();
                            Log.myPrintln("SQL commit: "+System.currentTimeMillis());
                        }
                    } catch (SQLException ex) {
                        Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            }

        }
        try {
            if(!getAutoCommit()) con.commit();
        } catch (SQLException ex) {
            Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        try {
            System.err.println(con.toString()+" closed");
            con.close();
        } catch (SQLException ex) {
            Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        synchronized (this) {
            notify();
        }
    }

    /**
     * Get sql connection for example of preparing.
     *
     * @return
     */
    public Connection getConnection() {
        return con;
    }

    private class PackedResult {

        public Object[][] rs = null;
        public Exception ex = null;
        public boolean finished = false;
    }

    /**
     * Sets this connection to automatic commit mode.
     * @param commit true = autocommit
     */
    public void setAutoCommit(boolean commit) {
        if (autoCommit == commit) {
            return;
        }
        try {
            con.setAutoCommit(commit);
            autoCommit = con.getAutoCommit();
        } catch (SQLException ex) {
            Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Get current DB connection AutoCommit status.
     *
     * @return Current status, true if in autoCommit status.
     */
    public boolean getAutoCommit() {
        return autoCommit;
    }
    /**
     * Executes command synchronously since it waits until command is executed.
     *
     *
     * @param command Command to execute in SQL format.
     * @param timeout Timeout in milliseconds
     * @return If command was ok then returns result rows if given else null.
     */
    public Object[][] execCommandNoException(String command, int timeout) {
        try {
            return execCommand(command, timeout);
        } catch (Exception ex) {
            Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Executes command synchronously since it waits until command is executed.
     *
     *
     * @param command Command to execute in SQL format.
     * @param timeout Timeout in milliseconds
     * @return If command was ok then returns result rows if given else null.
     * @throws java.lang.Exception
     */
    public Object[][] execCommand(String command, int timeout) throws Exception {

        if (Thread.currentThread() == selfThread) {
            // called on the SQL thread itself (the log record of a failed statement): it can't
            // wait for its own queue, so the command is only queued
            putCommand(command, null, timeout);
            return null;
        }
        DbCommandListener commandListener = new DbCommandListener() {

            @Override
            public void onTimeout(String command, Object arg, Exception ex) {
                Log.myPrintln("exec onTimeout: " + command);
                if (ex != null) {
                    ex.printStackTrace();
                }
                //timeout
                PackedResult res = (PackedResult) arg;
                res.rs = null;
                res.ex = ex;
                res.finished = true;
                //notify that we are finished
                synchronized (res) {
                    res.notify();
                }
            }

            @Override
            public void onResult(String command, ResultSet rs, Object arg) {
                PackedResult res = (PackedResult) arg;
                if (rs != null) {

                    try {
                        res.rs = DbConnection.getData(rs);
                    } catch (SQLException ex) {
                        res.ex = ex;
                    }

                    try {
                        rs.close();
                    } catch (SQLException ex) {
                        Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                // exec finished, once the rows are in: the caller's timed wait may look at any time
                synchronized (res) {
                    res.finished = true;
                    res.notify();
                }
            }
        };

        PackedResult arg = new PackedResult();

        lock();
        putCommand(command, commandListener, timeout, arg);
        synchronized (arg) {
            try {
                // if something went wrong notify was already called
                if(arg.finished) System.err.println("Missed notify");
                while(!arg.finished){
                    arg.wait(1000);
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        unlock();

        // error
        if (arg.ex != null) {
            throw new Exception(arg.ex);
        }

        return arg.rs;
    }

    /**
     * Execute command without feedback. Check errors from com.
     *
     * @param command SQL command.
     * @param listener
     * @param timeout Timeout in milliseconds.
     */
    public void putCommand(String command, DbCommandListener listener, int timeout) {
        putCommand(command, listener, timeout, null);
    }

    /**
     * Execute command without feedback. Check errors from com.
     *
     * @param command SQL command.
     * @param listener Listener to start executing SQL if none error
     * @param timeout Timeout in milliseconds.
     * @param arg User object passed to listener.
     */
    public void putCommand(String command, DbCommandListener listener, int timeout, Object arg) {
        synchronized(fifo){
            if(!running){
                //This is not good
                doTimeout(command, arg, null, listener);
            }

            fifo.add(new DbCommandObject(command, listener, timeout, arg));


            fifo.notify();
        }
        if(this.listener!=null)this.listener.onExecutionStart();
    }

    /**
     * When opened allows commands to be added to fifo and they are executed in
     * SQL thread. Thread runs until this connection is closed.
     *
     */
    public void open() {
        running = true;
        // start working
        thread.start();
    }

    /**
     * Set running status for SQL thread to false so it terminates when it goes
     * to beginning of loop. If commands are queued or connection is locked,
     * closing is postponed.
     * @return true if closed, false if close was postponed.
     * @throws SQLException 
     */
    public boolean close() throws SQLException {
        Log.myPrintln("DbConnection.close");
        if(!running)return true; // already closed
        if(fifo.isEmpty() && lockerThread==null){  // not locked
            
            running = false;
            Log.myPrintln("DbConnection.close: running=false");
            //wake up sql thread
            synchronized (fifo) {
                fifo.notify();
            }
            if(selfThread!=null && selfThread!=Thread.currentThread()){
                try {
                    // the SQL thread ends once it sees running false; its notify may come before
                    // a wait could begin, so wait for the thread itself
                    selfThread.join(5000);
                } catch (InterruptedException ex) {
                }
            }
            Log.myPrintln("DbConnection.close: closed");
            return true;
        }
        needClose=true;
        return false;
    }

    /**
     * Has the SQL thread close this connection once it is idle and unlocked, so that commands
     * callers still issue on it run first.
     */
    public void closeWhenIdle() {
        synchronized (fifo) {
            needClose = true;
        }
    }


    //#################################################################################
    //#################################################################################
    //#################################################################################
    //Implementation of different statements in fashion of given sql type.
    // Over time is good to ensure that we get same results with every type.

    /**
     * Get all tables from DB.
     * @return Tables as String array or null.
     * @throws java.sql.SQLException
     */
    public String[] getTables() throws SQLException {
        // SQLite all tables
        if (type == DbConnection.TypeSqlite) {
            //get tables
            Object[][] rs = null;
            try {
                rs = execCommand("SELECT name FROM sqlite_master WHERE type='table'", getSqlTimeOut());
            } catch (Exception ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (rs != null) {
                String []ret = new String[rs.length];
                for(int i=0;i<rs.length;i++){
                    ret[i] = (String)rs[i][0];
                }
                return ret;
            }
        }
        // MSSQL all tables
        if (type == DbConnection.TypeMssql) {
            //get tables
            Object[][] rs = null;
            try {
                rs = execCommand("Select [name] from sys.tables", getSqlTimeOut());
            } catch (Exception ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (rs != null) {
                String []ret = new String[rs.length];
                for(int i=0;i<rs.length;i++){
                    ret[i] = (String)rs[i][0];
                }
                return ret;
            }
        }
        // mySQL all tables
        if (type == DbConnection.TypeMysql) {
            //get tables
            Object[][] rs = null;
            try {
                rs = execCommand("SELECT TABLE_NAME FROM information_schema.tables WHERE TABLE_SCHEMA = DATABASE()", getSqlTimeOut());
            } catch (Exception ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (rs != null) {
                String []ret = new String[rs.length];
                for(int i=0;i<rs.length;i++){
                    ret[i] = (String)rs[i][0];
                }
                return ret;
            }
        }
        return null;
    }

    /**
     * Check is table in DB.
     * @param table Name of the table to check
     * @return true or false.
     * @throws java.sql.SQLException
     */
    public boolean isTableExists(String table) throws SQLException{
        // SQLite all tables
        if (type == DbConnection.TypeSqlite) {
            //get tables
            Object[][] rs = null;
            try {
                rs = execCommand("SELECT name FROM sqlite_master WHERE type='table'", getSqlTimeOut());
            } catch (Exception ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (rs != null) {
                for(int i=0;i<rs.length;i++){
                    String actTable = (String)rs[i][0];
                    if ((actTable != null) && table.equalsIgnoreCase(actTable)) {
                        return true;
                    }
                }
            }
        }
        
        //  MSSQL  table
        if (type == DbConnection.TypeMssql) {
            //get tables
            Object[][] rs = null;
            try {
                rs = execCommand("Select [name] from sys.tables", getSqlTimeOut());
            } catch (Exception ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (rs != null) {
                for(int i=0;i<rs.length;i++){
                    String actTable = (String)rs[i][0];
                    if ((actTable != null) && table.equalsIgnoreCase(actTable)) {
                        return true;
                    }
                }
            }
        }
        // MySQL  tables
        if (type == DbConnection.TypeMysql) {
            //get tables
            Object[][] rs = null;
            try {
                rs = execCommand("SELECT TABLE_NAME FROM information_schema.tables WHERE table_name = '" + table + "' and TABLE_SCHEMA = '"+dbName+"'", getSqlTimeOut());
            } catch (Exception ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (rs != null) {
                for(int i=0;i<rs.length;i++){
                    String actTable = (String)rs[i][0];
                    if ((actTable != null) && table.equalsIgnoreCase(actTable)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
    * Returns command where if given key fields are already in DB
    * then do not insert new values
     * @param table
     * @param cols
     * @param values
     * @return 
    */
    public String insertIfNotExists(String table, String cols, String values) {

        // SQLite, if +REPLACE+ option is used new data will replace old data
        if (type == DbConnection.TypeSqlite) {
            return "INSERT OR IGNORE INTO " + table + " ("+cols+") values ( "+values+")";
        }
        if (type == DbConnection.TypeMssql) {
            return "INSERT INTO "+table+" ("+cols+") values ( "+values+")";
        }
        if (type == DbConnection.TypeMysql) {
            return "INSERT IGNORE INTO "+table+" ("+cols+") values ( "+values+")";
        }
        return null;
    }

    /**
     * Make a table copy of given select
     * @param table Name of the newly created table
     * @param select What to select to copy into new named table
     * @return SQL command.
     */
    public String selectInto(String table, String select) {

        // SQLite
        if (type == DbConnection.TypeSqlite) {
            return "Create Table "+table+" as Select " + select+" ";
        }
        if (type == DbConnection.TypeMssql) {
            return "Select " + select+ " InTo " + table+" ";
        }
        if (type == DbConnection.TypeMysql) {
            return "Create Table " + table + " Select " + select+" ";
        }
        return null;
    }

    /**
     * Returns a string for get now date time command in SQL code.
     * @return SQL string
     */
    public String getNowString() {
        if (type == DbConnection.TypeSqlite) {
            return " current_timestamp ";
        }
        if (type == DbConnection.TypeMssql) {
            return " getdate() ";
        }
        if (type == DbConnection.TypeMysql) {
            return " now() ";
        }
        return null;
    }

    /**
     * Returns command that adds a new column to given table.
     * @param table Name of the table.
     * @param colName Name of the new column.
     * @param colType SQL type of the new column.
     * @param notNull true = column is NOT NULL (ignored in SQLite).
     * @return SQL command.
     */
    public String alterField(String table, String colName, String colType, boolean notNull) {
        if (type == DbConnection.TypeSqlite) {
            return "ALTER TABLE '" + table + "' ADD " + colName + " " + colType;
        }
        if (type == DbConnection.TypeMssql) {
            return "ALTER TABLE " + table + " ADD " + colName + " " + colType + (notNull ? " NOT NULL" : "");
        }
        if (type == DbConnection.TypeMysql) {
            return "ALTER TABLE " + table + " ADD " + colName + " " + colType + (notNull ? " NOT NULL" : "");
        }
        return null;
    }

    /**
     * Drops given table if it exists.
     * @param table Name of the table.
     */
    public void dropTable(String table) {
        String sqlCmd = "";
        if (type == DbConnection.TypeSqlite) {
            sqlCmd = "Drop table if exists " + table;
        } else if (type == DbConnection.TypeMssql) {
            sqlCmd = "IF OBJECT_ID('" + table + "', 'U') is not null Drop table " + table;
        } else if (type == DbConnection.TypeMysql) {
            sqlCmd = "Drop table if exists " + table;
        } else {
            return;
        }
        execCommandNoException(sqlCmd, getSqlTimeOut());
    }

    /**
    * Keys are in array primKeys.
    * Types.DATETIME as sql string IN SERVER NORMAL FORMAT see. Def class
    * make table with keys.
     * @param table
     * @param primKeys
     * @param types
    */
    public void createTable(String table, String[] primKeys, String[] types) {
        String command = "";
        String keys = "";
        // add columns to command
        for (int i = 0; i < primKeys.length; i++) {
            if (i != 0) {
                keys = keys + ",";
                command = command + ",";
            }
            keys = keys + primKeys[i];

            if (type == DbConnection.TypeMssql && types[i].equalsIgnoreCase("DATETIME")) {
                //Microsoft SQL require this type...
                types[i] = "DATETIME2";
            }

            command = command + primKeys[i] + " " + types[i] + " NOT NULL";
        }

        if (type == DbConnection.TypeSqlite) {
            // SQLite create
            execCommandNoException("create table \"" + table + "\" (" + command + ", PRIMARY KEY ( " + keys + " ))", getSqlTimeOut());
        }
        // MSSql create, IGNORE_DUP_KEY is set
        if (type == DbConnection.TypeMssql) {
            execCommandNoException("create table \"" + table + "\" (" + command + " PRIMARY KEY ( " + keys + " )  WITH (IGNORE_DUP_KEY = ON) )", getSqlTimeOut());
        }
        // MySQL create
        if (type == DbConnection.TypeMysql) {
            execCommandNoException("create table " + table + " (" + command + ", PRIMARY KEY ( " + keys + " ))", getSqlTimeOut());
        }
    }

    /**
     * Get SQL expression that builds the primary key condition of a row as
     * text, aliased with given name.
     *
     * @return SQL expression.
     */
    public String primaryKey(String[] primKeys, String name) {
        String command = "(";
        // SQLite
        if (type == DbConnection.TypeSqlite) {
            command = command + "'";
            for (int i = 0; i < primKeys.length; i++) {
                if (i != 0) {
                    command = command + " and ";
                }
                command = command + primKeys[i] + " = ''' || " + primKeys[i] + " || '''";
            }
            command = command + "'";
        }
        // MSSql
        if (type == DbConnection.TypeMssql) {
            command = command + "'";
            for (int i = 0; i < primKeys.length; i++) {
                if (i != 0) {
                    command = command + " and ";
                }
                command = command + primKeys[i] + " = ''' + Cast(" + primKeys[i] + " as nvarchar(64)) + '''";
            }
            command = command + "'";
        }
        // MySQL
        if (type == DbConnection.TypeMysql) {

            command = command + "CONCAT ('";
            for (int i = 0; i < primKeys.length; i++) {
                if (i != 0) {
                    command = command + " and ";
                }
                command = command + primKeys[i] + " = ''' , Cast(" + primKeys[i] + " as CHAR(64)) , '''";
            }
            command = command + "')";
        }

        command = command + ") as " + name;
        return command;
    }

    /**
     * Get command string in given DB to select top 1 rows of the table.
     *
     * @param table Name of the table.
     * @return SQL command for getting top1 row of the table.
     */
    public String getSelectTop1Cmd(String table) {
        String ret = "";
        if (type == DbConnection.TypeSqlite) {
            ret = "Select * from " + table + " Limit 1";
        } else if (type == DbConnection.TypeMssql) {
            ret = "Select TOP 1 * from " + table;
        } else if (type == DbConnection.TypeMysql) {
            ret = "Select * from " + table + " Limit 1";
        }
        return ret;
    }

    /**
     * Get fields that are in give table
     *
     * @param table Name of the table.
     * @return Names of fields inside table.
     */
    public String[] getFieldNames(String table) {
        String[] ret = null;
        // SQLite
        if (type == DbConnection.TypeSqlite) {
            try {
                Object[][] res = execCommand("PRAGMA table_info("+table+")", getSqlTimeOut());
                if(res!=null){
                    ret = new String[res.length];
                    for(int i=0;i<res.length;i++){
                        ret[i]=(String) res[i][1];
                    }
                }
            } catch (SQLException ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Exception ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // MSSql
        if (type == DbConnection.TypeMssql) {
            try {
                Object[][] res = execCommand("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = N'" + table + "'", getSqlTimeOut());
                if(res!=null){
                    ret = new String[res.length];
                    for(int i=0;i<res.length;i++){
                        ret[i]=(String)res[i][0];
                    }
                }
            } catch (SQLException ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Exception ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // MySQL
        if (type == DbConnection.TypeMysql) {
            try {
                Object[][] res = execCommand("SELECT `COLUMN_NAME` FROM `INFORMATION_SCHEMA`.`COLUMNS` WHERE `TABLE_NAME`='" + table + "' and TABLE_SCHEMA = '" + dbName + "';", getSqlTimeOut());
                if(res!=null){
                    ret = new String[res.length];
                    for(int i=0;i<res.length;i++){
                        ret[i]=(String)res[i][0];
                    }
                }
            } catch (SQLException ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Exception ex) {
                Logger.getLogger(DbConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ret;
    }

    /**
     * @param rs ResultSet to get data from
     * @return Data in same 2D format as the rs.
     * @throws java.sql.SQLException
     */
    public static Object[][] getData(ResultSet rs) throws SQLException{

        ResultSetMetaData metaData = rs.getMetaData();
        // Number of columns
        int columnCount = metaData.getColumnCount();


        // Storing Data
        Vector<Object[]> dataVector = new Vector<Object[]>();

        //  append data to dataVector using ObjectArray
        while(rs.next())
        {
          Vector<Object> row = new Vector<Object>();
          for(int i = 0; i < columnCount; i++)
          {

            Object value = rs.getObject(i + 1);


            row.add(value);

          }

          dataVector.add(row.toArray());
        }

        //final result in 2D matrix
        int resultLength = dataVector.size();
        Object[][] finalResult = new Object[resultLength][columnCount];
        for(int i = 0; i < resultLength; i++)
        {
          Object[] row = dataVector.get(i);
          finalResult[i] = row;
        }
        return finalResult;
    }

    /**
     * Delete duplicated PERMISSION rows using RfIdCode field.
     *
     */
    public void deleteDuplicatedRfidsFromPermission() {
        deleteDuplicatedFields("PERMISSION", Def.DatatablePrimKeys, "RfIdCode");
    }

    /**
     * Delete duplicated names from tables PumpNames, AccountNames and
     * TankNames.
     * PumpNames = ID-fields and RefuelPumpNum
     * AccountNames = ID-fields and AccountGroup
     * TankNames =ID-fields and TankNum
     */
    public void deleteDuplicatedFromNames() {
        deleteDuplicatedFields("PumpNames", Def.DatatablePrimKeys, "RefuelPumpNum");
        deleteDuplicatedFields("AccountNames", Def.DatatablePrimKeys, "AccountGroup");
        deleteDuplicatedFields("TankNames", Def.DatatablePrimKeys, "TankNum");
    }

    void deleteDuplicatedFields(String table, String[] keys, String field) {

        try {
            // no table no action :)
            if(!isTableExists(table))return;
        } catch (SQLException ex) {
        }

        String aTable = "";
        String command = "";
        String end = ")";
        if (type == DbConnection.TypeSqlite) {
            aTable = table;
            //sqlite
            command = "DELETE FROM " + table + " WHERE EXISTS ( SELECT 1 FROM " + table + " AS B WHERE ";
        } else if (type == DbConnection.TypeMssql) {
            //mssql
            aTable = "A";
            command = "DELETE " + aTable + " FROM " + table + " AS " + aTable + " WHERE EXISTS ( SELECT 1 FROM " + table + " AS B WHERE ";
        } else if (type == DbConnection.TypeMysql) {
            aTable = "A";
            //mysql
            command = "DELETE " + aTable + " FROM " + table + " AS " + aTable + " JOIN " + table + " AS B ON ";
            end = "";
        }
        // keep only the row with the largest key for each field value: a row goes when another row
        // of the same value has a larger key, compared key by key
        int last = keys.length - 1;
        String greater = "B." + keys[last] + " > " + aTable + "." + keys[last];
        for (int i = last - 1; i >= 0; i--) {
            greater = "B." + keys[i] + " > " + aTable + "." + keys[i] + " OR (B." + keys[i] + " = " + aTable + "." + keys[i] + " AND (" + greater + "))";
        }
        command = command + "B." + field + " = " + aTable + "." + field + " AND (" + greater + ")" + end;
        Log.myPrintln(command);
        execCommandNoException(command, 5 * getSqlTimeOut());
    }

    /**
     * Create tables for name fields using latest inputs from REFUEL and TANK
     * tables.
     * @throws java.sql.SQLException If error in sql.
     */
    public void reCreateNameTables() throws SQLException {

        String command = "";
        String table = "";
        if (!isTableExists("REFUEL")) return;
        String[] fields=getFieldNames("REFUEL");

        if(java.util.Arrays.asList(fields).contains("RefuelPumpNum")){
            //Pump names
            table = "PumpNames";
            dropTable(table);

            command = selectInto(table, "Date, DevId, DtIdx, RecId, RefuelPumpNum, RefuelPumpName, FuelType");
            command = command + "from REFUEL where Date = (select MAX(Date) from REFUEL as d where d.RefuelPumpNum = REFUEL.RefuelPumpNum) order by RefuelPumpNum";
            Log.myPrintln(command);
            execCommandNoException(command, getSqlTimeOut());
        }

        if(java.util.Arrays.asList(fields).contains("AccountGroup")){
            //Account names
            table = "AccountNames";
            dropTable(table);

            command = selectInto(table, "Date, DevId, DtIdx, RecId, AccountGroup, NameAccGroup");
            command = command + "from REFUEL where Date = (select MAX(Date) from REFUEL as d where d.AccountGroup = REFUEL.AccountGroup) order by AccountGroup";
            Log.myPrintln(command);
            execCommandNoException(command, getSqlTimeOut());

        }
        
        if (!isTableExists("TANK")) return;
        fields=getFieldNames("TANK");
        if(java.util.Arrays.asList(fields).contains("TankNum")){
            //Tank names
            table = "TankNames";
            dropTable(table);

            command = selectInto(table, "Date, DevId, DtIdx, RecId, TankNum, TankName");
            command = command + "from TANK where Date = (select MAX(Date) from TANK as d where d.TankNum = TANK.TankNum) order by TankNum";
            Log.myPrintln(command);
            execCommandNoException(command, getSqlTimeOut());
        }
    }

}
