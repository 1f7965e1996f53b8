/*
 * A Swing internal frame where the user picks what to read from fuel controllers (refuel records,
 * permissions or names), checks the devices to read from, sets a date-time or record-number range,
 * and starts one transfer per checked device through its CommGui row. The constructor builds the
 * widgets, restores the frame geometry and filter values from the stored settings, shows the
 * filter widgets that match the selected filter, and fills the device list for the selected
 * operation. The first click of jDBGetButton saves the settings and turns off further saving. It
 * then drops the unchecked rows, starts execGetNames or execGetDB on each remaining row, and
 * strips the frame down to the device list and a stop button. The next click closes the frame, and
 * the closing handler kills every CommGui row. editState and settings.saveSettingsEnabled carry
 * this start/stop state between the handlers.
 */
package CalviTec;

import Comm.CommGui;

import SoldeVex.DTransfer;

import DateTime.JDateTimePicker;

import Def.Def;

import Utils.AbstractSettings;
import Utils.LngLoader;
import Utils.Settings;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.beans.PropertyVetoException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.border.TitledBorder;

import org.json.simple.JSONArray;

public class FromContr extends javax.swing.JInternalFrame
{
    /**
     * Used both to write and to read the stored date-time filters, so a change here makes older
     * stored values fail to parse; ReadDateTime ignores that failure and leaves the picker at its
     * initial value.
     */
    private static final String TIME_FORMAT = "yyyy.MM.dd. HH:mm:ss";
    /**
     * Filled from DTransfer.getPumps() by both list builders; initPumpsPanelDevices later replaces
     * it, so its content depends on the last mode built.
     */
    Integer[]   iPumps;
    /**
     * Parallel to iPorts, sized to the pump count; only the first k entries from
     * initPumpsPanelDevices are filled, each a distinct host/port pair already shown as a row.
     */
    String[]    sHosts;
    Integer[]   iPorts;

    /**
     * True once construction finishes and false after StartDataTrafser, so
     * jDBGetButtonActionPerformed runs start on the first click and stop on every later one.
     */
    boolean     editState;
    boolean transfStarted = false;
    FromContrDlgSettings settings;
    
    /**
     * Stores and restores this frame's geometry, divider, filter values and refuel-mode pump
     * checks under the "FromContrDlg" settings key. It must be created after initComponents,
     * because its constructor reads and sets the outer frame's widgets.
     */
    class FromContrDlgSettings extends AbstractSettings
    {
        /**
         * When false, saveSettings still records position and size but leaves every other stored
         * value as it was. StartDataTrafser clears it after its own save, so the closing handler
         * does not save again.
         */
        public boolean saveSettingsEnabled = true;
        FromContr parent;
        /**
         * Each stored value falls back to the widget's current state, so on a first run with
         * nothing stored the layout from initComponents and pack is kept as is. parent and
         * FromContr.this are the same frame when built from the FromContr constructor.
         */
        FromContrDlgSettings(FromContr parent)
        {
            super("FromContrDlg");
            int X   = Settings.getInteger(settingsObj, "X", (int)parent.getLocation().getX());
            int Y   = Settings.getInteger(settingsObj, "Y", (int)parent.getLocation().getY());
            int W   = Settings.getInteger(settingsObj, "W", parent.getWidth());
            int H   = Settings.getInteger(settingsObj, "H", parent.getHeight());
            // The default is the divider position from initComponents (300) unless a stored "DL"
            // exists.
            int DL  = Settings.getInteger(settingsObj, "DL",FromContr.this.SplitPane.getDividerLocation());
            int CW  = Settings.getInteger(settingsObj, "CW",FromContr.this.jDBFilterPanel.getWidth());
            
            this.parent = parent;
            
            parent.setLocation(X, Y);
            parent.setSize(W, H);
            FromContr.this.SplitPane.setDividerLocation(DL);
            // Only the width is restored; the height is left to the split pane's layout.
            FromContr.this.jDBFilterPanel.setSize(CW, FromContr.this.jDBFilterPanel.getHeight());

            // The empty default makes ReadDateTime skip the picker, so it keeps its own initial
            // value.
            String sTmp = Settings.getString(settingsObj, "DBDateTimeFilterFrom","");
            ReadDateTime(sTmp, FromContr.this.jDBFromDateTimePicker);

            sTmp = Settings.getString(settingsObj, "DBDateTimeFilterTo","");
            ReadDateTime(sTmp, FromContr.this.jDBToDateTimePicker);

            // The defaults 0 and 9999999 give a wide record range on a first run; the values are
            // written as text into the fields, not set as numbers.
            int iTmp = Settings.getInteger(settingsObj, "DBRecNumFilterFrom",0);
            FromContr.this.jDBFromRecNum.getTextField().setText(""+iTmp);

            iTmp = Settings.getInteger(settingsObj, "DBRecNumFilterTo",9999999);
            FromContr.this.jDBToRecNum.getTextField().setText(""+iTmp);
        }
        /**
         * Parses Val with TIME_FORMAT in the default time zone and copies it into the picker. A
         * null, empty or unparsable value leaves the picker untouched, so no exception reaches the
         * constructor.
         */
        void ReadDateTime(String Val,JDateTimePicker jDTP)
        {
            if(Val != null && Val.length() > 0)   
            {            
                Calendar NewCal = Calendar.getInstance();
                DateFormat Df = new SimpleDateFormat(TIME_FORMAT);
                try {
                    // The parsed Date's milliseconds go into a fresh Calendar, so the picker gets
                    // an independent Calendar.
                    NewCal.setTimeInMillis(Df.parse(Val).getTime());
                } catch (ParseException ex) {
                    return;
                }
                jDTP.setCurrent(NewCal);
            }
        }
        /**
         * The reverse of ReadDateTime: it formats the picker's current time with TIME_FORMAT under
         * sName, dropping milliseconds, so reading it back restores the value to the second.
         */
        void WriteDateTime(String sName,JDateTimePicker jDTP )
        {
            Calendar NewCal = jDTP.getCurrent();
            DateFormat Df = new SimpleDateFormat(TIME_FORMAT);
            String sTmp= Df.format(new Date(NewCal.getTimeInMillis()));
            settingsObj.put(sName,sTmp);            
        }
        /**
         * Geometry is stored first and unconditionally, so the frame's position and size are kept
         * even when the rest is frozen by saveSettingsEnabled.
         */
        @Override 
        public void saveSettings()
        {
            settingsObj.put("X",(int)parent.getLocation().getX());
            settingsObj.put("Y", (int)parent.getLocation().getY());
            settingsObj.put("W", parent.getWidth());
            settingsObj.put("H", parent.getHeight());
            
            if(!saveSettingsEnabled) return;
           
            // The divider location and filter panel width are read back by the constructor as "DL"
            // and "CW".
            settingsObj.put("DL", FromContr.this.SplitPane.getDividerLocation());
            settingsObj.put("CW", FromContr.this.jDBFilterPanel.getWidth());
            // Pump checks are stored only in refuel mode, because only initPumpsPanelPumps reads
            // them back. This way the device rows of permissions or names mode never overwrite
            // them.
            if(FromContr.this.jRefuelData.isSelected())
            {
                JSONArray array = new JSONArray();
                // Entries are stored in row order and restored by position, so if the pump list
                // changes between runs the stored checks shift onto different pumps.
                for ( int i = 0; i < FromContr.this.PumpsPanel.getComponentCount(); i++)
                {
                    // The cast requires every child of PumpsPanel to be a CommGui. That holds
                    // until StartDataTrafser adds jDBGetButton, and by then saveSettingsEnabled is
                    // false, so this loop is not reached.
                    CommGui cCG = (CommGui)FromContr.this.PumpsPanel.getComponent(i);
                    array.add( new Boolean(cCG.getChkBox().isSelected()));    
                }
                settingsObj.put("FromPumpsSelected",array);
            }
            
            // Both the date-time and record-number ranges are written whichever filter is active,
            // so switching filter later still finds the last values.
            WriteDateTime("DBDateTimeFilterFrom", FromContr.this.jDBFromDateTimePicker);
            WriteDateTime("DBDateTimeFilterTo", FromContr.this.jDBToDateTimePicker);
            
            settingsObj.put("DBRecNumFilterFrom", FromContr.this.jDBFromRecNum.getIntVal());
            settingsObj.put("DBRecNumFilterTo", FromContr.this.jDBToRecNum.getIntVal());
        }
    }
    
    /**
     * In permissions mode, checking one row unchecks all the others, so at most one device is
     * read. Unchecking a row, or any change in refuel or names mode, returns at once and allows
     * several checked rows.
     */
    private void onCommGuiSelectChanged(CommGui curCommGui)
    {
        if(!jPermissionsData.isSelected()) return;
        if(!curCommGui.getChkBox().isSelected()) return;
            
        int compNum = PumpsPanel.getComponentCount();
        for(int i = 0; i < compNum;i++)
        {
            CommGui cCG = (CommGui)PumpsPanel.getComponent(i);
            // This compares references, so only the row that raised the event keeps its check.
            if(!(cCG == curCommGui))
            cCG.getChkBox().setSelected(false);
        }
    }
    
    /**
     * Blocks the calling thread for msTime milliseconds; if interrupted, it logs the exception and
     * returns early instead of propagating it.
     */
    public void mySleep(int msTime)
    {
        try {
            Thread.sleep(msTime);
        } catch (InterruptedException ex) {
            Logger.getLogger(FromContr.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * The order is required. initComponents creates the widgets that the settings constructor
     * reads. The filter panel is arranged next, for the filter radio selected at that point. The
     * device list is built last, so initPumpsPanelPumps can apply the stored pump checks.
     */
    public FromContr(Frame parent) 
    {
        initComponents();
        setTitle(LngLoader.getText("MainMenuCommFromFuelController", "Get data from fuel controllers"));
        settings = new FromContrDlgSettings(this);
        jUseDateTimeFilterStateSetted();
        initPumpsPanel();
        editState       = true;
    }
    
    
    /**
     * Rebuilds the device list from scratch for the selected operation. Permissions and names
     * share the device list. If no operation radio were selected, the panel would stay empty.
     */
    public void initPumpsPanel()
    {
        PumpsPanel.removeAll();
        if(jRefuelData.isSelected())
            initPumpsPanelPumps();
        else if(jPermissionsData.isSelected())
            initPumpsPanelDevices();     
        else if(jNamesData.isSelected())
            initPumpsPanelDevices();     
       
        PumpsPanel.repaint();
    }
    
    /**
     * Adds one CommGui row per pump whose data type name is not DEV_PREMISS_DT_NAME, which is
     * exactly the set initPumpsPanelDevices leaves out. Each row's check is taken from the stored
     * "FromPumpsSelected" array by position.
     */
    public void initPumpsPanelPumps()
    {
        iPumps = DTransfer.getPumps();
        
        int pumpNum = iPumps.length;
        ((GridLayout)PumpsPanel.getLayout()).setRows(pumpNum < 20? 20 : pumpNum);
        JSONArray array = null;
        int PumpSettingNum = 0;
        try
        {
            // Any failure reading the stored array, such as a value of another type, is swallowed
            // and leaves PumpSettingNum at 0, so no stored checks are applied.
            array = (JSONArray)settings.getSettingsObject().get("FromPumpsSelected");
            if(array != null) PumpSettingNum = array.size();
        } catch(Exception ex){}
        // j counts only the rows actually added, so skipped pumps do not use up stored entries.
        // With pumps A, B (skipped) and C, A gets entry 0 and C gets entry 1.
        int j=0;
        for(int i=0; i<pumpNum; i++)
        {
            DTransfer.FuelPump fPump = DTransfer.getRefuel(iPumps[i].toString());
            if(fPump.getDtName().contentEquals(Def.DEV_PREMISS_DT_NAME)) continue;
            CommGui cCG = new CommGui()
            {
                @Override
                public void onSelectChanged(CommGui curCommGui)
                {
                    FromContr.this.onCommGuiSelectChanged(curCommGui);
                }
            };
            PumpsPanel.add(cCG);
            
            JCheckBox cB = cCG.getChkBox();
            // Rows beyond the stored array keep CommGui's default check state, and extra stored
            // entries are ignored.
            if(j < PumpSettingNum) cB.setSelected((Boolean)array.get(j));
            cB.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
            cB.setBorderPainted(true);
            
            String sTmp = fPump.getPumpName();
            cB.setText(sTmp);
            j++;
        }
    }
    
    /**
     * Adds one row per distinct host/port pair among pumps whose data type name is
     * DEV_PREMISS_DT_NAME and whose interface is TCP or COM. Several pumps behind one controller
     * therefore appear once, labelled with the name of the first such pump.
     */
    public void initPumpsPanelDevices()
    {
        iPumps = DTransfer.getPumps();
        int pumpNum = iPumps.length;
        // Sized to the pump count, the largest possible number of distinct pairs; k tracks how
        // many are filled.
        sHosts = new String[pumpNum];
        iPorts = new Integer[pumpNum];
        
        ((GridLayout)PumpsPanel.getLayout()).setRows(pumpNum < 20? 20 : pumpNum);
        int k=0;
        for(int i=0; i<pumpNum; i++)
        {
            DTransfer.FuelPump fPump = DTransfer.getRefuel(iPumps[i].toString());
            String sHost = null;
            int    iPort = 0;
            int intfType = fPump.getIntfType();
            
            if(intfType == Def.DEV_PMP_FUEL_INTF_TCP)
            {
                sHost = fPump.getHostName();
                iPort = fPump.getTcpPort();
            }else if(intfType == Def.DEV_PMP_FUEL_INTF_COM)
            {
                // COM pumps get this fixed host marker, so they are told apart by COM port number
                // alone within the same list as TCP pairs.
                sHost = "_COM_PORT_";
                iPort = fPump.getComPort();
            }
            else continue;
            // This keeps only the DEV_PREMISS_DT_NAME type, the opposite of the test in
            // initPumpsPanelPumps.
            if(!fPump.getDtName().contentEquals(Def.DEV_PREMISS_DT_NAME)) continue;
            
            // only one entry per distinct host/port pair
            boolean bFind = false;
            // Linear scan over the pairs accepted so far. For example, three pumps on one host at
            // port 5000 and one at port 5001 give two rows.
            for(int j=0; j<k;j++)
            {
                if(sHosts[j].contentEquals(sHost) && 
                        iPorts[j].intValue() ==  iPort)
                {
                    bFind = true;
                    break;
                }
            }
            if(bFind) continue;
            sHosts[k] = sHost;
            iPorts[k] = iPort;
            k++;
            
            CommGui cCG = new CommGui()
            {
                @Override
                public void onSelectChanged(CommGui curCommGui)
                {
                    FromContr.this.onCommGuiSelectChanged(curCommGui);
                }
            };
            PumpsPanel.add(cCG);
            JCheckBox cB = cCG.getChkBox(); 
            cB.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
            cB.setBorderPainted(true);
            
            String sTmp = fPump.getPumpName();
            cB.setText(sTmp);
        }
        // After the loop, iPumps no longer holds pump numbers: it becomes an array of k null
        // elements, or null when no device qualified.
        if(k > 0)
            iPumps = new Integer[k];
        else
            iPumps = null;
    }
    
    /**
     * Runs once, on the first button click. It freezes the settings, starts a transfer on each
     * checked row, and turns the frame into a progress view with a stop button.
     */
    public void StartDataTrafser()
    {
        editState       = false;
        // Saving happens here, while PumpsPanel still holds only CommGui rows (saveSettings casts
        // each child). Saving is then disabled, so the later close does not overwrite these
        // values.
        settings.saveSettings();
        settings.closeSettings();
        settings.saveSettingsEnabled = false;
        int     compNum;

        compNum = PumpsPanel.getComponentCount();
        // Unchecked rows are removed during the loop. The count is refreshed and i is stepped
        // back, so the row that shifts into slot i is not skipped. With [A unchecked, B checked],
        // A is removed at i=0, i becomes 0 again, and B is started.
        for( int i = 0; i < compNum; i++)
        {
            CommGui cCG = (CommGui)PumpsPanel.getComponent(i);

            if(!cCG.getChkBox().isSelected())
            {
                PumpsPanel.remove(cCG);
                compNum = PumpsPanel.getComponentCount();
                i--;
            }
            else if(jNamesData.isSelected())
                cCG.execGetNames();
            else if(jUseDateTimeFilter.isSelected())
                cCG.execGetDB(  jRefuelData.isSelected(),
                                jUseFastSearch.isSelected(),
                                jGetAllData.isSelected(),
                                jDBFromDateTimePicker.getCurrent(), 
                                jDBToDateTimePicker.getCurrent()
                                );
            else if(jUseRecNoFilter.isSelected())
                cCG.execGetDB(  jRefuelData.isSelected(),
                                jUseFastSearch.isSelected(),
                                jGetAllData.isSelected(),
                                jDBFromRecNum.getIntVal(), 
                                jDBToRecNum.getIntVal()
                                );
        }
        // The operation choices and the whole filter pane are removed, and the button moves into
        // the device list below the rows. Its new label and editState being false make the next
        // click stop the transfer.
        jFilterPanel.remove(jDBGetButton);
        SplitPane.remove(jDBFilterPanel);
        jDBCmdPanel.remove(jDBCmdPanel_1);
        PumpsPanel.add(jDBGetButton);
        jDBGetButton.setText(LngLoader.getText("StopAndCloseDataTransfer", "Stop and close data transfer"));
        transfStarted = true;
    }

    /**
     * The closing event is fired explicitly, so formInternalFrameClosing kills the rows before
     * setClosed closes the frame. If the close is vetoed, the veto is logged and the frame stays
     * open.
     */
    public void StopDataTrafser()
    {
        try {
            fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            setClosed(true);
        } catch (PropertyVetoException ex) {
            Logger.getLogger(FromContr.class.getName()).log(Level.SEVERE, null, ex);
        }
    
    }
    
    
    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        OperButtonGroup = new javax.swing.ButtonGroup();
        DBFilterButtonGroup1 = new javax.swing.ButtonGroup();
        jPanel_01 = new javax.swing.JPanel();
        SplitPane = new javax.swing.JSplitPane();
        jDBCmdPanel = new javax.swing.JPanel();
        jDBCmdPanel_1 = new javax.swing.JPanel();
        jRefuelData = new javax.swing.JRadioButton();
        jPermissionsData = new javax.swing.JRadioButton();
        jNamesData = new javax.swing.JRadioButton();
        jDBCmdPanel_2 = new javax.swing.JPanel();
        jDBScrollPane = new javax.swing.JScrollPane();
        PumpsPanel = new javax.swing.JPanel();
        jDBFilterPanel = new javax.swing.JPanel();
        jDBFilterPanel_1 = new javax.swing.JPanel();
        jDBFilterPanel1_1 = new javax.swing.JPanel();
        jUseDateTimeFilter = new javax.swing.JRadioButton();
        jUseRecNoFilter = new javax.swing.JRadioButton();
        jUseFastSearch = new javax.swing.JCheckBox();
        jGetAllData = new javax.swing.JCheckBox();
        jFilterPanel = new javax.swing.JPanel();
        jFilterPanel_1 = new javax.swing.JPanel();
        jDBFromDateTimePicker = new DateTime.JDateTimePicker();
        jDBToDateTimePicker = new DateTime.JDateTimePicker();
        jDBFromRecNum = new DateTime.JIntField();
        jDBToRecNum = new DateTime.JIntField();
        jDBGetButton = new javax.swing.JButton();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // The frame icon is loaded from the classpath resource /res/TransferFrom.png.
        setFrameIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TransferFrom.png"))); // NOI18N
        setVisible(true);
        // Only the closing event is handled; it kills running transfers and saves the settings.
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

        jPanel_01.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jPanel_01.setLayout(new java.awt.BorderLayout());

        // This is only the initial divider position; the settings constructor replaces it with any
        // stored "DL".
        SplitPane.setDividerLocation(300);

        jDBCmdPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jDBCmdPanel.setLayout(new java.awt.BorderLayout());

        jDBCmdPanel_1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED), LngLoader.getText("CR_Operations", "Operations")));
        jDBCmdPanel_1.setLayout(new java.awt.GridLayout(3, 1, 3, 3));

        OperButtonGroup.add(jRefuelData);
        // Refuel is the initial operation, so the constructor builds the pump list rather than the
        // device list.
        jRefuelData.setSelected(true);
        jRefuelData.setText(LngLoader.getText("CR_GetRefuelData", "Get refuel's data"));
        jRefuelData.setAlignmentY(0.0F);
        jRefuelData.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jRefuelData.setBorderPainted(true);
        jRefuelData.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jRefuelDataStateChanged(evt);
            }
        });
        jRefuelData.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRefuelDataActionPerformed(evt);
            }
        });
        jDBCmdPanel_1.add(jRefuelData);

        OperButtonGroup.add(jPermissionsData);
        jPermissionsData.setText(LngLoader.getText("CR_GetPermissionData", "Get permissions data"));
        jPermissionsData.setAlignmentY(0.0F);
        jPermissionsData.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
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
        jNamesData.setText(LngLoader.getText("CR_GetNamesData", "Get names"));
        jNamesData.setAlignmentY(0.0F);
        jNamesData.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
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

        jDBCmdPanel.add(jDBCmdPanel_1, java.awt.BorderLayout.PAGE_START);

        jDBCmdPanel_2.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED), LngLoader.getText("CW_DataTransfers", "Data transfers")));

        jDBScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jDBScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // The 30 rows here are replaced by setRows in whichever list builder runs.
        PumpsPanel.setLayout(new java.awt.GridLayout(30, 1, 3, 3));
        jDBScrollPane.setViewportView(PumpsPanel);

        javax.swing.GroupLayout jDBCmdPanel_2Layout = new javax.swing.GroupLayout(jDBCmdPanel_2);
        jDBCmdPanel_2.setLayout(jDBCmdPanel_2Layout);
        jDBCmdPanel_2Layout.setHorizontalGroup(
            jDBCmdPanel_2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jDBScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 283, Short.MAX_VALUE)
        );
        jDBCmdPanel_2Layout.setVerticalGroup(
            jDBCmdPanel_2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jDBScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 251, Short.MAX_VALUE)
        );

        jDBCmdPanel.add(jDBCmdPanel_2, java.awt.BorderLayout.CENTER);

        SplitPane.setLeftComponent(jDBCmdPanel);

        jDBFilterPanel.setLayout(new java.awt.BorderLayout());

        jDBFilterPanel_1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jDBFilterPanel_1.setLayout(new java.awt.BorderLayout());

        jDBFilterPanel1_1.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED), LngLoader.getText("CR_Filters", "Filters")));
        jDBFilterPanel1_1.setLayout(new java.awt.GridLayout(4, 1, 3, 3));

        DBFilterButtonGroup1.add(jUseDateTimeFilter);
        // The date-time filter is selected at start, so the constructor shows the date-time
        // pickers.
        jUseDateTimeFilter.setSelected(true);
        jUseDateTimeFilter.setText(LngLoader.getText("CR_UseDateTimeFilter", "Use date time filter"));
        jUseDateTimeFilter.setAlignmentY(0.0F);
        jUseDateTimeFilter.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jUseDateTimeFilter.setBorderPainted(true);
        jUseDateTimeFilter.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jUseDateTimeFilterStateChanged(evt);
            }
        });
        jDBFilterPanel1_1.add(jUseDateTimeFilter);

        DBFilterButtonGroup1.add(jUseRecNoFilter);
        jUseRecNoFilter.setText(LngLoader.getText("CR_UseRecordNumberFilter", "Use record number filter"));
        jUseRecNoFilter.setAlignmentY(0.0F);
        jUseRecNoFilter.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jUseRecNoFilter.setBorderPainted(true);
        jUseRecNoFilter.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jUseRecNoFilterStateChanged(evt);
            }
        });
        jDBFilterPanel1_1.add(jUseRecNoFilter);

        // Fast search starts checked; the refuel handler rechecks it and the permissions handler
        // clears it.
        jUseFastSearch.setSelected(true);
        jUseFastSearch.setText(LngLoader.getText("CR_UseFastSearch", "Use fast search"));
        jUseFastSearch.setAlignmentY(0.0F);
        jUseFastSearch.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jUseFastSearch.setBorderPainted(true);
        jDBFilterPanel1_1.add(jUseFastSearch);

        jGetAllData.setText(LngLoader.getText("CR_GetAllData", "Get all (invalid) data"));
        jGetAllData.setAlignmentY(0.0F);
        jGetAllData.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jGetAllData.setBorderPainted(true);
        jDBFilterPanel1_1.add(jGetAllData);

        jDBFilterPanel_1.add(jDBFilterPanel1_1, java.awt.BorderLayout.PAGE_START);

        jFilterPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED), LngLoader.getText("CR_Filter", "Filter")));

        // All four range widgets are added below, but jUseDateTimeFilterStateSetted soon empties
        // this panel, sets 2 rows, and keeps only the pair for the active filter.
        jFilterPanel_1.setLayout(new java.awt.GridLayout(4, 1, 3, 3));

        jDBFromDateTimePicker.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED), LngLoader.getText("CR_From", "From:")));
        jFilterPanel_1.add(jDBFromDateTimePicker);

        jDBToDateTimePicker.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED), LngLoader.getText("CR_To", "To:")));
        jFilterPanel_1.add(jDBToDateTimePicker);

        jDBFromRecNum.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED), LngLoader.getText("CR_From", "From:")));
        jFilterPanel_1.add(jDBFromRecNum);

        jDBToRecNum.setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED), LngLoader.getText("CR_To", "To:")));
        jFilterPanel_1.add(jDBToRecNum);

        jDBGetButton.setText(LngLoader.getText("CR_GetDataFromFuelPumps", "Get data from fuel pumps"));
        jDBGetButton.setActionCommand("ReadDatabaseInfo");
        jDBGetButton.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jDBGetButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jDBGetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jDBGetButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jFilterPanelLayout = new javax.swing.GroupLayout(jFilterPanel);
        jFilterPanel.setLayout(jFilterPanelLayout);
        // The button spans the filter pane's width under the range widgets, until StartDataTrafser
        // moves it into the device list.
        jFilterPanelLayout.setHorizontalGroup(
            jFilterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jFilterPanel_1, javax.swing.GroupLayout.DEFAULT_SIZE, 272, Short.MAX_VALUE)
            .addComponent(jDBGetButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jFilterPanelLayout.setVerticalGroup(
            jFilterPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jFilterPanelLayout.createSequentialGroup()
                .addComponent(jFilterPanel_1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, Short.MAX_VALUE)
                .addComponent(jDBGetButton, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        jDBFilterPanel_1.add(jFilterPanel, java.awt.BorderLayout.CENTER);

        jDBFilterPanel.add(jDBFilterPanel_1, java.awt.BorderLayout.CENTER);

        SplitPane.setRightComponent(jDBFilterPanel);

        jPanel_01.add(SplitPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel_01, java.awt.BorderLayout.CENTER);

        // pack sets a preferred size that the settings constructor then overrides with any stored
        // size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A button's ChangeListener fires on every model change, including rollover and press, so this
     * rebuild runs often. It is harmless because it always produces the same two widgets for the
     * selected filter.
     */
    private void jUseDateTimeFilterStateChanged(javax.swing.event.ChangeEvent evt)//GEN-FIRST:event_jUseDateTimeFilterStateChanged
    {//GEN-HEADEREND:event_jUseDateTimeFilterStateChanged
        jUseDateTimeFilterStateSetted();
    }//GEN-LAST:event_jUseDateTimeFilterStateChanged

    private void jUseRecNoFilterStateChanged(javax.swing.event.ChangeEvent evt)//GEN-FIRST:event_jUseRecNoFilterStateChanged
    {//GEN-HEADEREND:event_jUseRecNoFilterStateChanged
        jUseDateTimeFilterStateSetted();
    }//GEN-LAST:event_jUseRecNoFilterStateChanged

    /**
     * The confirmation appears on every click while "get all" is checked, including the stop
     * click, where answering No leaves the transfer running.
     */
    private void jDBGetButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jDBGetButtonActionPerformed
    {//GEN-HEADEREND:event_jDBGetButtonActionPerformed
        if(jGetAllData.isSelected())
        {
            String sTmp = LngLoader.getText("FromContrGetAllData", "Put all damaged data into active database ?");
            // With a null parent, the dialog is not tied to this frame.
            int reply = JOptionPane.showConfirmDialog(null, sTmp, "", JOptionPane.YES_NO_OPTION);
            if (reply != JOptionPane.YES_OPTION)
            {
                return;
            }
        }
        if(editState)
            StartDataTrafser();
        else
            StopDataTrafser();
    }//GEN-LAST:event_jDBGetButtonActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing
    {//GEN-HEADEREND:event_formWindowClosing
    }//GEN-LAST:event_formWindowClosing

    private void jRefuelDataStateChanged(javax.swing.event.ChangeEvent evt)//GEN-FIRST:event_jRefuelDataStateChanged
    {//GEN-HEADEREND:event_jRefuelDataStateChanged
    }//GEN-LAST:event_jRefuelDataStateChanged

    private void jPermissionsDataStateChanged(javax.swing.event.ChangeEvent evt)//GEN-FIRST:event_jPermissionsDataStateChanged
    {//GEN-HEADEREND:event_jPermissionsDataStateChanged
    }//GEN-LAST:event_jPermissionsDataStateChanged

    /**
     * Undoes the locks set by permissions mode and turns the date-time filter and fast search back
     * on. The 0 to 999999999 range that permissions mode wrote into the record fields stays in
     * place.
     */
    private void jRefuelDataActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jRefuelDataActionPerformed
    {//GEN-HEADEREND:event_jRefuelDataActionPerformed
        jUseRecNoFilter.setEnabled(true);
        jUseDateTimeFilter.setEnabled(true);
        // Selecting the radio triggers its ChangeListener, which swaps the date-time pickers back
        // into the filter panel.
        jUseDateTimeFilter.setSelected(true);
        jDBFromRecNum.setEnabled(true);
        jDBToRecNum.setEnabled(true);
        jDBFromRecNum.getTextField().setEditable(true);
        jDBToRecNum.getTextField().setEditable(true);
        jUseFastSearch.setSelected(true);
        // Rebuilding the list restores pump checks from the last saved settings, not from the rows
        // just shown.
        initPumpsPanel();
    }//GEN-LAST:event_jRefuelDataActionPerformed

    /**
     * Forces the record-number filter over the whole range 0 to 999999999 and locks it, with the
     * date-time filter disabled and fast search off.
     */
    private void jPermissionsDataActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jPermissionsDataActionPerformed
    {//GEN-HEADEREND:event_jPermissionsDataActionPerformed
        // Selecting the record-number radio fires its ChangeListener, which shows the record
        // fields before they are filled and locked.
        jUseRecNoFilter.setSelected(true);
        jUseRecNoFilter.setEnabled(true);
        jUseDateTimeFilter.setEnabled(false);
        jDBFromRecNum.getTextField().setText("0");
        jDBToRecNum.getTextField().setText("999999999");
        jDBFromRecNum.setEnabled(false);
        jDBToRecNum.setEnabled(false);
        jDBFromRecNum.getTextField().setEditable(false);
        jDBToRecNum.getTextField().setEditable(false);
        jUseFastSearch.setSelected(false);
        initPumpsPanel();
    }//GEN-LAST:event_jPermissionsDataActionPerformed

    /**
     * Kills every CommGui row, whether or not its transfer was started. The instanceof test is
     * needed because after start jDBGetButton also sits in PumpsPanel. Settings are saved only if
     * no transfer was started, since StartDataTrafser has already saved them.
     */
    private void formInternalFrameClosing(javax.swing.event.InternalFrameEvent evt)//GEN-FIRST:event_formInternalFrameClosing
    {//GEN-HEADEREND:event_formInternalFrameClosing
        for( Component c: PumpsPanel.getComponents())
        {
            if(c instanceof CommGui)
            {
                CommGui cCG = (CommGui)c;
                cCG.kill();
            }
        }
        if(settings.saveSettingsEnabled)
        {
            settings.saveSettings();
            settings.closeSettings();    
        }
        // This only asks the JVM to collect; it does not guarantee the killed rows are freed.
        System.gc();
    }//GEN-LAST:event_formInternalFrameClosing

    private void jNamesDataStateChanged(javax.swing.event.ChangeEvent evt)//GEN-FIRST:event_jNamesDataStateChanged
    {//GEN-HEADEREND:event_jNamesDataStateChanged
        jPermissionsDataStateChanged(evt);
    }//GEN-LAST:event_jNamesDataStateChanged

    private void jNamesDataActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jNamesDataActionPerformed
    {//GEN-HEADEREND:event_jNamesDataActionPerformed
        // Names mode reuses the permissions setup, with the same locked range and device list;
        // only StartDataTrafser treats it differently, by calling execGetNames.
        jPermissionsDataActionPerformed(evt);
    }//GEN-LAST:event_jNamesDataActionPerformed

    /**
     * Shows only the pair of range widgets that matches the selected filter radio and retitles the
     * filter pane. The cast relies on the TitledBorder set on jFilterPanel in initComponents.
     */
    private void jUseDateTimeFilterStateSetted()
    {
        jFilterPanel_1.removeAll();
        ((GridLayout)jFilterPanel_1.getLayout()).setRows(2);
        if(jUseDateTimeFilter.isSelected())
        {
            jFilterPanel_1.add(jDBFromDateTimePicker);
            jFilterPanel_1.add(jDBToDateTimePicker);
            ((TitledBorder)jFilterPanel.getBorder()).setTitle(LngLoader.getText("CR_DateTimeFilter", "Date time filters"));
                        
        }
        else if(jUseRecNoFilter.isSelected())
        {
            jFilterPanel_1.add(jDBFromRecNum);
            jFilterPanel_1.add(jDBToRecNum);
            ((TitledBorder)jFilterPanel.getBorder()).setTitle(LngLoader.getText("CR_RecordNumberFilter", "Record number filters"));
        }
        // Hiding and reshowing the panel forces it to be laid out and painted again with the
        // swapped children.
        jFilterPanel.setVisible(false);
        jFilterPanel.setVisible(true);
    
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup DBFilterButtonGroup1;
    private javax.swing.ButtonGroup OperButtonGroup;
    /**
     * Holds the CommGui rows built by the list builders; after StartDataTrafser it also holds
     * jDBGetButton as its last child.
     */
    private javax.swing.JPanel PumpsPanel;
    /**
     * Its divider location is restored from and saved to "DL"; StartDataTrafser removes its right
     * side, the filter pane.
     */
    private javax.swing.JSplitPane SplitPane;
    private javax.swing.JPanel jDBCmdPanel;
    private javax.swing.JPanel jDBCmdPanel_1;
    private javax.swing.JPanel jDBCmdPanel_2;
    private javax.swing.JPanel jDBFilterPanel;
    private javax.swing.JPanel jDBFilterPanel1_1;
    private javax.swing.JPanel jDBFilterPanel_1;
    private DateTime.JDateTimePicker jDBFromDateTimePicker;
    private DateTime.JIntField jDBFromRecNum;
    private javax.swing.JButton jDBGetButton;
    private javax.swing.JScrollPane jDBScrollPane;
    private DateTime.JDateTimePicker jDBToDateTimePicker;
    private DateTime.JIntField jDBToRecNum;
    private javax.swing.JPanel jFilterPanel;
    private javax.swing.JPanel jFilterPanel_1;
    private javax.swing.JCheckBox jGetAllData;
    private javax.swing.JRadioButton jNamesData;
    private javax.swing.JPanel jPanel_01;
    private javax.swing.JRadioButton jPermissionsData;
    private javax.swing.JRadioButton jRefuelData;
    private javax.swing.JRadioButton jUseDateTimeFilter;
    private javax.swing.JCheckBox jUseFastSearch;
    private javax.swing.JRadioButton jUseRecNoFilter;
    // End of variables declaration//GEN-END:variables
}
