/*
 * Opens a table in an internal frame and keeps its layout between sessions. create returns null
 * when the table does not exist; otherwise it restores position, size and maximized state from the
 * settings stored under the table name plus "_Table_Sql". It then builds a BelvoRoPanel whose
 * translator falls back to the word itself and starts its column load. On closing, the panel's
 * settings and the frame's geometry are written back under the same name.
 */
package BelvoRo;

import DataGrid.GridPanel;

import Datatable.DbConnection;

import Utils.LngLoader;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class SqlInternalFrame extends javax.swing.JInternalFrame {

    private BelvoRoPanel belvoRoPanel = null;
    private String tblName = "";
    /**
     * Static, so one maximized flag is shared by all frames; create sets it from the loaded
     * settings and closing sets it from the closing frame's state.
     */
    static int E = 0;

    public BelvoRoPanel getBelvoRoPanel() {
        return belvoRoPanel;
    }

    /**
     * Maximizes the frame when the shared flag is positive; a vetoed change is ignored.
     */
    public void setState() {

        try {
            if (E > 0) {
                this.setMaximum(true);
            }
        } catch (java.beans.PropertyVetoException e) {
        }
    }

    /**
     * Ignores its arguments; create sets the table name afterwards.
     */
    public SqlInternalFrame(DbConnection con, String table) {

        System.gc();
        initComponents();

    }

    public static SqlInternalFrame create(DbConnection con, String table, String dateField) {

        // If the existence check throws, the error is logged and the frame is still built.
        try {
            if (!con.isTableExists(table)) {
                return null;
            }
        } catch (SQLException ex) {
            Logger.getLogger(SqlInternalFrame.class.getName()).log(Level.SEVERE, null, ex);
        }

        SqlInternalFrame frame = new SqlInternalFrame(con, table);
        frame.tblName = table;
        JSONObject settings = Utils.Settings.loadSettingsByName(table + "_Table_Sql");

        int X = Utils.Settings.getInteger(settings, "X", 0);
        int Y = Utils.Settings.getInteger(settings, "Y", 0);
        int W = Utils.Settings.getInteger(settings, "W", 600);
        int H = Utils.Settings.getInteger(settings, "H", 300);
        E = Utils.Settings.getInteger(settings, "E", 1);
        frame.setLocation(X, Y);
        frame.setSize(W, H);
        frame.belvoRoPanel = new BelvoRoPanel(con, table, settings, new GridPanel.Translator() {
            @Override
            public String translate(String word) {
                return LngLoader.getText(word, word);
            }

        }, dateField);
        frame.belvoRoPanel.updateCols();

        frame.add(frame.belvoRoPanel);
        frame.setVisible(true);
        return frame;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        addInternalFrameListener(new javax.swing.event.InternalFrameListener() {
            public void internalFrameActivated(javax.swing.event.InternalFrameEvent evt) {
            }

            public void internalFrameClosed(javax.swing.event.InternalFrameEvent evt) {
            }

            public void internalFrameClosing(javax.swing.event.InternalFrameEvent evt) {
                formInternalFrameClosing(evt);
            }

            public void internalFrameDeactivated(javax.swing.event.InternalFrameEvent evt) {
            }

            public void internalFrameDeiconified(javax.swing.event.InternalFrameEvent evt) {
            }

            public void internalFrameIconified(javax.swing.event.InternalFrameEvent evt) {
            }

            public void internalFrameOpened(javax.swing.event.InternalFrameEvent evt) {
            }
        });

        pack();
    }

    private void formInternalFrameClosing(javax.swing.event.InternalFrameEvent evt) {

        JSONObject settings = belvoRoPanel.getSettings();
        this.E = 0;
        if (this.isMaximum()) {
            this.E = 1;
        }
        settings.put("E", E);
        // Bounds are saved only when not maximized, so a maximized frame keeps its last normal
        // position and size for the next opening.
        if (this.E == 0) {
            settings.put("X", (int) this.getLocation().getX());
            settings.put("Y", (int) this.getLocation().getY());
            settings.put("W", this.getWidth());
            settings.put("H", this.getHeight());
        }

        settings.put("frame_title", tblName);
        Utils.Settings.putSettings(tblName + "_Table_Sql", settings);
        System.gc();
    }
}
