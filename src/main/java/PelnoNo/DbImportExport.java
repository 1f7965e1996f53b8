/*
 * Shows a modal Swing dialog that exports the PERMISSION table to a tab-separated text file, or
 * imports such a file back into it. OkButtonActionPerformed drives both paths: it picks a .txt
 * file, then either writes a header row and queues a select whose listener appends rows, or queues
 * a FieldTypes lookup and inserts one row per file line. The queued commands answer through
 * DbCommandListener callbacks that fill FileData or dbPermCols and then set dataReady. The handler
 * polls that flag for up to three seconds before it goes on, so table must be set before
 * genPerSelectCmd or updateCols is called.
 */
package PelnoNo;

import DataGrid.GridPanel;

import Datatable.DbCommandListener;
import Datatable.DbConnection;

import DbSet.DbSet;

import Def.Def;

import Utils.LngLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Dialog whose fields are shared between the OK handler and the asynchronous database callbacks it
 * queues.
 */
public class DbImportExport extends JDialog {

    /**
     * Serves as both the export header row and the select column list in the same order, so each
     * header name lines up with its data column.
     */
    String[] expPermCols = {"RfIdCode", "CardCode", "Name", "CardType", "AccountGroup", "UseOnlyThisPermis", "PumpMask_01", "PumpMask_02", "PumpMask_03", "PumpMask_04", "PumpMask_05", "PumpMask_06", "PumpMask_07", "PumpMask_08", "PumpMask_09", "PumpMask_10"};
    /**
     * Tab-joined field names of the table, filled by the updateCols callback and split into column
     * names during import.
     */
    String dbPermCols = "";
    /**
     * Comma-joined column list built from dbPermCols when the import header line is read, then
     * passed to insertIfNotExists for every row.
     */
    String impPermCols = "";
    /**
     * Holds the value list of the current import row, then is overwritten with the command string
     * returned by insertIfNotExists.
     */
    String impPermData = "";
    /**
     * Export text buffer, created fresh on each OK press and appended to by the select callback;
     * StringBuffer synchronizes its appends.
     */
    StringBuffer FileData = null;
    /**
     * Starts as the default name offered by the chooser, then holds the chosen path with its
     * extension forced to txt.
     */
    String FileName = "";
    String genPerSelectCmd;

    StringBuilder selectBuilder;

    DbConnection con;
    String table;
    int colNum = 0;
    /**
     * Written by the listener callbacks and polled by the OK handler; volatile makes the
     * callback's write visible to the polling thread.
     */
    volatile boolean dataReady;

    /**
     * Creates new form DbImportExport
     */
    public DbImportExport(DbConnection con, java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Must follow initComponents, because initComponents sets the icon image to null.
        this.setIconImage(new ImageIcon(getClass().getResource("/res/ImportExportDB.png")).getImage());
        this.setTitle(LngLoader.getText("ImportExport", "Import/Export data"));
        this.setLocationRelativeTo(parent);
        this.con = con;
    }

    /**
     * If the sleep is interrupted, the exception is logged and the method returns early, so a
     * polling loop simply checks its flag again sooner.
     */
    public void mySleep(int msTime) {
        try {
            Thread.sleep(msTime);
        } catch (InterruptedException ex) {
            Logger.getLogger(DbImportExport.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Appends the header row, for example "RfIdCode\tCardCode\t...\tPumpMask_10\r\n"; FileData
     * must already be created.
     */
    public void permColsToFile() {
        for (int i = 0; i < expPermCols.length; i++) {
            if (i > 0) {
                FileData.append("\t");
            }
            FileData.append(expPermCols[i]);
        }
        FileData.append("\r\n");
    }

    /**
     * With table "PERMISSION" this yields "select RfIdCode,CardCode,...,PumpMask_10 from
     * PERMISSION order by CardType,Name".
     */
    public void genPerSelectCmd() {
        selectBuilder = new StringBuilder();
        selectBuilder.append("select ");
        for (int i = 0; i < expPermCols.length; i++) {
            if (i > 0) {
                selectBuilder.append(",");
            }
            selectBuilder.append(expPermCols[i]);
        }
        selectBuilder.append(" from ");
        selectBuilder.append(table);
        selectBuilder.append(" order by CardType,Name");
    }

    /**
     * Queues the command on the connection with its SQL timeout; rows arrive later in onResult on
     * the connection's side, not in this call.
     */
    private void select(String command) {
        System.out.println(command);
        con.putCommand(command, new DbCommandListener() {

            // On timeout dataReady stays false, so the OK handler's wait runs out and it reports
            // that no data came back.
            public void onTimeout(String command, Object arg, Exception ex) {
            }

            public void onResult(String command, ResultSet rs, Object arg) {
                try {
                    ResultSetMetaData metaData = rs.getMetaData();
                    // The column count comes from the result metadata; with the generated select
                    // it equals expPermCols.length, matching the header written earlier.
                    int columnCount = metaData.getColumnCount();
                    Object[][] finalResult = DbConnection.getData(rs);
                    for (int i = 0; i < finalResult.length; i++) {
                        for (int j = 0; j < columnCount; j++) {
                            if (j > 0) {
                                FileData.append("\t");
                            }
                            // Each cell is written as its toString, joined by tabs, with CRLF
                            // after each row.
                            FileData.append(finalResult[i][j].toString());
                        }
                        FileData.append("\r\n");
                    }
                    rs.close();
                    // Set only after every row is appended, so the waiting handler never writes a
                    // partial buffer; after an SQLException it stays false.
                    dataReady = true;
                } catch (SQLException ex) {
                    Logger.getLogger(GridPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }, con.getSqlTimeOut());
    }

    /**
     * Reads the table's field names from FieldTypes and joins them with tabs, for example
     * "RfIdCode\tCardCode\tName". It clears dataReady first so the caller waits for this result
     * and not an earlier one.
     */
    public void updateCols() {
        dataReady = false;
        String command = "SELECT * FROM FieldTypes where tableName = '" + table + "'";
        con.putCommand(command, new DbCommandListener() {

            public void onTimeout(String command, Object arg, Exception ex) {
            }

            public void onResult(String command, ResultSet rs, Object arg) {
                dbPermCols = "";
                // This local counter shadows the field and only decides where tab separators go.
                int colNum = 0;
                try {
                    while (rs.next()) {
                        if (colNum++ > 0) {
                            dbPermCols += "\t";
                        }
                        dbPermCols += rs.getString("fieldName");
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(GridPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Set even after an SQLException, so the import goes on with whatever names were
                // collected, possibly none.
                dataReady = true;
            }
        }, con.getSqlTimeOut());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        DbSettingsButtonGroup = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        OkButton = new javax.swing.JToggleButton();
        CancelButton = new javax.swing.JToggleButton();
        jImpExpPanel = new javax.swing.JPanel();
        jImpRadioButton = new javax.swing.JRadioButton();
        jExpRadioButton = new javax.swing.JRadioButton();
        jTablePanel = new javax.swing.JPanel();
        jTableScrollPane = new javax.swing.JScrollPane();
        jTableList = new javax.swing.JList<String>();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(null);
        setResizable(false);
        getContentPane().setLayout(new java.awt.BorderLayout(2, 2));

        jPanel1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel2.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));

        OkButton.setText(LngLoader.getText("OK", "OK"));
        OkButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OkButtonActionPerformed(evt);
            }
        });

        CancelButton.setText(LngLoader.getText("Cancel", "Cancel"));
        CancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CancelButtonActionPerformed(evt);
            }
        });

        jImpExpPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jImpExpPanel.setLayout(new java.awt.GridLayout(3, 1));

        // Both radio buttons share one group, so at most one is selected; none is selected at
        // start, which the OK handler checks.
        DbSettingsButtonGroup.add(jImpRadioButton);
        jImpRadioButton.setText("Import");
        jImpExpPanel.add(jImpRadioButton);

        DbSettingsButtonGroup.add(jExpRadioButton);
        jExpRadioButton.setText("Export");
        jImpExpPanel.add(jExpRadioButton);

        jTablePanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jTablePanel.setLayout(new java.awt.BorderLayout());

        // Single-entry table list; the OK handler does not read its selection and always works on
        // PERMISSION.
        jTableList.setModel(new javax.swing.AbstractListModel<String>() {
            String[] strings = {"Permissions"};

            public int getSize() {
                return strings.length;
            }

            public String getElementAt(int i) {
                return strings[i];
            }
        });
        jTableScrollPane.setViewportView(jTableList);

        jTablePanel.add(jTableScrollPane, java.awt.BorderLayout.CENTER);

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(OkButton, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 143, Short.MAX_VALUE)
                        .addComponent(CancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 100, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jImpExpPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 145, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jTablePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jImpExpPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 91, Short.MAX_VALUE)
                    .addComponent(jTablePanel, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(CancelButton, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(OkButton, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jPanel1.add(jPanel2, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        // Sizes the dialog from its layout before the constructor centres it on the parent.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs the chosen action synchronously on the event thread, waiting up to three seconds for
     * each queued query, and closes the dialog at the end.
     */
    private void OkButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_OkButtonActionPerformed

        String FExt = "";
        boolean Open;
        FileFilter filter1 = null;

        // With no mode chosen, it returns without closing so the user can pick one.
        if (!(jImpRadioButton.isSelected() || jExpRadioButton.isSelected())) {
            return;
        }

        Open = jImpRadioButton.isSelected();
        // Table and default file name are fixed to PERMISSION whatever the list shows.
        table = "PERMISSION";
        FileName = "PERMISSION";
        FExt = "txt";
        filter1 = new FileNameExtensionFilter("Permission file", FExt);
        JFileChooser fileChooser = new JFileChooser(FileName);
        fileChooser.setFileFilter(filter1);
        fileChooser.setSelectedFile(new File(FileName));
        // The chooser opens in ./Data/ with PERMISSION preselected.
        fileChooser.setCurrentDirectory(new File("./Data/"));
        int Status;
        if (Open) {
            Status = fileChooser.showOpenDialog(null);
        } else {
            Status = fileChooser.showSaveDialog(null);
        }
        // Forces the extension: "/data/perm.csv" becomes "/data/perm.txt", and "/data/perm"
        // becomes "/data/perm.txt".
        if (Status == JFileChooser.APPROVE_OPTION) {
            int Idx;
            FileName = fileChooser.getSelectedFile().getPath();
            if ((Idx = FileName.lastIndexOf('.')) > 0) {
                FileName = FileName.substring(0, Idx);
            }
            FileName += "." + FExt;
        } else if (Status == JFileChooser.CANCEL_OPTION) {
            dispose();
            return;
        }

        FileData = new StringBuffer();

        if (table.contentEquals("PERMISSION")) {
            // Runs for both import and export, before any file is read or written.
            DbSet.getConnection().deleteDuplicatedRfidsFromPermission();
        }

        // create file
        if (jExpRadioButton.isSelected()) {
            // Cleared before the select is queued so a true left from an earlier run is not taken
            // as this result; the header goes in first so it precedes the rows.
            dataReady = false;
            permColsToFile();
            genPerSelectCmd();
            select(selectBuilder.toString());
            // Polls every 10 ms for at most 3000 ms.
            long ExitTime = System.currentTimeMillis() + 3000;
            while (!dataReady && ExitTime >= System.currentTimeMillis()) {
                mySleep(10);
            }
            // Covers both a timeout and an SQLException in the callback, because neither sets
            // dataReady.
            if (!dataReady) {
                Log.Log.error("Export: no data from " + table);
                javax.swing.JOptionPane.showMessageDialog(null, "Export: no data from " + table, "", javax.swing.JOptionPane.ERROR_MESSAGE);
            } else if (FileData != null) {
                try {
                    // FileWriter uses the platform default charset and replaces any existing file.
                    BufferedWriter bwr = new BufferedWriter(new FileWriter(new File(FileName)));
                    //write contents of StringBuffer to a file
                    bwr.write(FileData.toString());
                    //flush the stream
                    bwr.flush();
                    //close the stream
                    bwr.close();
                } catch (IOException ex) {
                    Logger.getLogger(DbImportExport.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        } else if (jImpRadioButton.isSelected()) {
            // import file
            updateCols();
            // Waits for the FieldTypes lookup that updateCols queued; if it does not arrive, the
            // import goes on with the current dbPermCols.
            long ExitTime = System.currentTimeMillis() + 3000;
            while (!dataReady && ExitTime >= System.currentTimeMillis()) {
                mySleep(10);
            }

            String dbPermColsName[] = new String[100];
            String impPermColsName[] = new String[100];
            String impPermColsData[] = new String[100];
            // The arrays allocated above are replaced by split results; an empty dbPermCols splits
            // into one empty name.
            dbPermColsName = dbPermCols.split("\t");

            // First pass: feeds the file in 1 KB chunks to the charset detector until it reaches
            // end of file or the detector is done.
            UniversalDetector detector = new UniversalDetector(null);
            java.io.FileInputStream fis;
            try {
                fis = new java.io.FileInputStream(FileName);
                byte[] buf = new byte[1024];
                int nread;
                while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
                    detector.handleData(buf, 0, nread);
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(DbImportExport.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(DbImportExport.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Ends detection; a null charset makes the reader below fall back to the platform
            // default.
            detector.dataEnd();

            String encoding = detector.getDetectedCharset();
            if (encoding != null) {
                System.out.println("Detected encoding = " + encoding);
            } else {
                System.out.println("No encoding detected.");
            }

            detector.reset();

            try {
                // Reopens the file, because the first stream has already been read past its start.
                fis = new java.io.FileInputStream(FileName);
                BufferedReader br = new BufferedReader(encoding != null
                        ? new InputStreamReader(fis, encoding)
                        : new InputStreamReader(fis));
                String line;
                int lnNum = 0;
                // One timestamp is formatted once and used for every imported row.
                SimpleDateFormat df = new SimpleDateFormat(Def.DT_DATETIME_FORMAT);
                String date = df.format(new Date());
                // DevId and DtIdx are the same for every row; RecId starts at 1 and goes up by one
                // per data line.
                int DevId = 65;
                int RecId = 1;
                int DtIdx = 5;
                while ((line = br.readLine()) != null) {
                    // The first line is the header; its names are matched by exact text after
                    // trimming.
                    if (lnNum++ == 0) {
                        impPermColsName = line.split("\t");
                        impPermColsName[0] = impPermColsName[0].replaceAll("\\p{C}", ""); // strip control characters such as a BOM
                        colNum = impPermColsData.length;
                        // The insert column list comes from the database field names in FieldTypes
                        // order, not from the file header, so every row supplies a value for each
                        // database column.
                        for (int i = 0; i < dbPermColsName.length; i++) {
                            if (i > 0) impPermCols += ", ";
                            impPermCols += dbPermColsName[i];
                        }
                    } else {
                        impPermData = "";
                        impPermColsData = line.split("\t");
                        for (int i = 0; i < dbPermColsName.length; i++) {
                            if (i > 0) impPermData += ", ";
                            // Date, DevId, RecId and DtIdx are generated whatever the file holds
                            // in those columns.
                            if (dbPermColsName[i].contentEquals("Date")) {
                                impPermData += "'" + date + "'";
                            } else if (dbPermColsName[i].contentEquals("DevId")) {
                                impPermData += DevId;
                            } else if (dbPermColsName[i].contentEquals("RecId")) {
                                impPermData += RecId++;
                            } else if (dbPermColsName[i].contentEquals("DtIdx")) {
                                impPermData += DtIdx;
                            } else {
                                boolean find = false;
                                // String.split drops trailing empty fields, so a line ending in
                                // empty cells yields a shorter array; the j bound check then
                                // treats those columns as missing.
                                for (int j = 0; j < impPermColsName.length; j++) {
                                    String a = dbPermColsName[i];
                                    String b = impPermColsName[j].trim();
                                    boolean isMatch = a.contentEquals(b);
                                    if (isMatch && j < impPermColsData.length) {
                                        find = true;
                                        // Values such as "12", "-3.5" or ".5" are inserted
                                        // unquoted; "1.", "abc" or "" are quoted, and O'Neil
                                        // becomes 'O''Neil'.
                                        if (impPermColsData[j].matches("[-+]?\\d*\\.?\\d+")) {
                                            impPermData += impPermColsData[j];
                                        } else {
                                            impPermData += "'" + impPermColsData[j].replace("'", "''") + "'";
                                        }
                                    }
                                }
                                if (!find) {
                                    impPermData += "0"; // default value for columns missing in the file
                                }
                            }
                        }
                        // The table, column list and value list are handed to insertIfNotExists,
                        // and the command string it returns is printed and executed.
                        impPermData = con.insertIfNotExists(table, impPermCols, impPermData);
                        System.out.println(impPermData);
                        try {
                            con.execCommand(impPermData, con.getSqlTimeOut());
                        } catch (Exception ex) {
                            // A failing row is logged and the loop moves on to the next line.
                            Logger.getLogger(DbImportExport.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(DbImportExport.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Reached after both paths, including after an export error message.
        dispose();
    }//GEN-LAST:event_OkButtonActionPerformed

    /**
     * Closes the dialog without reading or writing any file.
     */
    private void CancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_CancelButtonActionPerformed
        dispose();
    }//GEN-LAST:event_CancelButtonActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JToggleButton CancelButton;
    private javax.swing.ButtonGroup DbSettingsButtonGroup;
    private javax.swing.JToggleButton OkButton;
    private javax.swing.JRadioButton jExpRadioButton;
    private javax.swing.JPanel jImpExpPanel;
    private javax.swing.JRadioButton jImpRadioButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JList<String> jTableList;
    private javax.swing.JPanel jTablePanel;
    private javax.swing.JScrollPane jTableScrollPane;
    // End of variables declaration//GEN-END:variables
}
