/*
 * Builds resizable internal frames that show an ElneNiaPanel grid for one database table and
 * remember their placement between sessions. The static create factory checks that the table
 * exists and picks a settings-key suffix from the query type. It then reads position, size and a
 * maximized flag stored under table plus suffix, and adds the panel. On closing, the listener
 * writes the panel's settings back under the same key. The maximized flag is a static field shared
 * by all frames.
 */
package ElneNia;

import DataGrid.GridPanel;

import Def.Def;

import Datatable.DbConnection;

import Utils.LngLoader;
import Utils.Settings;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import org.json.simple.JSONObject;

public class QryInternalFrame extends JInternalFrame {

    private ElneNiaPanel elneNiaPanel = null;
    private String tblName = "";
    /**
     * Suffix appended to the table name to form the settings key; create replaces it for the four
     * known query types, so any other type keeps this default.
     */
    private String setUpExt = "_Table_Qry_xxx";

    public ElneNiaPanel getElneNiaPanel() {
        return elneNiaPanel;
    }

    /**
     * Maximized flag, 1 when maximized; static, so every frame shares one value, set by create on
     * load and by the closing handler on save.
     */
    static int E = 0;

    /**
     * Maximizes the frame when the shared flag is positive; a veto from a listener is swallowed
     * and the frame keeps its size.
     */
    public void setState() {
        try {
            if (E > 0) {
                setMaximum(true);
            }
        } catch (PropertyVetoException e) {
        }
    }

    /**
     * Creates new form QryInternalFrame
     */
    public QryInternalFrame(DbConnection con, String table) {
        // The connection and table arguments are not used here; create fills tblName and the panel
        // after construction.
        System.gc();
        initComponents();
    }

    public static QryInternalFrame create(DbConnection con, String table, String dateField, int qryType) {
        try {
            // Returns null without building a frame when the table is missing; if the check itself
            // throws, the error is only logged and the frame is still built.
            if (con.isTableExists(table) == false) {
                return null;
            }
        } catch (SQLException ex) {
            Logger.getLogger(QryInternalFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        QryInternalFrame frame = new QryInternalFrame(con, table);
        switch (qryType) {
            case Def.QYR_TYPE_DRIVER:
                frame.setUpExt = "_Table_Qry_Drv";
                break;
            case Def.QYR_TYPE_VEHICLE:
                frame.setUpExt = "_Table_Qry_Vhc";
                break;
            case Def.QYR_TYPE_PUMP:
                frame.setUpExt = "_Table_Qry_Pmp";
                break;
            case Def.QYR_TYPE_TANK:
                frame.setUpExt = "_Table_Qry_Tnk";
                break;
        }
        frame.tblName = table;
        JSONObject settingsObj = Settings.loadSettingsByName(table + frame.setUpExt);
        // Get table frame settings
        int X = Settings.getInteger(settingsObj, "X", 0);
        int Y = Settings.getInteger(settingsObj, "Y", 0);
        int W = Settings.getInteger(settingsObj, "W", 600);
        int H = Settings.getInteger(settingsObj, "H", 300);
        // With no saved settings the default 1 flags the frame as maximized.
        E = Settings.getInteger(settingsObj, "E", 1);
        // Set table frame settings
        frame.setLocation(X, Y);
        frame.setSize(W, H);
        // Words shown by the grid are translated through LngLoader, falling back to the word
        // itself.
        frame.elneNiaPanel = new ElneNiaPanel(con, table, settingsObj, new GridPanel.Translator() {
            @Override
            public String translate(String word) {
                return LngLoader.getText(word, word);
            }
        }, dateField, qryType);

        frame.elneNiaPanel.updateCols();
        frame.add(frame.elneNiaPanel);
        // Show frame
        frame.setVisible(true);

        return frame;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        addInternalFrameListener(new InternalFrameListener() {
            public void internalFrameActivated(InternalFrameEvent evt) {
            }

            public void internalFrameClosed(InternalFrameEvent evt) {
            }

            public void internalFrameClosing(InternalFrameEvent evt) {
                formInternalFrameClosing(evt);
            }

            public void internalFrameDeactivated(InternalFrameEvent evt) {
            }

            public void internalFrameDeiconified(InternalFrameEvent evt) {
            }

            public void internalFrameIconified(InternalFrameEvent evt) {
            }

            public void internalFrameOpened(InternalFrameEvent evt) {
            }
        });

        pack();
    }

    private void formInternalFrameClosing(InternalFrameEvent evt) {

        // Save table frame settings
        JSONObject settingsObj = elneNiaPanel.getSettings();
        E = 0;
        if (isMaximum()) {
            E = 1;
        }
        settingsObj.put("E", E);
        // Position and size are written only when not maximized, so maximized bounds are never
        // stored as X, Y, W and H.
        if (E == 0) {
            settingsObj.put("X", (int) this.getLocation().getX());
            settingsObj.put("Y", (int) this.getLocation().getY());
            settingsObj.put("W", this.getWidth());
            settingsObj.put("H", this.getHeight());
        }
        settingsObj.put("frame_title", tblName);
        // Saved under the same table-plus-suffix key that create reads from.
        Settings.putSettings(tblName + setUpExt, settingsObj);
        System.gc();

    }

}
