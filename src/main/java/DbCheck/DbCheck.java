/*
 * Swing status panel that scans the REFUEL and TANK tables for gaps in record ids, repeated ids
 * and dates that go backwards, and writes each finding as a row of a DbCheck table. The
 * constructor builds the widgets and starts a background thread that runs run(). That thread
 * counts the rows of both tables to size the progress bar, clears or creates DbCheck, and then
 * scans REFUEL and then TANK. Both scans share the currRecNum and errRecNum counters. Every
 * progress bar change from the worker is posted to the Swing event thread with invokeLater. When
 * errors were found, the button panel is shown and the worker waits until Close clears dbCheckRun;
 * otherwise it waits five seconds. In both cases it then notifies the listener with 0.
 */
package DbCheck;

import DataGrid.GridTableDate;

import Datatable.DbConnection;

import Def.Def;

import Utils.LngLoader;

import java.awt.Color;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.BoxLayout;
import javax.swing.SwingUtilities;

public class DbCheck extends javax.swing.JPanel implements Runnable {

    /**
     * The constructor sets this before the thread starts, and the Close button clears it. It is
     * volatile because the worker polls it while the event thread writes it.
     */
    volatile boolean dbCheckRun = false;
    /**
     * getRecNums sets these only when a count query on the table returns a result; each check
     * method skips its table while its flag is false.
     */
    boolean refTableExists = false;
    boolean tankTableExists = false;

    /**
     * Row counts from getRecNums; their sum becomes totRecNum, the progress bar maximum.
     */
    int refTableRecNum = 0;
    int tankTableRecNum = 0;
    /**
     * currRecNum counts the rows scanned so far across both tables and is the bar value.
     * prevCurrRecNum holds its value at the last text refresh so that updateBar can throttle
     * refreshes.
     */
    int currRecNum = 0;
    int prevCurrRecNum = 0;
    /**
     * Counts the problems found. Its value is also written as RecId of each DbCheck row, so the
     * rows are numbered 1, 2, 3 in the order they were found.
     */
    int errRecNum = 0;
    int totRecNum = 0;

    Thread thread;

    DbConnection con = null;
    DbCheckListener dbCheckListener;

    /**
     * Receives a result code: run passes 0 when it ends, and the View errors button passes 1.
     */
    public interface DbCheckListener {
        void onDbCheckFinished(int result);
    }

    /**
     * Builds the panel with the buttons hidden. It sets dbCheckRun before starting the worker, so
     * run skips its startup wait and begins checking at once. Because the thread starts inside the
     * constructor, every field run relies on must be assigned before thread.start().
     */
    public DbCheck(DbConnection con, DbCheckListener listener) {
        this.con = con;
        dbCheckListener = listener;

        initComponents();
        ButtomPanel.setVisible(false);

        dbCheckRun = true;

        thread = new Thread(this);
        thread.setName("DbCheckThr");
        thread.start();
    }

    /**
     * Sleeps for msTime milliseconds. An interrupt is only logged and ends the sleep early, and
     * the interrupt status is not restored, so a caller's polling loop simply carries on.
     */
    public void mySleep(int msTime) {
        try {
            Thread.sleep(msTime);
        } catch (InterruptedException ex) {
            java.util.logging.Logger.getLogger(DbCheck.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Creates DbCheck when it is absent. createTable gets the primary-key columns from
     * Def.DatatablePrimKeys with four column types. Then each Def.DtCheckKeys entry is added by an
     * alter statement with the Def.DtCheckTypes entry at the same index, so those two arrays must
     * be index-aligned. Any exception is logged and can leave the table partly built.
     */
    public void createDbCheckTable() {
        String[] types;

        try {
            if (con.isTableExists("DbCheck") == false) {
                types = new String[4];
                types[0] = "DATETIME";
                types[1] = "INT";
                types[2] = "INT";
                types[3] = "INT";

                con.createTable("DbCheck", Def.DatatablePrimKeys, types);
                for (int i = 0; i < Def.DtCheckKeys.length; i++) {
                    con.execCommand(con.alterField("DbCheck", Def.DtCheckKeys[i],
                            Def.DtCheckTypes[i], true),
                            con.getSqlTimeOut());
                }
            }
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(DbCheck.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    // Clear DbCheck table (create it if missing):
    void initDbCheckTable() {
        String sqlCmd = "";

        // Existing rows are deleted so each run starts with an empty result table. An error while
        // testing for the table or deleting is logged and returns without trying to create the
        // table.
        try {
            if (con.isTableExists("DbCheck")) {
                sqlCmd = "Delete from DbCheck";
                con.execCommand(sqlCmd, con.getSqlTimeOut());
                return;
            }
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(DbCheck.class.getName()).log(Level.SEVERE, null, ex);
            return;
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(DbCheck.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        // Reached only when the table was reported as missing.
        createDbCheckTable();

    }

    /**
     * Inserts one finding row. Date is the time of the check, RecId is the current errRecNum, and
     * DevId and DtIdx are fixed at 0. Numbers go into the SQL text bare and strings go in single
     * quotes.
     */
    void addToDbCheckTable(String tblName, int devNum, String recNums, Date recDate, String note) {
        String sqlCmd = "";
        String sqlCols = "";
        String sqlVals = "";
        String dateStr = "";
        // Both the check time and the record date are written with Def.DT_DATETIME_FORMAT.
        SimpleDateFormat df = new SimpleDateFormat(Def.DT_DATETIME_FORMAT);

        sqlCols = "Date, DevId, RecId, DtIdx";
        sqlCols = sqlCols.concat(", TableName");
        sqlCols = sqlCols.concat(", DeviceNum");
        sqlCols = sqlCols.concat(", DeviceRecId");
        sqlCols = sqlCols.concat(", RecDate");
        sqlCols = sqlCols.concat(", Note");

        dateStr = df.format(new Date().getTime());
        // Callers increment errRecNum before calling, so the first finding is stored with RecId 1.
        sqlVals = "'" + dateStr + "', 0, " + errRecNum + ", 0";

        sqlVals = sqlVals.concat(", '" + tblName + "'");
        sqlVals = sqlVals.concat(", " + devNum);
        sqlVals = sqlVals.concat(", '" + recNums + "'");
        // recDate must be non-null; callers pass either the row date or the estimated date of the
        // first missing record.
        dateStr = df.format(recDate.getTime());
        sqlVals = sqlVals.concat(", '" + dateStr + "'");
        sqlVals = sqlVals.concat(", '" + note + "'");

        sqlCmd = con.insertIfNotExists("DbCheck", sqlCols, sqlVals);
        System.out.println(sqlCmd);

        // A failed insert is only logged, so the scan goes on with the next row.
        try {
            con.execCommand(sqlCmd, con.getSqlTimeOut());
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(DbCheck.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Scans REFUEL grouped by pump and in RecId order, comparing each row with the previous row of
     * the same pump. A repeated id is reported as doubled, a jump in ids is reported once as a
     * missing range with an estimated date, and a date earlier than the previous row's date is
     * reported as a date error. Each row advances the shared currRecNum and the bar.
     */
    void checkRefuelTable() {
        String sqlCmd = "";
        String sTmp = "";
        String tblName = "REFUEL";
        Object[][] rs = null;
        int recNum;
        int pumpNum;
        int prevRecNum = -1;
        int prevPumpNum = -1;
        Date recDate = null;
        Date prevRecDate = null;
        Date deltaDate = null;

        if (refTableExists == false) {
            return;
        }

        // The columns come from Def.DtCheckRefFields, and the loop below reads them by position:
        // date, record id, pump number. The sort order is what lets each row be compared with the
        // one just before it.
        sqlCmd = "Select ";
        for (int i = 0; i < Def.DtCheckRefFields.length; i++) {
            if (i > 0) {
                sqlCmd = sqlCmd + ", ";
            }
            sqlCmd = sqlCmd + Def.DtCheckRefFields[i];
        }
        sqlCmd = sqlCmd + " from REFUEL";
        sqlCmd = sqlCmd + " order by  RefuelPumpNum, RecId";

        try {
            // The full-table read gets twice the normal SQL timeout. On an exception or a null
            // result the table is skipped with nothing recorded.
            rs = con.execCommand(sqlCmd, 2 * con.getSqlTimeOut());
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(DbCheck.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        if (rs == null) {
            return;
        }

        for (int i = 0; i < rs.length; i++) {
            currRecNum++;
            updateBar();

            recDate = GridTableDate.getDate(rs[i][0]);
            recNum = (Integer) rs[i][1];
            pumpNum = (Integer) rs[i][2];

            // A new pump resets the previous-row state, so the first row of each pump is never
            // flagged.
            if (pumpNum != prevPumpNum) {
                prevPumpNum = pumpNum;
                prevRecNum = -1;
                prevRecDate = null;

            }

            // The sequence branch runs only when there is a previous row of the same pump and the
            // id is not the next one. Consecutive ids fall to the else branch, the only place
            // where dates are compared.
            if ((prevRecNum >= 0) && (prevRecDate != null) && (prevRecNum + 1 != recNum)) {
                if (prevRecNum == recNum) // Doubled record
                {
                    errRecNum++;

                    sTmp = "" + recNum;
                    addToDbCheckTable(tblName, pumpNum, sTmp, recDate, LngLoader.getText ("DoubledRecord", "Doubled record") );
                } else {
                    // Missing record:
                    deltaDate = new Date(recDate.getTime() - prevRecDate.getTime());
                    // The time between the two rows is spread evenly over the id step. For
                    // example, prev 10 at 10:00 and current 14 at 10:40 give 40 min / 4 = 10 min,
                    // so the first missing id 11 is dated 10:10 and the text reads "11 ... 13".
                    // The divisor is never 0 here because equal ids take the doubled branch.
                    deltaDate.setTime(deltaDate.getTime() / (recNum - prevRecNum));
                    if (prevRecNum + 1 != recNum) {
                        errRecNum++;

                        prevRecNum++;
                        prevRecDate.setTime(prevRecDate.getTime() + deltaDate.getTime());

                        sTmp = "" + prevRecNum;
                        // A single missing id is reported as just the number, for example prev 10
                        // and current 12 give "11".
                        if (recNum - prevRecNum > 1) {
                            sTmp = sTmp.concat(" ... " + (recNum - 1));
                        }
                        addToDbCheckTable(tblName, pumpNum, sTmp, prevRecDate, LngLoader.getText ("MissingRecord", "Missing record") );
                    }
                }
            } else {
                // Date error:
                
                if ((prevRecDate != null) && (recDate.before(prevRecDate))) {
                    errRecNum++;

                    sTmp = "" + recNum;
                    addToDbCheckTable(tblName, pumpNum, sTmp, recDate, LngLoader.getText ("DateError", "Date error") );
                }
            }

            prevRecNum = recNum;
            prevRecDate = recDate;
        }

        // Pushes the final count without changing the bar text. setBarState skips the update if
        // the value exceeds the bar maximum.
        setBarState(currRecNum, "");
    }

    /**
     * Same scan as checkRefuelTable, applied to TANK and grouped by tank number. It continues the
     * shared counters, so the bar keeps advancing from where the REFUEL scan stopped.
     */
    void checkTankTable() {
        String sqlCmd = "";
        String sTmp = "";
        String tblName = "TANK";
        Object[][] rs = null;
        int recNum;
        int tankNum;
        int prevRecNum = -1;
        int prevTankNum = -1;
        Date recDate = null;
        Date prevRecDate = null;
        Date deltaDate = null;

        if (tankTableExists == false) {
            return;
        }

        // Columns come from Def.DtCheckTankFields and are read in the same order: date, record id,
        // tank number.
        sqlCmd = "Select ";
        for (int i = 0; i < Def.DtCheckTankFields.length; i++) {
            if (i > 0) {
                sqlCmd = sqlCmd + ", ";
            }
            sqlCmd = sqlCmd + Def.DtCheckTankFields[i];
        }
        sqlCmd = sqlCmd + " from TANK";
        sqlCmd = sqlCmd + " order by  TankNum, RecId";

        try {
            rs = con.execCommand(sqlCmd, 2 * con.getSqlTimeOut());
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(DbCheck.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        if (rs == null) {
            return;
        }

        for (int i = 0; i < rs.length; i++) {
            currRecNum++;
            updateBar();

            recDate = GridTableDate.getDate(rs[i][0]);
            recNum = (Integer) rs[i][1];
            tankNum = (Integer) rs[i][2];

            // A new tank resets the previous-row state, so the first row of each tank is never
            // flagged.
            if (tankNum != prevTankNum) {
                prevTankNum = tankNum;
                prevRecNum = -1;
                prevRecDate = null;

            }

            if ((prevRecNum >= 0) && (prevRecDate != null) && (prevRecNum + 1 != recNum)) {
                if (prevRecNum == recNum) // Doubled record
                {
                    errRecNum++;

                    sTmp = "" + recNum;
                    addToDbCheckTable(tblName, tankNum, sTmp, recDate, LngLoader.getText ("DoubledRecord", "Doubled record") );

                } else {
                    // Missing record:
                    deltaDate = new Date(recDate.getTime() - prevRecDate.getTime());
                    // Same even spread of the time gap as in the REFUEL scan: the estimated date
                    // of the first missing id is the previous date plus one step.
                    deltaDate.setTime(deltaDate.getTime() / (recNum - prevRecNum));
                    if (prevRecNum + 1 != recNum) {
                        errRecNum++;

                        prevRecNum++;
                        prevRecDate.setTime(prevRecDate.getTime() + deltaDate.getTime());

                        sTmp = "" + prevRecNum;
                        if (recNum - prevRecNum > 1) {
                            sTmp = sTmp.concat(" ... " + (recNum - 1));
                        }
                        addToDbCheckTable(tblName, tankNum, sTmp, prevRecDate, LngLoader.getText ("MissingRecord", "Missing record") );
                    }
                }
            } else {
                // Date error:

                if ((prevRecDate != null) && (recDate.before(prevRecDate))) {
                    errRecNum++;

                    sTmp = "" + recNum;
                    addToDbCheckTable(tblName, tankNum, sTmp, recDate, LngLoader.getText ("DateError", "Date error") );
                }
            }

            prevRecNum = recNum;
            prevRecDate = recDate;
        }

        setBarState(currRecNum, "");
    }

    /**
     * Counts the rows of REFUEL and TANK. Each table is tried separately, so a failure on one
     * still lets the other be counted. A table that is missing or whose query fails adds its count
     * field's existing value to the sum, which is 0 unless an earlier call set it.
     */
    int getRecNums() {
        refTableExists = false;
        tankTableExists = false;
        Object[][] rs = null;
        String sqlCmd = "";

        try {
            if (con.isTableExists("REFUEL")) {
                sqlCmd = "Select count(*) from REFUEL";
                rs = con.execCommand(sqlCmd, con.getSqlTimeOut());
                if (rs != null) {
                    refTableExists = true;
                    // Reading the count through Number accepts whichever numeric type the driver
                    // returns for count(*).
                    refTableRecNum = ((Number) rs[0][0]).intValue();
                }
            }
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(DbCheck.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(DbCheck.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            if (con.isTableExists("TANK")) {
                sqlCmd = "Select count(*) from TANK";
                rs = con.execCommand(sqlCmd, con.getSqlTimeOut());
                if (rs != null) {
                    tankTableExists = true;
                    tankTableRecNum = ((Number) rs[0][0]).intValue();
                }
            }
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(DbCheck.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(DbCheck.class.getName()).log(Level.SEVERE, null, ex);
        }

        return refTableRecNum + tankTableRecNum;
    }

    /**
     * Called once per scanned row. It turns the bar red while exactly one error has been counted.
     * It refreshes the text only after more than totRecNum/100 rows since the last refresh, or on
     * the last two rows. For example, a 50,000-row check refreshes about every 501 rows, and with
     * under 100 rows it refreshes on every row.
     */
    void updateBar() {
        String sTmp;
        int iTmp;
        if (errRecNum == 1) {
            setBarColor(Color.RED);
        }
        iTmp = currRecNum - prevCurrRecNum;
        if ((iTmp > totRecNum / 100) || (currRecNum + 2 > totRecNum)) {
            prevCurrRecNum = currRecNum;

            sTmp = "" + currRecNum + " / " + totRecNum;
            if (errRecNum > 0) {
                // Example text: "1200 / 5000  (Error:3)", where the word comes from LngLoader with
                // "Error" as the fallback.
                sTmp = sTmp + "  (" + LngLoader.getText("Error", "Error") + ":" + errRecNum + ")";
            }
            setBarState(currRecNum, sTmp);
        }
    }

    /**
     * Resets the bar on the event thread to a 0–100 range with value 0 and empty text.
     */
    void setBarState() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DbCheckProgBar.setMinimum(0);
                DbCheckProgBar.setMaximum(100);
                DbCheckProgBar.setValue(0);
                DbCheckProgBar.setString("");
            }
        });
    }

    /**
     * Sets the maximum and then the value on the event thread. run calls it with 0 and the row
     * total so the bar spans both tables.
     */
    void setBarState(int setValue, final int setMaximum) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DbCheckProgBar.setMaximum(setMaximum);
                DbCheckProgBar.setValue(setValue);
            }
        });
    }

    void setBarColor(final Color newColor) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DbCheckProgBar.setForeground(newColor);
            }
        });
    }

    /**
     * Applies the value only when it does not exceed the bar's current maximum, and keeps the old
     * text when barText is empty. Queued calls run in order, so this one sees the maximum set by
     * an earlier queued call.
     */
    void setBarState(final int setValue, final String barText) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (setValue <= DbCheckProgBar.getMaximum()) {
                    DbCheckProgBar.setValue(setValue);
                    if (barText.length() > 0) {
                        DbCheckProgBar.setString(barText);
                    }
                    DbCheckProgBar.invalidate();

                }
            }
        });
    }

    /**
     * Worker thread body. The order matters: the bar maximum needs the row counts before scanning,
     * DbCheck is emptied before findings are added, and the counters are reset because both scans
     * add to them.
     */
    public void run() {
        // The constructor sets dbCheckRun before start, so this loop normally falls straight
        // through.
        while (dbCheckRun == false) {
            mySleep(10);
        }

        setBarState();
        totRecNum = getRecNums();
        setBarState(0, totRecNum);

        initDbCheckTable();

        currRecNum = 0;
        errRecNum = 0;
        prevCurrRecNum = 0;
        checkRefuelTable();
        checkTankTable();

        // With errors, the buttons are shown on the event thread and this thread polls every 200
        // ms until Close clears dbCheckRun. View errors notifies the listener with 1 but does not
        // end the wait.
        if (errRecNum > 0) {
            java.awt.EventQueue.invokeLater(() -> ButtomPanel.setVisible(true));
            // Wait until the user closes the panel
            while (dbCheckRun == true) {
                mySleep(200);
            }
        } else {
                  // With no errors, the finished bar stays visible for five seconds before the
                  // listener is told.
                  mySleep(5000);
        }

        // Both paths report 0, so this code alone does not tell the listener whether errors were
        // found.
        if( dbCheckListener != null )
            dbCheckListener.onDbCheckFinished(0);

    }

  /**
   * Lays out a raised strip with an icon, the progress bar and a two-row button panel. The bar
   * starts green at value 10 with fixed text until run resets it.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    DbCheckStatus = new javax.swing.JPanel();
    jLabel1 = new javax.swing.JLabel();
    DbCheckProgBar = new javax.swing.JProgressBar();
    ButtomPanel = new javax.swing.JPanel();
    ViewErrButton = new javax.swing.JButton();
    CancelButton = new javax.swing.JButton();

    setLayout(new java.awt.BorderLayout());

    DbCheckStatus.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
    // The strip's height is fixed at 38 pixels while its width may stretch.
    DbCheckStatus.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 38));
    DbCheckStatus.setMinimumSize(new java.awt.Dimension(24, 38));
    DbCheckStatus.setPreferredSize(new java.awt.Dimension(150, 38));
    DbCheckStatus.setLayout(new BoxLayout(DbCheckStatus, BoxLayout.LINE_AXIS));

    jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/CheckDB.png"))); // NOI18N
    DbCheckStatus.add(jLabel1);

    DbCheckProgBar.setForeground(java.awt.Color.green);
    DbCheckProgBar.setValue(10);
    DbCheckProgBar.setMaximumSize(new java.awt.Dimension(32767, 32));
    DbCheckProgBar.setMinimumSize(new java.awt.Dimension(10, 32));
    DbCheckProgBar.setPreferredSize(new java.awt.Dimension(146, 32));
    DbCheckProgBar.setString("asdjk\u00e9g");
    DbCheckProgBar.setStringPainted(true);
    DbCheckStatus.add(DbCheckProgBar);

    // Two rows and one column stack View errors above Close.
    ButtomPanel.setLayout(new java.awt.GridLayout(2, 1));

    ViewErrButton.setText(LngLoader.getText("ViewErrors", "View errors") );
    ViewErrButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        ViewErrButtonActionPerformed(evt);
      }
    });
    ButtomPanel.add(ViewErrButton);

    CancelButton.setText(LngLoader.getText("Close", "Close") );
    CancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        CancelButtonActionPerformed(evt);
      }
    });
    ButtomPanel.add(CancelButton);

    DbCheckStatus.add(ButtomPanel);

    add(DbCheckStatus, java.awt.BorderLayout.CENTER);
  }

  /**
   * Clearing the flag ends run's wait loop, after which the worker notifies the listener with 0.
   */
  private void CancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
      dbCheckRun = false;
}

    /**
     * Reports 1 at once while the worker keeps waiting for Close.
     */
    private void ViewErrButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if( dbCheckListener != null )
            dbCheckListener.onDbCheckFinished(1);
    }

  private javax.swing.JPanel ButtomPanel;
  private javax.swing.JButton CancelButton;
  /**
   * Public, so other classes can reach the bar directly; the worker's own updates go through
   * invokeLater.
   */
  public javax.swing.JProgressBar DbCheckProgBar;
  private javax.swing.JPanel DbCheckStatus;
  private javax.swing.JButton ViewErrButton;
  private javax.swing.JLabel jLabel1;

}
