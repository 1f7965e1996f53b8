/*
 * Shows rows of the log table in a dialog where the user picks log levels, visible columns, a time
 * span and source/message conditions. The checkbox and text states are turned into a SQL select
 * that is queued on the DbConnection. Its result callback rebuilds the grid, taking column widths
 * from the inner settings object. LogSettings restores position, size, filters and the start date
 * when it is built, then clicks Select so the dialog opens already filled; it writes them back
 * when the window closes. The settings must exist before the first query runs, because the select
 * handler and the result callback both read it.
 */
package Log;

import DataGrid.GridTableHeaderCell;
import DataGrid.GridTableHeaderCellDate;
import DataGrid.GridTableHeaderCellEnum;

import Datatable.DbCommandListener;
import Datatable.DbConnection;

import Utils.AbstractSettings;
import Utils.Settings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LogDialog extends javax.swing.JDialog {

    /**
     * Prefixes the message with the current local time in yyyy.MM.dd HH:mm:ss form and an arrow,
     * then passes it to Log.myPrintln. Creating the formatter per call means no SimpleDateFormat
     * instance, which is not thread-safe, is shared between callers.
     */
    public static void myPrintln(String prnData) {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        Log.myPrintln(strDate + " --> "+prnData);
    }

    /**
     * Persists the dialog's state through AbstractSettings' settingsObj under the name
     * "LogDialog". Building it applies the stored values to the dialog at once, so it may only be
     * created after initComponents has built every component it touches.
     */
    class LogSettings extends AbstractSettings {

        LogDialog parent;

        LogSettings(LogDialog parent) {
            super("LogDialog");

            // Each stored value falls back to the dialog's current geometry, so on first use the
            // packed size and the position from setLocationRelativeTo stay as they are.
            int X = Settings.getInteger(settingsObj, "X", (int) parent.getLocation().getX());
            int Y = Settings.getInteger(settingsObj, "Y", (int) parent.getLocation().getY());

            int W = Settings.getInteger(settingsObj, "W", parent.getWidth());
            int H = Settings.getInteger(settingsObj, "H", parent.getHeight());

            this.parent = parent;

            parent.setLocation(X, Y);
            parent.setSize(W, H);

            // Empty-string defaults keep the matching where-clause parts out of the query.
            parent.timeText.setText(Settings.getString(settingsObj, "timeText", ""));
            parent.messageTextField.setText(Settings.getString(settingsObj, "messageTextField", ""));
            parent.sourceTextField.setText(Settings.getString(settingsObj, "sourceTextField", ""));

            // The end picker is not restored; it is moved one day past its current value, so a
            // freshly opened dialog's time window reaches up to a day ahead.
            Calendar cal = parent.toDateTimePicker.getCurrent();
            cal.add(Calendar.DATE, 1);
            parent.toDateTimePicker.setCurrent(cal);

            // Only the start of the time window comes from storage, with the picker's current time
            // as the default.
            cal = parent.fromDateTimePicker.getCurrent();
            cal.setTime(Settings.getDate(settingsObj, "fromDateTimePicker", cal.getTime()));
            parent.fromDateTimePicker.setCurrent(cal);

            loadCheckBox(parent.errorCheckBox, "errorCheckBox");
            loadCheckBox(parent.warningCheckBox, "warningCheckBox");
            loadCheckBox(parent.noticeCheckBox, "noticeCheckBox");
            loadCheckBox(parent.sqlCheckBox, "sqlCheckBox");
            loadCheckBox(parent.remoteCheckBox, "remoteCheckBox");

            loadCheckBox(parent.idColCheckBox, "idColCheckBox");
            loadCheckBox(parent.timeColCheckBox, "timeColCheckBox");
            loadCheckBox(parent.typeColCheckBox, "typeColCheckBox");
            loadCheckBox(parent.sourceColCheckBox, "sourceColCheckBox");
            loadCheckBox(parent.messageColCheckBox, "messageColCheckBox");

            parent.settings = this; // the select's result reads the column widths from here
            // doClick runs selectButtonActionPerformed synchronously, issuing the first query with
            // the restored filters.
            parent.selectButton.doClick();
        }

        /**
         * Writes geometry, filter texts, the start date, every checkbox and the current grid
         * column widths; formWindowClosing calls it before closeSettings. The end date is not
         * written, and the constructor never reads it.
         */
        @Override
        public void saveSettings() {

            settingsObj.put("X", (int) parent.getLocation().getX());
            settingsObj.put("Y", (int) parent.getLocation().getY());

            settingsObj.put("W", parent.getWidth());
            settingsObj.put("H", parent.getHeight());

            settingsObj.put("timeText", parent.timeText.getText());
            settingsObj.put("messageTextField", parent.messageTextField.getText());
            settingsObj.put("sourceTextField", parent.sourceTextField.getText());
            Settings.putDate(settingsObj, "fromDateTimePicker", fromDateTimePicker.getCurrent().getTime());

            saveCheckBox(parent.errorCheckBox, "errorCheckBox");
            saveCheckBox(parent.warningCheckBox, "warningCheckBox");
            saveCheckBox(parent.noticeCheckBox, "noticeCheckBox");
            saveCheckBox(parent.sqlCheckBox, "sqlCheckBox");
            saveCheckBox(parent.remoteCheckBox, "remoteCheckBox");

            saveCheckBox(parent.idColCheckBox, "idColCheckBox");
            saveCheckBox(parent.timeColCheckBox, "timeColCheckBox");
            saveCheckBox(parent.typeColCheckBox, "typeColCheckBox");
            saveCheckBox(parent.sourceColCheckBox, "sourceColCheckBox");
            saveCheckBox(parent.messageColCheckBox, "messageColCheckBox");

            saveColWidth();
        }

        /**
         * Stores each current grid column's width under "W_" plus its header name; e.g. a column
         * named time with width 120 is stored as W_time = 120, the key getColWidth looks up.
         * Widths stored for columns absent from the current result are left untouched.
         */
        public void saveColWidth() {

            for (int i = 0; i < parent.belvoRoTable2.getColumnCount(); i++) {
                String str = "W_" + parent.belvoRoTable2.getColumnName(i);
                settingsObj.put(str, parent.belvoRoTable2.getColumnModel().getColumn(i).getWidth());
            }
        }

        public void saveCheckBox(JCheckBox box, String name) {
            settingsObj.put(name, box.isSelected());
        }

        /**
         * Leaves the box as it is when nothing was stored, so the first-run selections from
         * initComponents survive: the error, warning and notice types, and the type, time and
         * message columns.
         */
        public void loadCheckBox(JCheckBox box, String name) {
            Boolean val = (Boolean) settingsObj.get(name);
            if (val != null) {
                box.setSelected(val.booleanValue());
            }
        }


        /**
         * Returns 0 when no width was stored for the column; the result callback passes that value
         * unchanged to setWidth.
         */
        public int getColWidth(String col) {
            return Settings.getInteger(settingsObj, "W_" + col, 0);
        }
    }
    /**
     * Assigned inside LogSettings' constructor before its first Select click, and again when that
     * constructor returns.
     */
    LogSettings settings;
    /**
     * Target of every query built by the Select handler; supplied by the caller and never opened
     * or closed here.
     */
    DbConnection con = null;

    /**
     * Builds the time condition that the Select handler appends after the time column, using both
     * pickers' epoch milliseconds; e.g. from 1000 and to 5000 give "between 1000 and 5000". It
     * runs on every picker change, so text typed into timeText is replaced by the next change.
     */
    public void updateTimeSelect() {
        timeText.setText("between " + fromDateTimePicker.getCurrent().getTimeInMillis() + " and " + toDateTimePicker.getCurrent().getTimeInMillis());
    }

    /**
     * The steps run in a fixed order: components are built, picker listeners are attached, and the
     * dialog is centred on the owner. Only then does LogSettings apply the stored geometry, which
     * overrides the centring when present, and run the first query.
     */
    public LogDialog(java.awt.Frame parent, boolean modal, DbConnection con) {
        super(parent, modal);
        this.con = con;
        initComponents();

        ChangeListener changeListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                updateTimeSelect();
            }
        };

        fromDateTimePicker.setChangeListener(changeListener);
        toDateTimePicker.setChangeListener(changeListener);

        setLocationRelativeTo(parent);

        settings = new LogSettings(this);
    }

    /**
     * Lays out a split pane. The left side is a four-row control column: the type and column
     * checkboxes, the time pickers with their condition text, the source and message conditions,
     * and the Select button. The right side holds the result grid.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        TypePanel = new javax.swing.JPanel();
        errorCheckBox = new javax.swing.JCheckBox();
        warningCheckBox = new javax.swing.JCheckBox();
        noticeCheckBox = new javax.swing.JCheckBox();
        sqlCheckBox = new javax.swing.JCheckBox();
        remoteCheckBox = new javax.swing.JCheckBox();
        ColsPanel = new javax.swing.JPanel();
        idColCheckBox = new javax.swing.JCheckBox();
        typeColCheckBox = new javax.swing.JCheckBox();
        timeColCheckBox = new javax.swing.JCheckBox();
        sourceColCheckBox = new javax.swing.JCheckBox();
        messageColCheckBox = new javax.swing.JCheckBox();
        jPanel2 = new javax.swing.JPanel();
        fromDateTimePicker = new DateTime.JDateTimePicker();
        toDateTimePicker = new DateTime.JDateTimePicker();
        timeText = new javax.swing.JTextField();
        jPanel4 = new javax.swing.JPanel();
        Source = new javax.swing.JPanel();
        sourceTextField = new javax.swing.JTextField();
        Message = new javax.swing.JPanel();
        messageTextField = new javax.swing.JTextField();
        selectButton = new javax.swing.JToggleButton();
        jScrollPane3 = new javax.swing.JScrollPane();
        belvoRoTable2 = new DataGrid.GridTable();

        // Disposing on close still fires windowClosing first, which is where the settings are
        // saved.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setLayout(new java.awt.GridLayout(4, 1));

        jPanel3.setLayout(new java.awt.GridLayout(1, 2));

        TypePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), "Type"));
        TypePanel.setLayout(new java.awt.GridLayout(5, 1));

        errorCheckBox.setSelected(true);
        errorCheckBox.setText("Error");
        TypePanel.add(errorCheckBox);

        warningCheckBox.setSelected(true);
        warningCheckBox.setText("Warning");
        TypePanel.add(warningCheckBox);

        noticeCheckBox.setSelected(true);
        noticeCheckBox.setText("Notice");
        TypePanel.add(noticeCheckBox);

        sqlCheckBox.setText("SQL");
        TypePanel.add(sqlCheckBox);

        remoteCheckBox.setText("Remote");
        TypePanel.add(remoteCheckBox);

        jPanel3.add(TypePanel);

        ColsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), "Coloumns"));
        ColsPanel.setLayout(new java.awt.GridLayout(5, 1));

        idColCheckBox.setText("id");
        ColsPanel.add(idColCheckBox);

        typeColCheckBox.setSelected(true);
        typeColCheckBox.setText("Type");
        ColsPanel.add(typeColCheckBox);

        timeColCheckBox.setSelected(true);
        timeColCheckBox.setText("Time");
        ColsPanel.add(timeColCheckBox);

        sourceColCheckBox.setText("Source");
        ColsPanel.add(sourceColCheckBox);

        messageColCheckBox.setSelected(true);
        messageColCheckBox.setText("Message");
        ColsPanel.add(messageColCheckBox);

        jPanel3.add(ColsPanel);

        jPanel1.add(jPanel3);

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), "Time"));
        jPanel2.setLayout(new java.awt.GridLayout(3, 1));
        jPanel2.add(fromDateTimePicker);
        jPanel2.add(toDateTimePicker);
        jPanel2.add(timeText);

        jPanel1.add(jPanel2);

        jPanel4.setLayout(new java.awt.GridLayout(2, 0));

        Source.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), "Source"));
        Source.setLayout(new java.awt.GridLayout(1, 0));
        Source.add(sourceTextField);

        jPanel4.add(Source);

        Message.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)), "Message"));
        Message.setLayout(new java.awt.GridLayout(1, 0));

        messageTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                messageTextFieldActionPerformed(evt);
            }
        });
        Message.add(messageTextField);

        jPanel4.add(Message);

        jPanel1.add(jPanel4);

        selectButton.setText("Select");
        selectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectButtonActionPerformed(evt);
            }
        });
        jPanel1.add(selectButton);

        jSplitPane1.setLeftComponent(jPanel1);

        jScrollPane3.setViewportView(belvoRoTable2);

        jSplitPane1.setRightComponent(jScrollPane3);

        getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void messageTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_messageTextFieldActionPerformed
    }//GEN-LAST:event_messageTextFieldActionPerformed

    /**
     * Chooses the header cell kind by column name, ignoring case: the type column gets an enum
     * header whose values are Log.LevelNames, the time column a date header, and any other name a
     * plain header.
     */
    public static GridTableHeaderCell getColoumnType(String name) {

        if (name.equalsIgnoreCase(Log.typeName)) {

            return new GridTableHeaderCellEnum(2, name).setEnumVals(Log.LevelNames);
        }
        if (name.equalsIgnoreCase(Log.timeName)) {
            return new GridTableHeaderCellDate(2, name);
        }

        return new GridTableHeaderCell(0, 2, name);

    }

    /**
     * Builds one header per result column in metadata order, 1-based as JDBC numbers them, without
     * the stored widths that the Select callback applies.
     */
    public static List<GridTableHeaderCell> getCols(java.sql.ResultSetMetaData metaData) throws java.sql.SQLException {
        int columnCount = metaData.getColumnCount();

        List<GridTableHeaderCell> head = new ArrayList<GridTableHeaderCell>();

        for (int column = 1; column <= columnCount; column++) {

            String name = metaData.getColumnName(column);

            head.add(getColoumnType(name));
        }

        return head;
    }

    /**
     * The order is fixed (id, type, time, source, message) whatever order the boxes were checked
     * in, so the grid's column order stays the same between queries.
     */
    public List<String> getCheckedCols() {
        List<String> cols = new ArrayList<String>();

        if (idColCheckBox.isSelected()) {
            cols.add(Log.rowIdName);
        }

        if (typeColCheckBox.isSelected()) {
            cols.add(Log.typeName);
        }

        if (timeColCheckBox.isSelected()) {
            cols.add(Log.timeName);
        }

        if (sourceColCheckBox.isSelected()) {
            cols.add(Log.sourceName);
        }

        if (messageColCheckBox.isSelected()) {
            cols.add(Log.messageName);
        }

        return cols;
    }

    private void selectButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectButtonActionPerformed
        // Captures the grid's column widths before the table is replaced, so widths the user
        // dragged survive the next query; settings is null only if this runs before LogSettings
        // has assigned it.
        if (settings != null) {
            settings.saveColWidth();
        }
        String command = "Select ";

        List<String> cols = getCheckedCols();

        // Checked columns are joined with commas, and with none checked every column is selected
        // with *; e.g. type and message checked give "Select <type> , <message>".
        if (cols.size() > 0) {
            command += cols.get(0);

            for (int i = 1; i < cols.size(); i++) {
                command += " , " + cols.get(i);
            }
        } else {
            command += "*";
        }

        command += " from " + Log.logTable + " where (";

        // Each checked level adds an equality test followed by "or". The closing " 0 )" completes
        // the dangling "or", and with no level checked the group is just ( 0 ), which admits no
        // level. E.g. error and notice checked give "where (<type> = <error> or <type> = <notice>
        // or  0 )".
        if (errorCheckBox.isSelected()) {
            command += Log.typeName + " = " + Log.LevelError + " or ";
        }
        if (warningCheckBox.isSelected()) {
            command += Log.typeName + " = " + Log.LevelWarning + " or ";
        }
        if (noticeCheckBox.isSelected()) {
            command += Log.typeName + " = " + Log.LevelNotice + " or ";
        }
        if (remoteCheckBox.isSelected()) {
            command += Log.typeName + " = " + Log.LevelRemote + " or ";
        }
        if (sqlCheckBox.isSelected()) {
            command += Log.typeName + " = " + Log.LevelMissedSQL + " or ";
        }

        command += " 0 )";

        // The time text is appended as it stands after the time column, so it must already hold an
        // operator, as the between clause from updateTimeSelect does.
        if (!timeText.getText().isEmpty()) {

            command += " and " + Log.timeName + " " + timeText.getText();
        }

        // Source and message texts are likewise raw SQL fragments: typing like '%disk%' into the
        // message field yields "and <message> like '%disk%'".
        if (!sourceTextField.getText().isEmpty()) {

            command += " and " + Log.sourceName + " " + sourceTextField.getText();
        }

        if (!messageTextField.getText().isEmpty()) {

            command += " and " + Log.messageName + " " + messageTextField.getText();
        }

        myPrintln(command);

        // The listener is called when the connection delivers a result or hits the
        // con.getSqlTimeOut() limit; a timeout only logs the command and the stack trace, leaving
        // the grid as it was.
        con.putCommand(command, new DbCommandListener() {
                    @Override
                    public void onTimeout(String command, Object arg, Exception ex) {
                        Logger.getLogger(LogDialog.class.getName()).log(Level.WARNING, "Command: " + command);
                        ex.printStackTrace();
                    }

                    @Override
                    public void onResult(String command, ResultSet rs, Object arg) {

                        // A null result set leaves the grid unchanged. Each header gets its stored
                        // width (0 when none) and is forced visible, then the rows from
                        // DbConnection.getData replace the table content. An SQLException is
                        // logged before the table is touched.
                        if (rs != null) {
                            try {
                                java.sql.ResultSetMetaData metaData = rs.getMetaData();
                                int columnCount = metaData.getColumnCount();
                                List<GridTableHeaderCell> head = new ArrayList<GridTableHeaderCell>();

                                for (int column = 1; column <= columnCount; column++) {

                                    String name = metaData.getColumnName(column);

                                    int width = settings.getColWidth(name);

                                    head.add(getColoumnType(name).setWidth(width).setHidden(false));
                                }

                                belvoRoTable2.setTableContent(head, DbConnection.getData(rs), null, false);

                            } catch (SQLException ex) {
                                Logger.getLogger(LogDialog.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                    }
                },
                con.getSqlTimeOut());


    }//GEN-LAST:event_selectButtonActionPerformed

    /**
     * Saving has to come before closeSettings; both use the settings object created in the
     * constructor.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        settings.saveSettings();
        settings.closeSettings();
    }//GEN-LAST:event_formWindowClosing
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel ColsPanel;
    private javax.swing.JPanel Message;
    private javax.swing.JPanel Source;
    private javax.swing.JPanel TypePanel;
    private javax.swing.JCheckBox errorCheckBox;
    private DateTime.JDateTimePicker fromDateTimePicker;
    private javax.swing.JCheckBox idColCheckBox;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JCheckBox messageColCheckBox;
    private javax.swing.JTextField messageTextField;
    private javax.swing.JCheckBox noticeCheckBox;
    private javax.swing.JCheckBox remoteCheckBox;
    private javax.swing.JToggleButton selectButton;
    private javax.swing.JCheckBox sourceColCheckBox;
    private javax.swing.JTextField sourceTextField;
    private javax.swing.JCheckBox sqlCheckBox;
    private DataGrid.GridTable belvoRoTable2;
    private javax.swing.JCheckBox timeColCheckBox;
    private javax.swing.JTextField timeText;
    private DateTime.JDateTimePicker toDateTimePicker;
    private javax.swing.JCheckBox typeColCheckBox;
    private javax.swing.JCheckBox warningCheckBox;
    // End of variables declaration//GEN-END:variables
}
