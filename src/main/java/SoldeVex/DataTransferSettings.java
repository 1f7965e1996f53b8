/*
 * Runs a modal-capable dialog for browsing and editing the data-transfer schema records kept by
 * DTransfer, one record at a time. The constructor loads the record ids into iPumps, shows the
 * record at iSelectedIdx through updateFuelPump, and sets which controls are enabled through
 * enableComponents. Prev/Next move iSelectedIdx with wrap-around; Edit toggles iState between
 * LIST_STATE and EDIT_STATE, and its second press validates the fields, replaces the stored record
 * and returns to the list. Add stores a record with default values and opens it for editing;
 * Delete removes the shown record. iState, iSelectedIdx and iSelectedId are static, so they are
 * shared by every instance and keep their values when the dialog is opened again.
 */
package SoldeVex;

import Def.Def;

import Utils.LngLoader;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JOptionPane;

/**
 * Communications settings dialog
 */
public class DataTransferSettings extends javax.swing.JDialog {
    /**
     * Values of iState: LIST_STATE allows browsing and the Add/Delete operations, EDIT_STATE
     * unlocks the input fields. Any value other than these two, END_STATE included, is reset to
     * LIST_STATE by enableComponents.
     */
    final static int LIST_STATE = 0;
    final static int EDIT_STATE = 1;
    final static int END_STATE  = 2;
    /**
     * Current mode of the dialog. Being static, it survives between dialog instances, which is why
     * the constructor sets it explicitly.
     */
    static int iState;
    
    /**
     * Position of the shown record within iPumps. Prev/Next may push it one step outside the
     * array; updateFuelPump wraps it back into range.
     */
    static int iSelectedIdx = 0;
    /**
     * Pump id of the shown record, or -1 before any record has been loaded. Save compares the
     * edited id with it to skip the self-duplicate check and uses it as the key of the record to
     * remove.
     */
    static int iSelectedId  = -1;
    /**
     * Record ids as returned by DTransfer.getPumps(); each element is turned into a string key
     * with toString() for DTransfer lookups. It is reloaded after every add, save or delete.
     */
    Integer [] iPumps;
    /**
     * Normal background of the id text field, captured once in the constructor before any field is
     * marked red. The focus handlers use it to restore fields marked invalid by Save.
     */
    Color background = null;

    /**
     * Row count of jPanel_12's GridLayout as built by initComponents (17). It is kept as a fixed
     * base because the interface-type handler sets the live row count from it; computing from the
     * live value would shrink the grid on every switch.
     */
    int jPanel_12_rows;
    
    /** Creates new form DataTransferSettings */
    public DataTransferSettings(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        
        // Must run first: every widget used by the following lines is created there.
        initComponents();        
        // Fills the data-table combo before updateFuelPump selects an entry in it by index.
        updateFuelContrDataBaseCBox();
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/res/SettingsCom.png")).getImage());
        setTitle(LngLoader.getText("DtrCommSettings","Communications settings"));        
        
        // we add key listeners so that user can enter numbers only
        background = FuelPumpIdTextField.getBackground();
        // Only the numeric fields get the digit filter; name and host name accept any text.
        AddKeyListener(FuelPumpIdTextField);
        AddKeyListener(FuelContrTCPPortTextField);
        AddKeyListener(FuelContrCOMPortTextField);
        AddKeyListener(FuelContrComTimeOutTextField);

        // If DTransfer returns null here, updateFuelPump returns early and the fields stay empty.
        iPumps = DTransfer.getPumps();
        
        // Read before enableComponents runs the interface-type handler, which changes the row
        // count.
        jPanel_12_rows = ((GridLayout)jPanel_12.getLayout()).getRows();
        
        // Resets a static value that a previous dialog instance may have left in EDIT_STATE.
        iState = LIST_STATE;
        updateFuelPump();
        // Also lays out the host/port rows for the loaded record, because enableComponents calls
        // the interface-type handler.
        enableComponents();
        setLocationRelativeTo(parent);
    }

    /**
     * Filters typed characters: anything other than '0'–'9' and backspace is consumed in keyTyped,
     * so it never reaches the field. Text set through setText is not filtered, and an empty field
     * still reaches Save, where parseInt rejects it.
     */
    private void AddKeyListener(javax.swing.JTextField txtField) {
        txtField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent e) {
                char caracter = e.getKeyChar();
                if (((caracter < '0') || (caracter > '9')) && (caracter != '\b') ) {
                    e.consume();
                }
            }
        });
    }
    
    /**
     * Derives button captions and enabled states from iState. In LIST_STATE the navigation and
     * Add/Delete buttons are active and every input field is disabled. In EDIT_STATE only Edit
     * (captioned "Save schema") is active, and the input fields are enabled.
     */
    private void enableComponents() {
        boolean bTmp = false;
        boolean bNPB = false;   // Next/Prev buttons
            
        // The caption is reset to "Edit schema" on every call and overwritten only in EDIT_STATE.
        String sTmp = LngLoader.getText("DtrEditDataTransferSchema","Edit schema");
        EditButton.setText(sTmp);
        
        switch(iState) {
            // Deliberate fall-through: an unknown state is corrected to LIST_STATE and then
            // handled as LIST_STATE.
            default:
                iState = LIST_STATE;
            case LIST_STATE:
                bNPB = true;
                EditButton.setEnabled(true);
                AddButton.setEnabled(true);
                DeleteButton.setEnabled(true);
                break;
            case EDIT_STATE:
                bTmp = true;
                sTmp = LngLoader.getText("DtrSaveDataTransferSchema","Save schema");
                EditButton.setText(sTmp);
                EditButton.setEnabled(true);
                AddButton.setEnabled(false);
                DeleteButton.setEnabled(false);
                break;
        }
        // Applied after the switch so it overrides the LIST_STATE setting: with fewer than two
        // records Delete stays disabled, so the dialog cannot remove the last record.
        if(iPumps.length < 2) {
            DeleteButton.setEnabled(false);
        }
        
        NextButton.setEnabled(bNPB);
        PrevButton.setEnabled(bNPB);

        FuelPumpNameLabel.setEnabled(bTmp);
        FuelPumpNameTextField.setEnabled(bTmp);

        FuelPumpIdLabel.setEnabled(bTmp);
        FuelPumpIdTextField.setEnabled(bTmp);

        FuelContrInterfaceTypeLabel.setEnabled(bTmp);
        FuelContrInterfaceTypeCBox.setEnabled(bTmp);

        FuelContrHostNameLabel.setEnabled(bTmp);
        FuelContrHostNameTextField.setEnabled(bTmp);

        FuelContrTCPPortLabel.setEnabled(bTmp);
        FuelContrTCPPortTextField.setEnabled(bTmp);

        FuelContrCOMPortLabel.setEnabled(bTmp);
        FuelContrCOMPortTextField.setEnabled(bTmp);

        FuelContrDataTableLabel.setEnabled(bTmp);
        FuelContrDataTableCBox.setEnabled(bTmp);

        FuelContrComTimeOutLabel.setEnabled(bTmp);
        FuelContrComTimeOutTextField.setEnabled(bTmp);
        
        // Called with a null event to rebuild the host/TCP/COM rows for the currently selected
        // interface; the handler ignores its argument.
        FuelContrInterfaceTypeCBoxActionPerformed(null);
        FuelContrDataTableCBoxActionPerformed(null);
    }
    
    /**
     * Maps a data-table combo position to the data-table name stored in a record. Positions 0–4
     * match the order in which updateFuelContrDataBaseCBox adds the names, so a combo index
     * converts straight to a name. Any other index yields "???".
     */
    private String getDbString(int Idx) {
        switch(Idx) {
            case 0: return Def.DEV_PMP_FUEL_DT_NAME_01;
            case 1: return Def.DEV_PMP_FUEL_DT_NAME_02;
            
            case 2: return Def.DEV_PREMISS_DT_NAME;
                    
            case 3: return Def.DEV_TANK_DT_NAME_01;
            case 4: return Def.DEV_TANK_DT_NAME_02;
                    
            default: return "???";
        }

    }
    
    private void updateFuelContrDataBaseCBox() {
        FuelContrDataTableCBox.removeAllItems();
        // The bound 5 must equal the number of named cases in getDbString; the same bound appears
        // in updateFuelPump.
        for(int i = 0; i < 5; i++) {
            FuelContrDataTableCBox.addItem(getDbString(i));
        }
    }
    
    /**
     * Copies one record into the form. It first normalises iSelectedIdx so that Next/Prev wrap
     * around, then reads the record through DTransfer.getRefuel and fills every field. It also
     * sets iSelectedId, which Save and Delete depend on.
     */
    private void updateFuelPump() {

        if(iPumps == null) {
            return;
        }
        // Normalize idx
        if(iPumps.length <= iSelectedIdx) {
            iSelectedIdx = 0;
        }
        // Wrap backward: with 3 records, Prev from index 0 gives -1, which becomes 2.
        if(iSelectedIdx < 0) {  // get the last one
            iSelectedIdx = iPumps.length - 1;
        }
        DTransfer.FuelPump fPump = DTransfer.getRefuel(iPumps[iSelectedIdx].toString());

        // update fields
        iSelectedId = fPump.getPumpId();
        FuelPumpIdTextField.setText(String.valueOf(iSelectedId));
        FuelPumpNameTextField.setText(fPump.getPumpName());
        
        // Finds the combo position whose name matches the stored table name exactly. If no name
        // matches, the combo keeps its previous selection.
        String sDbName = fPump.getDtName();
        for(int i = 0; i < 5; i++) {
            String sTmp = getDbString(i);
            if(sTmp.contentEquals(sDbName) == true) {
                FuelContrDataTableCBox.setSelectedIndex(i);
                break;
            }
        }

        FuelContrHostNameTextField.setText(fPump.getHostName());
        // The stored interface type is used directly as the combo index, so its values must follow
        // the combo order: Ethernet (TCP) first, then Serial (COM).
        FuelContrInterfaceTypeCBox.setSelectedIndex(fPump.getIntfType());
        FuelContrTCPPortTextField.setText(String.valueOf(fPump.getTcpPort()));
        FuelContrCOMPortTextField.setText(String.valueOf(fPump.getComPort()));
        FuelContrComTimeOutTextField.setText(String.valueOf(fPump.getTimeOut()));
    }

    /**
     * Builds the form. jPanel_12 holds the title followed by label/field pairs in a one-column
     * grid, jPanel_13 holds the operation buttons, and Close sits at the bottom of the content
     * pane. The host, TCP and COM rows are added here but are rearranged later by the
     * interface-type handler.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new javax.swing.JPanel();
        jPanel_11 = new javax.swing.JPanel();
        jPanel_12 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        FuelPumpNameLabel = new javax.swing.JLabel();
        jPanel_1 = new javax.swing.JPanel();
        FuelPumpNameTextField = new javax.swing.JTextField();
        FuelPumpIdLabel = new javax.swing.JLabel();
        jPanel_2 = new javax.swing.JPanel();
        FuelPumpIdTextField = new javax.swing.JTextField();
        FuelContrDataTableLabel = new javax.swing.JLabel();
        jPanel_8 = new javax.swing.JPanel();
        FuelContrDataTableCBox = new javax.swing.JComboBox<>();
        FuelContrComTimeOutLabel = new javax.swing.JLabel();
        jPanel_3 = new javax.swing.JPanel();
        FuelContrComTimeOutTextField = new javax.swing.JTextField();
        FuelContrInterfaceTypeLabel = new javax.swing.JLabel();
        jPanel_4 = new javax.swing.JPanel();
        FuelContrInterfaceTypeCBox = new javax.swing.JComboBox<>();
        FuelContrHostNameLabel = new javax.swing.JLabel();
        FuelContrHostNamePanel = new javax.swing.JPanel();
        FuelContrHostNameTextField = new javax.swing.JTextField();
        FuelContrTCPPortLabel = new javax.swing.JLabel();
        FuelContrTCPPortPanel = new javax.swing.JPanel();
        FuelContrTCPPortTextField = new javax.swing.JTextField();
        FuelContrCOMPortLabel = new javax.swing.JLabel();
        FuelContrCOMPortPanel = new javax.swing.JPanel();
        FuelContrCOMPortTextField = new javax.swing.JTextField();
        jPanel_13 = new javax.swing.JPanel();
        PrevButton = new javax.swing.JButton();
        NextButton = new javax.swing.JButton();
        EditButton = new javax.swing.JButton();
        AddButton = new javax.swing.JButton();
        DeleteButton = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        CloseButton = new javax.swing.JToggleButton();

        // Closing the window only disposes the dialog. Records already stored through DTransfer
        // stay as they are.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        jPanel1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        javax.swing.GroupLayout jPanel_11Layout = new javax.swing.GroupLayout(jPanel_11);
        jPanel_11.setLayout(jPanel_11Layout);
        jPanel_11Layout.setHorizontalGroup(
            jPanel_11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanel_11Layout.setVerticalGroup(
            jPanel_11Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 361, Short.MAX_VALUE)
        );
        jPanel_12.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jPanel_12.setMaximumSize(new java.awt.Dimension(350, 350));
        jPanel_12.setMinimumSize(new java.awt.Dimension(350, 350));
        jPanel_12.setPreferredSize(new java.awt.Dimension(350, 350));
        // 17 rows: 1 title plus 8 label/field pairs (name, id, data table, timeout, interface,
        // host, TCP port, COM port).
        jPanel_12.setLayout(new java.awt.GridLayout(17, 1, 5, 0));
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText(LngLoader.getText("DtrDataTransferSchemaSettings","Data transfer schema settings"));
        jLabel1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jPanel_12.add(jLabel1);

        FuelPumpNameLabel.setText(LngLoader.getText("DtrDataTransferSchemaName","Schema name"));
        jPanel_12.add(FuelPumpNameLabel);

        jPanel_1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_1.setLayout(new java.awt.BorderLayout());

        // Each focus listener on an input field restores the colour that a failed Save may have
        // set.
        FuelPumpNameTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                FuelPumpNameTextFieldFocusGained(evt);
            }
        });

        jPanel_1.add(FuelPumpNameTextField, java.awt.BorderLayout.CENTER);

        jPanel_12.add(jPanel_1);

        FuelPumpIdLabel.setText(LngLoader.getText("DtrDataTransferSchemaKey","Schema sorting key"));
        jPanel_12.add(FuelPumpIdLabel);

        jPanel_2.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_2.setLayout(new java.awt.BorderLayout());

        // Pressing Enter in the id field invokes a handler that does nothing.
        FuelPumpIdTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                FuelPumpIdTextFieldActionPerformed(evt);
            }
        });

        FuelPumpIdTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                FuelPumpIdTextFieldFocusGained(evt);
            }
        });

        jPanel_2.add(FuelPumpIdTextField, java.awt.BorderLayout.CENTER);

        jPanel_12.add(jPanel_2);

        FuelContrDataTableLabel.setText(LngLoader.getText("DtrFuelContrDTName","Fuel controller datatable name"));
        jPanel_12.add(FuelContrDataTableLabel);

        jPanel_8.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_8.setLayout(new java.awt.BorderLayout());

        // Placeholder entry only; updateFuelContrDataBaseCBox replaces the contents with the names
        // from getDbString.
        FuelContrDataTableCBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] {"DT of ..."}));
        FuelContrDataTableCBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                FuelContrDataTableCBoxActionPerformed(evt);
            }
        });

        jPanel_8.add(FuelContrDataTableCBox, java.awt.BorderLayout.CENTER);

        jPanel_12.add(jPanel_8);

        FuelContrComTimeOutLabel.setText(LngLoader.getText("DtrFuelContrTimeOut","Fuel controller timeout [ms]"));
        jPanel_12.add(FuelContrComTimeOutLabel);

        jPanel_3.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_3.setLayout(new java.awt.BorderLayout());

        FuelContrComTimeOutTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                FuelContrComTimeOutTextFieldFocusGained(evt);
            }
        });

        jPanel_3.add(FuelContrComTimeOutTextField, java.awt.BorderLayout.CENTER);

        jPanel_12.add(jPanel_3);

        FuelContrInterfaceTypeLabel.setText(LngLoader.getText("DtrFuelContrInterfaceType","Fuel controller interface type"));
        jPanel_12.add(FuelContrInterfaceTypeLabel);

        jPanel_4.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_4.setLayout(new java.awt.BorderLayout());

        // Entry order defines the indices that Save compares with Def.DEV_PMP_FUEL_INTF_TCP and
        // Def.DEV_PMP_FUEL_INTF_COM, and that updateFuelPump sets from the record.
        FuelContrInterfaceTypeCBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] {"Ethernet (TCP)", "Serial (COM)"}));
        FuelContrInterfaceTypeCBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                FuelContrInterfaceTypeCBoxActionPerformed(evt);
            }
        });

        jPanel_4.add(FuelContrInterfaceTypeCBox, java.awt.BorderLayout.CENTER);

        jPanel_12.add(jPanel_4);

        FuelContrHostNameLabel.setText(LngLoader.getText("DtrFuelContrHostName","Fuel controller Hostname"));
        jPanel_12.add(FuelContrHostNameLabel);

        FuelContrHostNamePanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        FuelContrHostNamePanel.setLayout(new java.awt.BorderLayout());

        FuelContrHostNameTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                FuelContrHostNameTextFieldFocusGained(evt);
            }
        });

        FuelContrHostNamePanel.add(FuelContrHostNameTextField, java.awt.BorderLayout.CENTER);

        jPanel_12.add(FuelContrHostNamePanel);

        FuelContrTCPPortLabel.setText(LngLoader.getText("DtrFuelContrTCPPort","Fuel controller TCP port"));
        jPanel_12.add(FuelContrTCPPortLabel);

        FuelContrTCPPortPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        FuelContrTCPPortPanel.setLayout(new java.awt.BorderLayout());

        FuelContrTCPPortTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                FuelContrTCPPortTextFieldFocusGained(evt);
            }
        });

        FuelContrTCPPortPanel.add(FuelContrTCPPortTextField, java.awt.BorderLayout.CENTER);

        jPanel_12.add(FuelContrTCPPortPanel);

        FuelContrCOMPortLabel.setText(LngLoader.getText("DtrFuelContrCOMPort","Fuel controller COM port"));
        jPanel_12.add(FuelContrCOMPortLabel);

        FuelContrCOMPortPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        FuelContrCOMPortPanel.setLayout(new java.awt.BorderLayout());

        FuelContrCOMPortTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                FuelContrCOMPortTextFieldFocusGained(evt);
            }
        });

        FuelContrCOMPortPanel.add(FuelContrCOMPortTextField, java.awt.BorderLayout.CENTER);

        jPanel_12.add(FuelContrCOMPortPanel);

        jPanel_13.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // Only PrevButton gets fixed sizes; the layout below also forces Next to a width of 48.
        PrevButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Prev.gif")));
        PrevButton.setMaximumSize(new java.awt.Dimension(48, 32));
        PrevButton.setMinimumSize(new java.awt.Dimension(48, 32));
        PrevButton.setPreferredSize(new java.awt.Dimension(48, 32));
        PrevButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PrevButtonActionPerformed(evt);
            }
        });

        NextButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Next.gif")));
        NextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                NextButtonActionPerformed(evt);
            }
        });

        EditButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                EditButtonActionPerformed(evt);
            }
        });

        AddButton.setText(LngLoader.getText("DtrAddDataTransferSchema","Add schema"));
        AddButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                AddButtonActionPerformed(evt);
            }
        });

        DeleteButton.setText(LngLoader.getText("DtrRemoveDataTransferSchema","Remove schema"));
        DeleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                DeleteButtonActionPerformed(evt);
            }
        });

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel2.setText(LngLoader.getText("DtrOperations","Operations"));
        jLabel2.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        javax.swing.GroupLayout jPanel_13Layout = new javax.swing.GroupLayout(jPanel_13);
        jPanel_13.setLayout(jPanel_13Layout);
        jPanel_13Layout.setHorizontalGroup(
            jPanel_13Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_13Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel_13Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel_13Layout.createSequentialGroup()
                        .addComponent(PrevButton, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 97, Short.MAX_VALUE)
                        .addComponent(NextButton, javax.swing.GroupLayout.PREFERRED_SIZE, 48, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(EditButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(DeleteButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(AddButton, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(jPanel_13Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE))
        );
        jPanel_13Layout.setVerticalGroup(
            jPanel_13Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel_13Layout.createSequentialGroup()
                .addGap(69, 69, 69)
                .addGroup(jPanel_13Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(PrevButton, javax.swing.GroupLayout.PREFERRED_SIZE, 32, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(NextButton, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(EditButton, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(34, 34, 34)
                .addComponent(AddButton, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(33, 33, 33)
                .addComponent(DeleteButton, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(67, 67, 67))
            .addGroup(jPanel_13Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel_13Layout.createSequentialGroup()
                    .addComponent(jLabel2, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 323, Short.MAX_VALUE)))
        );
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jPanel_12, javax.swing.GroupLayout.PREFERRED_SIZE, 350, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel_13, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                    .addComponent(jPanel_11, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 573, Short.MAX_VALUE)))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel_12, javax.swing.GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
            .addComponent(jPanel_13, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanel_11, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        // CloseButton is a toggle button but is used as a plain close action.
        CloseButton.setText(LngLoader.getText("Close","Close"));
        CloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CloseButtonActionPerformed(evt);
            }
        });

        getContentPane().add(CloseButton, java.awt.BorderLayout.PAGE_END);

        // Sizes the dialog from the preferred sizes set above; the dialog is not resizable.
        pack();
    }//GEN-END:initComponents

    /**
     * Disposes without saving. An edit in progress is discarded, but a record created by Add has
     * already been stored with its default values.
     */
    private void CloseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_CloseButtonActionPerformed
        
        dispose();
    }//GEN-LAST:event_CloseButtonActionPerformed

    /**
     * Intentionally empty; Enter in the id field has no effect.
     */
    private void FuelPumpIdTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
        return;
    }

    /**
     * Relies on updateFuelPump to wrap the incremented index back into range.
     */
    private void NextButtonActionPerformed(java.awt.event.ActionEvent evt) {
        iSelectedIdx++;
        updateFuelPump();
    }

    /**
     * Relies on updateFuelPump to turn -1 into the last index.
     */
    private void PrevButtonActionPerformed(java.awt.event.ActionEvent evt) {
        iSelectedIdx--;
        updateFuelPump();
    }

    /**
     * The first press switches to EDIT_STATE. The second press validates the fields in the order
     * id, COM port, timeout, TCP port, then checks the values against the other records. The first
     * failure marks the offending field red and returns, so the dialog stays in EDIT_STATE and
     * enableComponents is not called. On success, the old record is replaced and the dialog
     * returns to LIST_STATE.
     */
    private void EditButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if(iState != EDIT_STATE) {
            iState = EDIT_STATE;
        } else {
            int     pumpId = 0;
            int     intfType = 0;
            int     tcpPort = 0;
            int     comPort = 0;
            int     timeOut = 0;
            String  pumpName = "";
            String  hostName = "";
            String  dbName = "";
            
            // The interface type is read first because the port checks are enforced only for the
            // selected interface.
            intfType = FuelContrInterfaceTypeCBox.getSelectedIndex();
            // check Id
            try {
                boolean bErr = false;
                
                pumpId = Integer.parseInt(FuelPumpIdTextField.getText());
                // Accepted ids are 1–10000. For example, 0 or 10001 marks the field red.
                if(pumpId < 1 || pumpId > 10000) {
                    bErr = true;
                }
                // check if exists
                if(pumpId != iSelectedId) {
                    Object obj = DTransfer.get(String.valueOf(pumpId));
                    if(obj != null) {
                        bErr = true;
                    }
                }
                if(bErr == true) {
                    FuelPumpIdTextField.setBackground(Color.red);
                    return;
                }
            } catch(NumberFormatException e) {
                FuelPumpIdTextField.setBackground(Color.red);
                return;
            }

            // check comPort
            try {
                boolean bErr = false;
                
                // COM port must be 1–128, but this is enforced only when COM is selected. Under
                // TCP an out-of-range value is stored as 1, and an unparsable one is stored as 0.
                comPort = Integer.parseInt(FuelContrCOMPortTextField.getText());
                if(comPort < 1 || comPort > 128) {
                    bErr = true;
                    comPort = 1;
                }
                if(bErr == true && intfType == Def.DEV_PMP_FUEL_INTF_COM) {
                    FuelContrCOMPortTextField.setBackground(Color.red);
                    return;
                }
            } catch(NumberFormatException e) {
                if(intfType == Def.DEV_PMP_FUEL_INTF_COM) {
                    FuelContrCOMPortTextField.setBackground(Color.red);
                    return;
                }
            }

            // check timeOut
            try {
                boolean bErr = false;
                
                // Timeout must be 500–30000 ms whatever the interface; for example, 400 marks the
                // field red.
                timeOut = Integer.parseInt(FuelContrComTimeOutTextField.getText());
                if(timeOut < 500 || timeOut > 30000) {
                    bErr = true;
                    timeOut = 1500;
                }
                if(bErr == true) {
                    FuelContrComTimeOutTextField.setBackground(Color.red);
                    return;
                }
            } catch(NumberFormatException e) {
                FuelContrComTimeOutTextField.setBackground(Color.red);
                return;
            }
            
            // check tcpPort
            try {
                boolean bErr = false;
                
                // TCP port must be 1–65000, enforced only when TCP is selected. Under COM the
                // parsed value is kept as typed, or 0 when unparsable.
                tcpPort = Integer.parseInt(FuelContrTCPPortTextField.getText());
                if(tcpPort < 1 || tcpPort > 65000) {
                    bErr = true;
                }
                if(bErr == true && intfType == Def.DEV_PMP_FUEL_INTF_TCP) {
                    FuelContrTCPPortTextField.setBackground(Color.red);
                    return;
                }
            } catch(NumberFormatException e) {
                if(intfType == Def.DEV_PMP_FUEL_INTF_TCP) {
                    FuelContrTCPPortTextField.setBackground(Color.red);
                    return;
                }
            }

            // ok we have all parameters here, 
            // so we have to check if thay are already in the list of the existing configs
            pumpName = FuelPumpNameTextField.getText();
            hostName = FuelContrHostNameTextField.getText();
            dbName = getDbString(FuelContrDataTableCBox.getSelectedIndex());
            
            // Compares the edited values with every other record, skipping the record's own
            // position. A name equal to another record's name, ignoring case, is rejected for any
            // interface. Records with a different interface are then skipped.
            for(int i = 0; i < iPumps.length; i++) {
                if(i == iSelectedIdx) {
                    continue;
                }
                DTransfer.FuelPump fPump = DTransfer.getRefuel(iPumps[i].toString());

                // check pump name
                String pName = fPump.getPumpName();
                if(pName.toLowerCase().contentEquals(pumpName.toLowerCase()) == true) {
                    FuelPumpNameTextField.setBackground(Color.red);
                    return;
                }
                
                // host name/port ip address: check against the records of other pumps
                if(intfType != fPump.getIntfType()) {
                    continue;
                }
                // A TCP conflict needs the same port, the same host (ignoring case) and the same
                // data table. For example, host "PLC1" port 501 table 01 clashes with "plc1" port
                // 501 table 01, but not with "plc1" port 501 table 02.
                if(intfType == Def.DEV_PMP_FUEL_INTF_TCP) {     // only tcp/ip
                    // check tcp port: check against the records of other pumps
                    if(tcpPort != fPump.getTcpPort()) {
                        continue;
                    }
                    String hName = fPump.getHostName();
                    if(hName.toLowerCase().contentEquals(hostName.toLowerCase()) == false) {
                        continue;
                    }

                    // and last, check database name: check against the records of other pumps
                    String dName = fPump.getDtName();
                    if(dName.toLowerCase().contentEquals(dbName.toLowerCase()) == true) {
                        // Both the host and table controls are marked red; focusing the host field
                        // clears both.
                        FuelContrHostNameTextField.setBackground(Color.red);
                        FuelContrDataTableCBox.setBackground(Color.red);
                        return;
                    }
                } else if(intfType == Def.DEV_PMP_FUEL_INTF_COM) {     // only com port
                    // check com port: check against the records of other pumps
                    if(comPort == fPump.getComPort()) {
                        FuelContrCOMPortTextField.setBackground(Color.red);
                        return;
                    }
                }
                // the rest is ok
            }
            // if we are still here: everything is ok 
            // remove old config if exists
            if(iSelectedId >= 0) {
                DTransfer.remove(String.valueOf(iSelectedId));
            }
            // add new params
            DTransfer.add(pumpId, pumpName, dbName, intfType, hostName, tcpPort, comPort, timeOut);
            
            // Reloads the ids, then locates the saved id so that iSelectedIdx points at the saved
            // record. The int pumpId is autoboxed to Integer for indexOf.
            iPumps = DTransfer.getPumps();
            iSelectedId = pumpId;
            iSelectedIdx = java.util.Arrays.asList(iPumps).indexOf(pumpId);
            iState = LIST_STATE;
        }
        // Runs for both branches: after entering edit mode it unlocks the fields, and after saving
        // it locks them again.
        enableComponents();
    }

    /**
     * Asks for confirmation, then stores a new record right away with the next free id (the
     * largest existing id plus 1) and default values, and opens it in EDIT_STATE. For example,
     * with ids 1, 4 and 7 the new id is 8 and the name ends in "08"; %02d pads only single digits,
     * so 123 stays "123".
     */
    private void AddButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // first, confirm adding of new
        String sTmp = LngLoader.getText("DtrAddNewDataTransferSchema","Add new schema?");

        int reply = JOptionPane.showConfirmDialog(null, sTmp, "", JOptionPane.YES_NO_OPTION);
        if (reply != JOptionPane.YES_OPTION) {
            return;
        }

        // get next bigest id
        int iLastPumpId = 0;
        
        for(int i = 0; i < iPumps.length; i++) {
            DTransfer.FuelPump fPump = DTransfer.getRefuel(iPumps[i].toString());
            // get Id
            int iId = fPump.getPumpId();
            if(iLastPumpId < iId) {
                iLastPumpId = iId;
            }
        }
        
        iLastPumpId++;
        
        // add default values
        sTmp = LngLoader.getText("DtrDataTransfer","DataTrasfer_") + String.format("%02d", iLastPumpId);
        // Defaults: first pump data table, TCP interface, a placeholder host, TCP port 501, COM
        // port 1 and a 5000 ms timeout.
        DTransfer.add(iLastPumpId, sTmp, Def.DEV_PMP_FUEL_DT_NAME_01, Def.DEV_PMP_FUEL_INTF_TCP, "???.???.???.???", 501, 1, 5000);
        // Change index
        iPumps = DTransfer.getPumps();
        // Assumes getPumps returns the new record last; updateFuelPump then sets iSelectedId to
        // the new id, so the next Save replaces this record.
        iSelectedIdx = iPumps.length - 1;
        // Update state
        iState = EDIT_STATE;
        updateFuelPump();
        enableComponents();
    }

    /**
     * Asks for confirmation, with the shown schema name put in place of "_Val01_", then removes
     * the record keyed by iSelectedId. iSelectedIdx is left unchanged, so the following record
     * takes its place; if the last record was removed, updateFuelPump wraps the index to 0.
     */
    private void DeleteButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // first, confirm the delete operation
        String sTmp = LngLoader.getText("DtrDeleteDataTransferSchema","Delete _Val01_ schema?")
                .replace("_Val01_", FuelPumpNameTextField.getText());
        
        int reply = JOptionPane.showConfirmDialog(null, sTmp, "", JOptionPane.YES_NO_OPTION);
        if (reply != JOptionPane.YES_OPTION) {
            return;
        }
        DTransfer.remove(String.valueOf(iSelectedId));
        iPumps = DTransfer.getPumps();
        updateFuelPump();
        enableComponents();
    }

    private void FuelPumpIdTextFieldFocusGained(java.awt.event.FocusEvent evt) {
        FuelPumpIdTextField.setBackground(background);
    }

    private void FuelContrTCPPortTextFieldFocusGained(java.awt.event.FocusEvent evt) {
        FuelContrTCPPortTextField.setBackground(background);
    }

    private void FuelPumpNameTextFieldFocusGained(java.awt.event.FocusEvent evt) {
        FuelPumpNameTextField.setBackground(background);
    }

    /**
     * The table combo is reset here too, because a TCP conflict marks the host field and the table
     * combo together.
     */
    private void FuelContrHostNameTextFieldFocusGained(java.awt.event.FocusEvent evt) {
        FuelContrHostNameTextField.setBackground(background);
        FuelContrDataTableCBox.setBackground(background);
    }

    private void FuelContrComTimeOutTextFieldFocusGained(java.awt.event.FocusEvent evt) {
        FuelContrComTimeOutTextField.setBackground(background);
    }

    /**
     * Rebuilds the lower part of jPanel_12 for the selected interface. It removes the six
     * host/TCP/COM rows and re-adds only the rows that apply, adjusting the grid row count to
     * match. With the base of 17 rows, 11 remain after the removal: TCP adds host and port (15 =
     * 17 − 2), and COM adds the COM port (13 = 17 − 4).
     */
    private void FuelContrInterfaceTypeCBoxActionPerformed(java.awt.event.ActionEvent evt) {
        int intfType = FuelContrInterfaceTypeCBox.getSelectedIndex();
        
        jPanel_12.remove(FuelContrHostNameLabel);
        jPanel_12.remove(FuelContrHostNamePanel);
        jPanel_12.remove(FuelContrTCPPortLabel);
        jPanel_12.remove(FuelContrTCPPortPanel);
        jPanel_12.remove(FuelContrCOMPortLabel);
        jPanel_12.remove(FuelContrCOMPortPanel);
        if(intfType == Def.DEV_PMP_FUEL_INTF_TCP) {
            ((GridLayout)jPanel_12.getLayout()).setRows((jPanel_12_rows - 2));

            jPanel_12.add(FuelContrHostNameLabel);
            jPanel_12.add(FuelContrHostNamePanel);

            jPanel_12.add(FuelContrTCPPortLabel);
            jPanel_12.add(FuelContrTCPPortPanel);
        } else if(intfType == Def.DEV_PMP_FUEL_INTF_COM){
            ((GridLayout)jPanel_12.getLayout()).setRows((jPanel_12_rows - 4));
            jPanel_12.add(FuelContrCOMPortLabel);
            jPanel_12.add(FuelContrCOMPortPanel);
        }
        // Needed after adding and removing children at runtime; without it the grid keeps its old
        // arrangement on screen.
        jPanel_12.invalidate();
        jPanel_12.validate();
        jPanel_12.repaint();
    }

    private void FuelContrCOMPortTextFieldFocusGained(java.awt.event.FocusEvent evt) {
        FuelContrCOMPortTextField.setBackground(background);
    }

    /**
     * Empty; enableComponents calls it with a null event, so it must accept null.
     */
    private void FuelContrDataTableCBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }
    
    /**
     * Widgets created in initComponents. The controls that enableComponents, updateFuelPump and
     * Save use must exist before those methods run.
     */
    private javax.swing.JButton AddButton;
    private javax.swing.JToggleButton CloseButton;
    private javax.swing.JButton DeleteButton;
    private javax.swing.JButton EditButton;
    private javax.swing.JLabel FuelContrCOMPortLabel;
    private javax.swing.JPanel FuelContrCOMPortPanel;
    private javax.swing.JTextField FuelContrCOMPortTextField;
    private javax.swing.JLabel FuelContrComTimeOutLabel;
    private javax.swing.JTextField FuelContrComTimeOutTextField;
    private javax.swing.JComboBox FuelContrDataTableCBox;
    private javax.swing.JLabel FuelContrDataTableLabel;
    private javax.swing.JLabel FuelContrHostNameLabel;
    private javax.swing.JPanel FuelContrHostNamePanel;
    private javax.swing.JTextField FuelContrHostNameTextField;
    private javax.swing.JComboBox FuelContrInterfaceTypeCBox;
    private javax.swing.JLabel FuelContrInterfaceTypeLabel;
    private javax.swing.JLabel FuelContrTCPPortLabel;
    private javax.swing.JPanel FuelContrTCPPortPanel;
    private javax.swing.JTextField FuelContrTCPPortTextField;
    private javax.swing.JLabel FuelPumpIdLabel;
    private javax.swing.JTextField FuelPumpIdTextField;
    private javax.swing.JLabel FuelPumpNameLabel;
    private javax.swing.JTextField FuelPumpNameTextField;
    private javax.swing.JButton NextButton;
    private javax.swing.JButton PrevButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel_1;
    private javax.swing.JPanel jPanel_11;
    private javax.swing.JPanel jPanel_12;
    private javax.swing.JPanel jPanel_13;
    private javax.swing.JPanel jPanel_2;
    private javax.swing.JPanel jPanel_3;
    private javax.swing.JPanel jPanel_4;
    private javax.swing.JPanel jPanel_8;
}
