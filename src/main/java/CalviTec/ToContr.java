/*
 * Lists fuel-controller connections as check-box rows in an internal window, lets the user pick
 * one operation, and on a button press runs that operation on each checked row. initPumpsPanel
 * builds one CommGui row per distinct host and port among the pumps DTransfer reports, and
 * restores each row's check from saved settings by row position. The same button first starts the
 * transfer, which saves settings, drops unchecked rows and relabels the button, and then closes
 * the window. Closing, by either path, kills each row still in the panel, and saves the bounds and
 * checks only while saving is still enabled.
 */
package CalviTec;

import Comm.CommGui;

import SoldeVex.DTransfer;

import Def.Def;

import Utils.AbstractSettings;
import Utils.LngLoader;
import Utils.Settings;

import java.awt.Frame;
import java.awt.GridLayout;
import java.beans.PropertyVetoException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.border.BevelBorder;

import org.json.simple.JSONArray;

public class ToContr extends JInternalFrame {
    /**
     * True until StartDataTrafser runs; the action button reads it to choose between starting the
     * transfer and closing the window.
     */
    boolean editState = true;
    /**
     * Set by initPumpsPanel to the DTransfer pump ids, then replaced by a new array whose length
     * is the number of rows added, or null when none; saveSettings uses only that length.
     */
    Integer[] iPumps;
    /**
     * Host of each row added so far, or "_COM_PORT_" for serial pumps; sized to the full pump
     * count but filled only up to the row count, and used with iPorts to find pumps sharing a
     * connection.
     */
    String[] sHosts;
    /**
     * Port paired with sHosts at the same index: the TCP port, or the COM port number for serial
     * pumps.
     */
    Integer[] iPorts;
    ToContrDlgSettings settings;
    /**
     * Reads and writes the window bounds and the per-row check states in the settings group named
     * ToContrDlg; the constructor also applies the saved bounds.
     */
    class ToContrDlgSettings extends AbstractSettings {
        /**
         * Cleared by StartDataTrafser, so later saves, including the one in the closing handler,
         * do nothing.
         */
        public boolean saveSettings = true;
        ToContr parent;
        ToContrDlgSettings(ToContr parent) {
            super("ToContrDlg");

            // Each bound falls back to the frame's current value, which after pack in
            // initComponents is the packed size, so a first run keeps the default layout.
            int X = Settings.getInteger(settingsObj, "X", (int) parent.getLocation().getX());
            int Y = Settings.getInteger(settingsObj, "Y", (int) parent.getLocation().getY());
            int W = Settings.getInteger(settingsObj, "W", parent.getWidth());
            int H = Settings.getInteger(settingsObj, "H", parent.getHeight());
            this.parent = parent;
            // Applied here, so constructing this object is what restores the window geometry.
            parent.setLocation(X, Y);
            parent.setSize(W, H);
        }

        @Override
        public void saveSettings() {
            // Once the transfer starts the panel lacks the unchecked rows and holds the moved
            // button, so saving by index would no longer match rows.
            if (!saveSettings) {
                return;
            }

            settingsObj.put("X", (int) parent.getLocation().getX());
            settingsObj.put("Y", (int) parent.getLocation().getY());
            settingsObj.put("W", parent.getWidth());
            settingsObj.put("H", parent.getHeight());
            // iPumps is null when initPumpsPanel added no rows; then the stored check list is not
            // rewritten.
            if (iPumps != null) {
                int pumpNum = iPumps.length;
                JSONArray array = new JSONArray();
                for (int i = 0; i < pumpNum; i++) {
                    // Component i is row i as created by initPumpsPanel, so entry i lines up with
                    // the index k used when restoring; three rows with only the second checked
                    // store [false, true, false].
                    CommGui cCG = (CommGui) PumpsPanel.getComponent(i);
                    array.add(new Boolean(cCG.getChkBox().isSelected()));
                }
                settingsObj.put("ToPumpsSelected", array);
            }
        }
    }

    public ToContr(Frame parent) {
        initComponents();
        setTitle(LngLoader.getText("MainMenuCommToFuelController", "Set data to fuel controllers"));
        // Built after initComponents so its defaults are the packed bounds, and before
        // initPumpsPanel, which reads the saved check states from it.
        settings = new ToContrDlgSettings(this);
        initPumpsPanel();
    }

    public void initPumpsPanel() {
        iPumps = DTransfer.getPumps();
        int pumpNum = iPumps.length;
        sHosts = new String[pumpNum];
        iPorts = new Integer[pumpNum];
        PumpsPanel.removeAll();
        ((GridLayout) PumpsPanel.getLayout()).setRows(pumpNum < 20 ? 20 : pumpNum);
        JSONArray array = null;
        int PumpSettingNum = 0;
        // A missing or wrongly typed entry leaves array null and PumpSettingNum at 0, so every
        // check stays clear.
        try {
            array = (JSONArray) settings.getSettingsObject().get("ToPumpsSelected");
            if (array != null) {
                PumpSettingNum = array.size();
            }
        } catch (Exception ignore) {
        }
        // k counts rows added; it is the next free slot in sHosts and iPorts and the index into
        // the saved check list.
        int k = 0;
        for (int i = 0; i < pumpNum; i++) {
            DTransfer.FuelPump fPump = DTransfer.getRefuel(iPumps[i].toString());
            String sHost = null;
            int iPort = 0;
            int intfType = fPump.getIntfType();
            // Only TCP and COM pumps get a row; any other interface type is skipped before a slot
            // is used.
            switch (intfType) {
                case Def.DEV_PMP_FUEL_INTF_TCP: // TCP interface
                    sHost = fPump.getHostName();
                    iPort = fPump.getTcpPort();
                    break;
                case Def.DEV_PMP_FUEL_INTF_COM: // COM port interface
                    // Serial pumps share this marker as host, so two of them match only by COM
                    // port number.
                    sHost = "_COM_PORT_";
                    iPort = fPump.getComPort();
                    break;
                default:
                    continue;
            }
            // Only pumps whose DT name equals Def.DEV_PREMISS_DT_NAME are listed.
            if (fPump.getDtName().contentEquals(Def.DEV_PREMISS_DT_NAME)) {
                boolean bFind = false;
                // Linear search over rows already added; a pump on the same host and port as an
                // earlier one gets no row, so pumps 1 and 2 both on host A port 4000 yield one row
                // labelled with pump 1's name.
                for (int j = 0; j < k; j++) {
                    // iPorts[j] is unboxed here, so the test compares port numbers, not Integer
                    // identity.
                    if (sHosts[j].contentEquals(sHost) && (iPorts[j] == iPort)) {
                        bFind = true;
                        break;
                    }
                }
                if (!bFind) {
                    sHosts[k] = sHost;
                    iPorts[k] = iPort;
                    // The selection callback does nothing; the check state is only read when the
                    // transfer starts or settings are saved.
                    CommGui cCG = new CommGui() {
                        @Override
                        public void onSelectChanged(CommGui curCommGui) {}
                    };
                    PumpsPanel.add(cCG);
                    JCheckBox cB = cCG.getChkBox();
                    // Restoring is by position: the k-th row takes the k-th saved value, so if the
                    // pump list changed between runs a check may land on a different pump.
                    if (k < PumpSettingNum) {
                        cB.setSelected((boolean)array.get(k));
                    }
                    cB.setBorder(new BevelBorder(BevelBorder.RAISED));
                    cB.setBorderPainted(true);
                    String sTmp = fPump.getPumpName();
                    cB.setText(sTmp);
                    k++;
                }
            }
        }
        // The new array holds no ids; only its length, the row count, is read afterwards, by
        // saveSettings.
        if (k > 0) {
            iPumps = new Integer[k];
        } else {
            iPumps = null;
        }
    }

    /**
     * Runs the chosen operation on each checked row and switches the window to its stop-and-close
     * state; reached from the action button while editState is true.
     */
    public void StartDataTrafser() {
        editState = false;
        // Saved before any row is removed, so the stored checks reflect the user's full selection.
        settings.saveSettings();
        settings.closeSettings();
        // We have to disable several settings saving mechanisms
        settings.saveSettings = false;
        // Removing a row shifts later rows down one index, so the count is reread and i stepped
        // back to examine the row that moved into slot i; with rows A unchecked and B checked, A
        // is removed and B is handled at index 0.
        int compNum = PumpsPanel.getComponentCount();
        for (int i = 0; i < compNum; i++) {
            CommGui cCG = (CommGui) PumpsPanel.getComponent(i);
            if (!cCG.getChkBox().isSelected()) {
                PumpsPanel.remove(cCG);
                compNum = PumpsPanel.getComponentCount();
                i--;
            } else {
                // The radio buttons share OperButtonGroup, so the first selected one in this order
                // decides the operation, and it is the same for every row.
                if (jPermissionsData.isSelected()) {
                    cCG.exeSendDB(false, 3);
                }
                else if (jNamesData.isSelected()) {
                    cCG.execSendNames();
                }
                else if (jPrntFormData.isSelected()) {
                    cCG.execSendPrntForm();
                }
                else if (jDateTimeData.isSelected()) {
                    cCG.exeSetDT();
                }
            }
        }
        // The button moves into the pump panel below the remaining rows and the operations panel
        // is dropped, so the operation can no longer change; the new label matches the next click
        // going to StopDataTrafser.
        this.remove(jDBSetButton);
        jDBCmdPanel.remove(jDBCmdPanel_1);
        PumpsPanel.add(jDBSetButton);
        jDBSetButton.setText(LngLoader.getText("StopAndCloseDataTransfer", "Stop and close data transfer"));
    }

    /**
     * Closes the window; with saving disabled by StartDataTrafser, the closing handler only kills
     * the rows.
     */
    public void StopDataTrafser() {
        // The closing event, fired first, stops every row's connection.
        try {
            fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            this.setClosed(true);
        } catch (PropertyVetoException ex) {
            // A vetoed close leaves the window open; the exception is logged under the FromContr
            // class's logger name.
            Logger.getLogger(FromContr.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Builds the fixed layout: operation radio buttons at the top, the scrolling pump panel in the
     * centre and the action button at the bottom.
     */
    private void initComponents() {
        OperButtonGroup = new javax.swing.ButtonGroup();
        jDBCmdPanel = new javax.swing.JPanel();
        jDBCmdPanel_1 = new javax.swing.JPanel();
        jPermissionsData = new javax.swing.JRadioButton();
        jNamesData = new javax.swing.JRadioButton();
        jPrntFormData = new javax.swing.JRadioButton();
        jDateTimeData = new javax.swing.JRadioButton();
        jDBCmdPanel_2 = new javax.swing.JPanel();
        jDBScrollPane = new javax.swing.JScrollPane();
        PumpsPanel = new javax.swing.JPanel();
        jDBSetButton = new javax.swing.JButton();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        setFrameIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TransferTo.png"))); // NOI18N
        setVisible(true);
        addInternalFrameListener(new javax.swing.event.InternalFrameListener() {
            public void internalFrameActivated(javax.swing.event.InternalFrameEvent evt) {
            }
            public void internalFrameClosed(javax.swing.event.InternalFrameEvent evt) {
            }
            // Runs both when the user closes the window and when StopDataTrafser fires the event
            // itself.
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

        jDBCmdPanel.setBorder(BorderFactory.createBevelBorder(0));
        jDBCmdPanel.setLayout(new java.awt.BorderLayout());

        jDBCmdPanel_1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(1),LngLoader.getText("CW_Operations","Operations")));
        jDBCmdPanel_1.setLayout(new java.awt.GridLayout(4, 1, 3, 3));

        OperButtonGroup.add(jPermissionsData);
        // One operation is selected from the start, so the if-else chain in StartDataTrafser has a
        // branch to take before the user picks one.
        jPermissionsData.setSelected(true);
        jPermissionsData.setText(LngLoader.getText("CW_SendPermissionData","Send permissions data" ));
        jPermissionsData.setAlignmentY(0.0F);
        jPermissionsData.setBorder(BorderFactory.createBevelBorder(0));
        jPermissionsData.setBorderPainted(true);
        jPermissionsData.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jPermissionsDataStateChanged(evt);
            }
        });
        jPermissionsData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jPermissionsDataActionPerformed(evt);
            }
        });
        jDBCmdPanel_1.add(jPermissionsData);

        OperButtonGroup.add(jNamesData);
        jNamesData.setText(LngLoader.getText("CW_SendNamesData", "Send names"));
        jNamesData.setAlignmentY(0.0F);
        jNamesData.setBorder(BorderFactory.createBevelBorder(0));
        jNamesData.setBorderPainted(true);
        jNamesData.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jNamesDataStateChanged(evt);
            }
        });
        jNamesData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jNamesDataActionPerformed(evt);
            }
        });
        jDBCmdPanel_1.add(jNamesData);

        OperButtonGroup.add(jPrntFormData);
        jPrntFormData.setText(LngLoader.getText("CW_SendPrntFormData", "Send printer form data"));
        jPrntFormData.setAlignmentY(0.0F);
        jPrntFormData.setBorder(BorderFactory.createBevelBorder(0));
        jPrntFormData.setBorderPainted(true);
        jPrntFormData.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jPrntFormDataStateChanged(evt);
            }
        });
        jPrntFormData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jPrntFormDataActionPerformed(evt);
            }
        });
        jDBCmdPanel_1.add(jPrntFormData);

        OperButtonGroup.add(jDateTimeData);
        jDateTimeData.setText(LngLoader.getText("CW_SendDateTimeData", "Send date-time's data"));
        jDateTimeData.setAlignmentY(0.0F);
        jDateTimeData.setBorder(BorderFactory.createBevelBorder(0));
        jDateTimeData.setBorderPainted(true);
        jDateTimeData.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jDateTimeDataStateChanged(evt);
            }
        });
        jDateTimeData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jDateTimeDataActionPerformed(evt);
            }
        });
        jDBCmdPanel_1.add(jDateTimeData);

        jDBCmdPanel.add(jDBCmdPanel_1, java.awt.BorderLayout.PAGE_START);

        jDBCmdPanel_2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(1),
                LngLoader.getText("CW_DataTransfers", "Data transfers")));

        jDBScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jDBScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // The 30-row grid is only the initial shape; initPumpsPanel resets the row count to fit
        // the pumps.
        PumpsPanel.setLayout(new java.awt.GridLayout(30, 1, 3, 3));
        jDBScrollPane.setViewportView(PumpsPanel);

        javax.swing.GroupLayout jDBCmdPanel_2Layout = new javax.swing.GroupLayout(jDBCmdPanel_2);
        jDBCmdPanel_2.setLayout(jDBCmdPanel_2Layout);
        jDBCmdPanel_2Layout.setHorizontalGroup(
            jDBCmdPanel_2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jDBScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 582, Short.MAX_VALUE)
        );
        jDBCmdPanel_2Layout.setVerticalGroup(
            jDBCmdPanel_2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jDBScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 119, Short.MAX_VALUE)
        );

        jDBCmdPanel.add(jDBCmdPanel_2, java.awt.BorderLayout.CENTER);

        jDBSetButton.setText(LngLoader.getText("CW_SendDataToFuelPumps", "Send data to fuel pumps"));
        jDBSetButton.setActionCommand("ReadDatabaseInfo");
        jDBSetButton.setBorder(BorderFactory.createBevelBorder(0));
        jDBSetButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jDBSetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jDBSetButtonActionPerformed(evt);
            }
        });
        jDBCmdPanel.add(jDBSetButton, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jDBCmdPanel, java.awt.BorderLayout.CENTER);

        pack();
    }

    /**
     * These radio-button handlers are left empty; the selected operation is read only when the
     * transfer starts.
     */
    private void jDateTimeDataStateChanged(javax.swing.event.ChangeEvent evt) {
    }

    private void jDateTimeDataActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void jPermissionsDataStateChanged(javax.swing.event.ChangeEvent evt) {
    }

    private void jPermissionsDataActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * One button toggles: the first click starts the transfer and clears editState, and any later
     * click closes the window.
     */
    private void jDBSetButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if (editState) {
            StartDataTrafser();
        } else {
            StopDataTrafser();
        }
    }

    /**
     * The type check skips the action button, which StartDataTrafser moves into this panel next to
     * the rows.
     */
    private void formInternalFrameClosing(javax.swing.event.InternalFrameEvent evt) {
        for (java.awt.Component c : PumpsPanel.getComponents()) {
            if (c instanceof CommGui) {
                CommGui cCG = (CommGui) c;
                cCG.kill();
            }
        }
        // True only if the transfer never started; otherwise StartDataTrafser has already saved
        // and closed the settings.
        if (settings.saveSettings) {
            settings.saveSettings();
            settings.closeSettings();
        }
        // Only a request; the JVM is free to ignore it.
        System.gc();
    }

    private void jNamesDataStateChanged(javax.swing.event.ChangeEvent evt) {
    }

    private void jNamesDataActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void jPrntFormDataStateChanged(javax.swing.event.ChangeEvent evt) {
    }

    private void jPrntFormDataActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Makes the four operation radio buttons mutually exclusive.
     */
    private javax.swing.ButtonGroup OperButtonGroup;
    /**
     * Holds one CommGui row per distinct connection, plus the action button once the transfer
     * starts.
     */
    private javax.swing.JPanel PumpsPanel;
    private javax.swing.JPanel jDBCmdPanel;
    private javax.swing.JPanel jDBCmdPanel_1;
    private javax.swing.JPanel jDBCmdPanel_2;
    private javax.swing.JScrollPane jDBScrollPane;
    private javax.swing.JButton jDBSetButton;
    private javax.swing.JRadioButton jDateTimeData;
    private javax.swing.JRadioButton jNamesData;
    private javax.swing.JRadioButton jPermissionsData;
    private javax.swing.JRadioButton jPrntFormData;
}
