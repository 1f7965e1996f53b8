/*
 * Internal Swing window that reads stock data for the tank-type pumps listed by DTransfer and
 * sends account stock changes back through an embedded CommGui. The constructor builds the
 * widgets, restores the window bounds and the last tank choice through ToTankDlgSettings, fills
 * the tank list and only then sets initDone, so item events fired while the widgets are being
 * filled start no transfer. A tank change or the get button calls runFromTankData, which issues a
 * read. The add and set buttons call runToTankData, which issues a write. Both go through
 * StartDataTrafser after fillSendTankData copies the form into the selected TankData. When CommGui
 * reports a finished transfer, updateTankData rebuilds the state tree from that same TankData
 * object and re-enables the input fields when the chosen account exists.
 */
package CalviTec;

import Comm.CommGui;

import SoldeVex.DTransfer;

import Def.Def;

import Users.Usr;

import Utils.AbstractSettings;
import Utils.LngLoader;
import Utils.Settings;

import java.awt.EventQueue;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Every TankData shown in TankComboBox is also held in Pumps at the same index, and
 * setSelectedPump relies on this when it reads the checkbox text from Pumps.
 */
public class ToTank extends javax.swing.JInternalFrame {

    /**
     * True while a request may be started. StartDataTrafser clears it, and runFromTankData sets it
     * again before each read, so getTankStateTreeData takes its start branch on that path.
     */
    boolean editState = true;
    /**
     * Tank-type pumps found once at construction, in the same order as the TankComboBox items.
     */
    ArrayList<DataTransferTank.TankData> Pumps = new ArrayList<>();
    Integer[] iUsePumps;
    /**
     * Account group of the logged-in user. It becomes the AccComboBox index, and any value other
     * than 0 locks that combo box.
     */
    int currUsrGrpNum;
    /**
     * Set as the last constructor step. Until then the tank handler returns at once, and the
     * account handler only clears and disables the fields.
     */
    boolean initDone = false;
    /**
     * Time in milliseconds of the last accepted read, used to drop any read that follows within
     * 2000 ms.
     */
    long lastRunFromTankData = 0;
    /**
     * Created in the constructor after initComponents, so it can read and apply the bounds of the
     * frame that is already built.
     */
    ToTankDlgSettings settings;

    /**
     * Keeps the window bounds and the selected tank index in settingsObj under the "ToTankDlg"
     * name given to AbstractSettings.
     */
    class ToTankDlgSettings extends AbstractSettings {

        /**
         * When false, saveSettings writes nothing, and the closing handler skips both saving and
         * closeSettings.
         */
        public boolean saveSettings = true;
        ToTank parent;

        ToTankDlgSettings(ToTank parent) {
            super("ToTankDlg");

            // Each stored value falls back to the frame's current bound, so on first use the frame
            // keeps the size and place set by initComponents and pack.
            int X = Settings.getInteger(settingsObj, "X", (int) parent.getLocation().getX());
            int Y = Settings.getInteger(settingsObj, "Y", (int) parent.getLocation().getY());
            int W = Settings.getInteger(settingsObj, "W", parent.getWidth());
            int H = Settings.getInteger(settingsObj, "H", parent.getHeight());

            this.parent = parent;
            parent.setLocation(X, Y);
            parent.setSize(W, H);
        }

        /**
         * Defaults to 0. setSelectedPump later maps an index past the end of the tank list back to
         * 0.
         */
        int getTankSelectedIndex() {
            return Settings.getInteger(settingsObj, "TankSelected", 0);
        }

        @Override
        public void saveSettings() {
            if (!saveSettings) {
                return;
            }
            settingsObj.put("X", (int) parent.getLocation().getX());
            settingsObj.put("Y", (int) parent.getLocation().getY());
            settingsObj.put("W", parent.getWidth());
            settingsObj.put("H", parent.getHeight());
            // Stores -1 when the tank combo box is empty, and setSelectedPump ignores that index
            // on the next start.
            settingsObj.put("TankSelected", TankComboBox.getSelectedIndex());
        }
    };

    /**
     * Forces a new layout pass: setting the size to its current value would change nothing, so the
     * frame is shrunk by one pixel and restored. For example, 614x430 becomes 613x429 and then
     * 614x430 again.
     */
    private void myInvalidate() {
        int H = this.getHeight();
        int W = this.getWidth();

        this.setSize(W - 1, H - 1);
        this.setSize(W, H);
    }

    /**
     * Expands or collapses the whole tree starting at the model root. A model whose root is null
     * is left untouched.
     */
    public void expandAll(JTree tree, boolean expand) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();

        if (root != null) {
            // Traverse tree from root
            expandAll(tree, new TreePath(root), expand);
        }
    }

    /**
     * Returns true when the node has children. A node is expanded itself only when none of its
     * children has children, because expandPath on a deeper path also opens its ancestors. In the
     * tank tree, for example, each account-group node is expanded, which opens the root too. A
     * root that holds only leaves, as in the communication-error case, is expanded directly.
     */
    private boolean expandAll(JTree tree, TreePath parent, boolean expand) {
        // Traverse children
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() > 0) {
            boolean childExpandCalled = false;

            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                // The recursive call comes before the || so that it runs for every child; putting
                // the flag first would stop visiting the children after the first hit.
                childExpandCalled = expandAll(tree, path, expand) || childExpandCalled;
            }

            // If no child has been expanded, expand this node
            if (!childExpandCalled) {
                if (expand) {
                    tree.expandPath(parent);
                } else {
                    tree.collapsePath(parent);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the combo box has no selection, for example when no tank pump was found.
     */
    private DataTransferTank.TankData getCurrentPump() {
        return (DataTransferTank.TankData) TankComboBox.getSelectedItem();
    }

    public ToTank() {
        initComponents();
        // The CommGui checkbox is kept selected and disabled. It only shows the current tank's
        // text, which setSelectedPump sets.
        JCheckBox cB = commGui.getChkBox();
        cB.setSelected(true);
        cB.setEnabled(false);
        cB.setBorder(new BevelBorder(BevelBorder.RAISED));
        cB.setBorderPainted(true);

        setTitle(LngLoader.getText("TD_TankStockAdmin", "Tank stock administration"));

        // The transfer result is handled whether or not it succeeded. updateTankData shows a
        // communication-error node when the TankData holds no tank name.
        commGui.setOnTransferFinishedListener(new CommGui.OnTransferFinishedListener() {
            @Override
            public void onTransferFinishedListener(boolean isSuccess) {
                // Queued on the Swing event thread, so the tree and the fields are changed only
                // there, whatever thread reports completion.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        updateTankData();
                    }
                });
            }
        });

        settings = new ToTankDlgSettings(this);

        ((JLabel) TankComboBox.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
        ((JLabel) AccComboBox.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);

        // Read before initAccComboBox, which uses it as the account combo index.
        currUsrGrpNum = Usr.getCurrentAccGrpNum();

        // Filling the empty combo box can fire item events. runFromTankData ignores them because
        // initDone is still false.
        initTankComboBox();

        initAccComboBox();
        // Restores the saved tank. An index that no longer fits the list falls back to the first
        // tank.
        setSelectedPump(settings.getTankSelectedIndex());

        // Restrict the stock fields to numeric input
        AddSigKeyListener(AddToAccStockTextField);
        // The set field takes no sign, which matches the check in SetAccStockTextFieldKeyReleased
        // that rejects values below 0. The add field allows a leading minus so that stock can be
        // subtracted.
        AddUnsigKeyListener(SetAccStockTextField);

        // Caps typed input for the certificate at 19 characters.
        AddStrLimitKeyListener(CertificateTextField, 19);

        initDone = true;
        // Runs after all widget changes so that the frame lays out the restored size and contents
        // once more.
        myInvalidate();

    }

    /**
     * Filters typed characters to digits, backspace and a single '.' that may not come first. For
     * example, '.' typed into an empty field is dropped, "12" followed by '.' gives "12.", and a
     * second '.' is dropped. Pasted text is not filtered here.
     */
    private void AddUnsigKeyListener(final JTextField txtField) {
        txtField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char caracter = e.getKeyChar();
                if (caracter == '.') {
                    if (txtField.getCaretPosition() == 0) {
                        e.consume();
                    }

                    if (txtField.getText().contains(".")) {
                        e.consume();
                    }
                } else if (((caracter < '0') || (caracter > '9'))
                        && (caracter != '\b')) {
                    e.consume();
                }
            }
        });
    }

    /**
     * Like the unsigned filter, but it also allows one '-' at caret 0 when the text has no sign
     * yet. A '.' is dropped right after the sign or at the start, so "-5.3" can be typed while
     * "-.3" and "--5" cannot.
     */
    private void AddSigKeyListener(final JTextField txtField) {
        txtField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                char caracter = e.getKeyChar();
                if (caracter == '-') {
                    if (txtField.getCaretPosition() > 0) {
                        e.consume();
                    }

                    if (txtField.getText().startsWith("-")) {
                        e.consume();
                    }

                } else if (caracter == '.') {
                    if (txtField.getText().startsWith("-")) {
                        if (txtField.getCaretPosition() == 1) {
                            e.consume();
                        }
                    } else {
                        if (txtField.getCaretPosition() == 0) {
                            e.consume();
                        }
                    }

                    if (txtField.getText().contains(".")) {
                        e.consume();
                    }
                } else if (((caracter < '0') || (caracter > '9'))
                        && (caracter != '\b')) {
                    e.consume();
                }
            }
        });
    }

    /**
     * Checks the length before the key is applied, so once the text holds Len characters, further
     * typed characters are dropped even when a selection would be replaced.
     */
    private void AddStrLimitKeyListener(final JTextField txtField, final int Len) {
        txtField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (txtField.getText().length() >= Len) {
                    e.consume();
                }
            }
        });
    }

    /**
     * Called once from the constructor. Pumps is not cleared here, only the combo box is.
     */
    private void initTankComboBox() {
        DTransfer.FuelPump fPump;

        Integer[] iPumps = DTransfer.getPumps();
        for (Integer i : iPumps) {
            fPump = DTransfer.getRefuel(i.toString());

            // Only pumps whose data-transfer name starts with Def.DEF_TANK_DT_NAME are kept as
            // tanks.
            if (fPump.getDtName().startsWith(Def.DEF_TANK_DT_NAME)) {
                DataTransferTank.TankData tank = new DataTransferTank.TankData();
                tank.fPump = fPump;
                tank.iPump = i;
                // An empty tank name marks a tank with no successful read yet. runToTankData and
                // updateTankData both test for it.
                tank.tankName = "";

                Pumps.add(tank);
            }
        }

        TankComboBox.removeAllItems();
        for (DataTransferTank.TankData tank : Pumps) {
            TankComboBox.addItem(tank);
        }
    }

    /**
     * A negative index, such as -1 from an empty combo box, or an empty tank list leaves
     * everything unchanged. An index past the end becomes 0; for example, a saved index of 3 with
     * two tanks selects the first tank.
     */
    private void setSelectedPump(int index) {
        if (Pumps.size() > 0 && index >= 0) {
            if (index >= Pumps.size()) {
                index = 0;
            }

            JCheckBox cB = commGui.getChkBox();
            cB.setText(Pumps.get(index).toString());

            // Setting the same index again is skipped, which avoids an extra item event.
            if (index != TankComboBox.getSelectedIndex()) {
                TankComboBox.setSelectedIndex(index);
            }
        }
    }

    /**
     * Setting the index fires AccComboBoxItemStateChanged, which only clears and disables the
     * stock fields because initDone is still false.
     */
    private void initAccComboBox() {
        AccComboBox.setSelectedIndex(currUsrGrpNum);
        myInvalidate();

        // Users in a group other than 0 are held to their own account. Group 0 may pick any of the
        // entries 0 to 32.
        if (currUsrGrpNum != 0) {
            AccComboBox.setEnabled(false);
        }
    }

    /**
     * Copies the form into the selected TankData before a transfer and returns false when the tank
     * number cannot be used. The inputs are disabled first and stay disabled until updateTankData
     * or the account handler enables them again.
     */
    private boolean fillSendTankData() {
        int iTmp;
        String sTmp;

        AddToAccStockButton.setEnabled(false);
        AddToAccStockTextField.setEnabled(false);

        SetAccStockButton.setEnabled(false);
        SetAccStockTextField.setEnabled(false);

        CertificateTextField.setEnabled(false);

        DataTransferTank.TankData CP = getCurrentPump();
        sTmp = CP.fPump.getDtName();
        // The last character of the data-transfer name is taken as the tank number; a name ending
        // in '2', for example, gives tankIdx 1. A non-digit character makes parseInt throw
        // NumberFormatException.
        sTmp = sTmp.substring(sTmp.length() - 1);
        iTmp = Integer.parseInt(sTmp);

        // Only tank numbers 1 and 2 are accepted, and any other number ends the transfer before
        // any field is copied.
        if (iTmp < 1 || iTmp > 2) {

            return false;
        }
        CP.tankIdx = iTmp - 1;

        // The account combo holds "0" to "32" in order, so its index is the account group number.
        CP.accGroup = AccComboBox.getSelectedIndex();
        CP.Certificate = CertificateTextField.getText();
        // runStockSet is set by the button handlers: 1 sends the value of the set field, and 0
        // sends the value of the add field.
        if (CP.runStockSet > 0) {
            if (SetAccStockTextField.getText().length() > 0) {
                CP.stockAdminVal = Float.parseFloat(SetAccStockTextField.getText());
            } else {
                CP.stockAdminVal = 0F;
            }
        } else {
            if (AddToAccStockTextField.getText().length() > 0) {
                try {
                    CP.stockAdminVal = Float.parseFloat(AddToAccStockTextField.getText());
                } catch (NumberFormatException ex) {
                    // e.g. only a minus sign, which the disabled add button never sends
                    CP.stockAdminVal = 0F;
                }
            } else {
                CP.stockAdminVal = 0F;
            }
        }
        return true;
    }

    /**
     * Does nothing when fillSendTankData rejects the tank. Otherwise it clears editState and
     * starts the transfer for the selected TankData. Command 21 calls execWriteTankData and
     * command 22 calls execReadTankData; any other value starts nothing.
     */
    private void StartDataTrafser(int runCommand) {

        if (!fillSendTankData()) {
            return;
        }

        editState = false;
        if (runCommand == 21) {
            commGui.execWriteTankData(getCurrentPump());
        } else if (runCommand == 22) {
            commGui.execReadTankData(getCurrentPump());
        }

        myInvalidate();

    }

    private void StopDataTrafser() {
        try {
            this.setClosed(true);
        } catch (PropertyVetoException ex) {
            Logger.getLogger(ToTank.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void getTankStateTreeData(int runCommand) {

        if (editState) {
            StartDataTrafser(runCommand);
        } else {
            StopDataTrafser();
        }

    }

    /**
     * Rebuilds the whole tree model from the selected TankData instead of editing nodes, so data
     * from the previous read is not kept.
     */
    private void updateTankData() {
        DataTransferTank.TankData tankData = getCurrentPump();

        DefaultMutableTreeNode tnkTank = new DefaultMutableTreeNode(tankData.fPump.getPumpName());

        DefaultMutableTreeNode tnkName;
        DefaultMutableTreeNode tnkStock;

        // A non-empty tank name is taken as a successful reply.
        if (tankData.tankName.length() > 0) {
            tnkName = new DefaultMutableTreeNode(LngLoader.getText("TD_TankName", "Tank name: ") + tankData.tankName);
            tnkStock = new DefaultMutableTreeNode(LngLoader.getText("TD_Total", "Total: ") + tankData.totStock);

            tnkTank.add(tnkName);
            tnkTank.add(tnkStock);

            String s1 = LngLoader.getText("TD_MeasuredStock", "Measured stock: ");
            String s2 = LngLoader.getText("TD_FuelTemp", "Fuel temp.: ");

            // Measured stock and fuel temperature are listed only when the tank reports
            // UseTankMeasure above 0.
            if (tankData.UseTankMeasure > 0) {
                tnkStock = new DefaultMutableTreeNode(s1 + tankData.levelStock);
                tnkTank.add(tnkStock);

                tnkStock = new DefaultMutableTreeNode(s2 + tankData.fuelTemp);
                tnkTank.add(tnkStock);
            }
            DefaultMutableTreeNode accIdx;
            DefaultMutableTreeNode accName;
            DefaultMutableTreeNode accStock;

            int i = 0;
            // Account indexes are zero-padded to two digits, so the fourth account is listed as
            // "03".
            DecimalFormat df = new DecimalFormat("00");
            for (DataTransferTank.TankData.TAccStkPar ASP : tankData.accStkPar) {
                accIdx = new DefaultMutableTreeNode(LngLoader.getText("TD_AccGroup", "Account group - ") + df.format(i));
                accName = new DefaultMutableTreeNode(LngLoader.getText("TD_AccName", "Account name - ") + ASP.accName);
                accStock = new DefaultMutableTreeNode(LngLoader.getText("TD_Stock", "Stock: ") + ASP.accStock);
                tnkTank.add(accIdx);
                accIdx.add(accName);
                accIdx.add(accStock);
                i++;
            }

            AddToAccStockTextField.setText("");
            SetAccStockTextField.setText("");
            CertificateTextField.setText("");

            // Inputs are enabled only when the chosen account exists in the reply. With 4
            // accounts, for example, group 5 leaves them disabled. The buttons stay disabled until
            // a valid value is typed.
            if (AccComboBox.getSelectedIndex() < tankData.accStkPar.size()) {
                AddToAccStockTextField.setEnabled(true);
                SetAccStockTextField.setEnabled(true);
                CertificateTextField.setEnabled(true);
            }

        } else {
            tnkName = new DefaultMutableTreeNode(LngLoader.getText("TD_CommError", "** Communication error **"));
            tnkTank.add(tnkName);
        }

        TankStateTree.setModel(
                new DefaultTreeModel(tnkTank));

        TankStateTree.getRowCount();

        // Expanding after setModel is needed because a new model starts with only its root
        // showing.
        expandAll(TankStateTree, true);

        myInvalidate();
    }

    /**
     * Entry point for reads from both the tank combo box and the get button.
     */
    void runFromTankData() {
        if (!initDone) {
            return;
        }

        // Drops a read that comes less than 2000 ms after the last accepted one. For example, with
        // the last read at 10000, a call at 11500 is ignored, because 10000 > 9500, while a call
        // at 12001 runs.
        if (lastRunFromTankData > System.currentTimeMillis() - 2000) {
            return;
        }
        lastRunFromTankData = System.currentTimeMillis();

        // Reapplies the current index so that the CommGui checkbox text follows the tank that was
        // just picked.
        setSelectedPump(TankComboBox.getSelectedIndex());

        // Resetting the flag makes getTankStateTreeData start a read rather than take its other
        // branch.
        editState = true;
        getTankStateTreeData(22);
    }

    /**
     * Entry point for writes from the add and set buttons, which set runStockSet first. Unlike
     * reads, writes have no time limit.
     */
    void runToTankData() {
        setSelectedPump(TankComboBox.getSelectedIndex());
        DataTransferTank.TankData tankData = getCurrentPump();

        // A write is refused until a read has filled in the tank name.
        if (tankData.tankName.length() <= 0) {
            return;
        }

        StartDataTrafser(21);

    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jDBCmdPanel = new javax.swing.JPanel();
        TankDataPanel = new javax.swing.JPanel();
        TankDataPanel1 = new javax.swing.JPanel();
        TankLabel = new javax.swing.JLabel();
        TankComboBox = new javax.swing.JComboBox<>();
        GetTankDataLabel = new javax.swing.JLabel();
        GetTankDataButton = new javax.swing.JButton();
        TankStateLabel = new javax.swing.JLabel();
        TankStateScrollPane = new javax.swing.JScrollPane();
        TankStateTree = new javax.swing.JTree();
        StokSetPanel = new javax.swing.JPanel();
        StokSetPanel1 = new javax.swing.JPanel();
        AccLabel = new javax.swing.JLabel();
        AccComboBox = new javax.swing.JComboBox<>();
        DumyLabel1 = new javax.swing.JLabel();
        DumyLabel2 = new javax.swing.JLabel();
        DumyLabel3 = new javax.swing.JLabel();
        CertificateLabel = new javax.swing.JLabel();
        CertificateTextField = new javax.swing.JTextField();
        DumyLabel6 = new javax.swing.JLabel();
        AddToAccStockLabel = new javax.swing.JLabel();
        AddToAccStockTextField = new javax.swing.JTextField();
        AddToAccStockButton = new javax.swing.JButton();
        DumyLabel4 = new javax.swing.JLabel();
        SetAccStockLabel = new javax.swing.JLabel();
        SetAccStockTextField = new javax.swing.JTextField();
        SetAccStockButton = new javax.swing.JButton();
        // Anonymous subclass that gives onSelectChanged an empty body, so selection changes inside
        // CommGui cause no action in this window.
        commGui = new CommGui(){
            public void onSelectChanged(CommGui curCommGui){

            };
        };

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        // The icon is loaded from the classpath resource /res/Tanker.png, which must be packaged
        // with the classes.
        setFrameIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Tanker.png"))); // NOI18N
        setPreferredSize(new java.awt.Dimension(614, 430));
        setVisible(true);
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

        jDBCmdPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jDBCmdPanel.setLayout(new java.awt.GridLayout(1, 0));

        TankDataPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        TankDataPanel1.setLayout(new java.awt.GridLayout(5, 1, 1, 1));

        TankLabel.setText(LngLoader.getText("TD_TankID", "Tank identification"));
        TankDataPanel1.add(TankLabel);

        TankComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                TankComboBoxItemStateChanged(evt);
            }
        });
        TankDataPanel1.add(TankComboBox);

        GetTankDataLabel.setText(LngLoader.getText("TD_GetTankData", "Get tank data"));
        TankDataPanel1.add(GetTankDataLabel);

        GetTankDataButton.setText(LngLoader.getText("TD_Execute", "Execute"));
        GetTankDataButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                GetTankDataButtonActionPerformed(evt);
            }
        });
        TankDataPanel1.add(GetTankDataButton);

        TankStateLabel.setText(LngLoader.getText("TD_TankData", "Tank data"));
        TankDataPanel1.add(TankStateLabel);

        // Placeholder root shown until the first transfer replaces the model.
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("..");
        TankStateTree.setModel(new DefaultTreeModel(rootNode));
        TankStateScrollPane.setViewportView(TankStateTree);

        javax.swing.GroupLayout TankDataPanelLayout = new javax.swing.GroupLayout(TankDataPanel);
        TankDataPanel.setLayout(TankDataPanelLayout);
        TankDataPanelLayout.setHorizontalGroup(
            TankDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(TankDataPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(TankDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(TankDataPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
                    .addComponent(TankStateScrollPane))
                .addContainerGap())
        );
        TankDataPanelLayout.setVerticalGroup(
            TankDataPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(TankDataPanelLayout.createSequentialGroup()
                .addComponent(TankDataPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(TankStateScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 350, Short.MAX_VALUE)
                .addContainerGap())
        );

        jDBCmdPanel.add(TankDataPanel);

        StokSetPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        // The 16 grid rows include empty labels used as spacers between the account, certificate,
        // add and set groups.
        StokSetPanel1.setLayout(new java.awt.GridLayout(16, 1, 1, 1));

        AccLabel.setText(LngLoader.getText("TD_AccID", "Account identifier"));
        StokSetPanel1.add(AccLabel);

        // Item index equals the item text, so the index can be used directly as the account group
        // number.
        AccComboBox.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32"}));
        AccComboBox.setActionCommand("");
        AccComboBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                AccComboBoxItemStateChanged(evt);
            }
        });
        StokSetPanel1.add(AccComboBox);
        StokSetPanel1.add(DumyLabel1);
        StokSetPanel1.add(DumyLabel2);
        StokSetPanel1.add(DumyLabel3);

        CertificateLabel.setText(LngLoader.getText("TD_Certificate", "Certificate"));
        StokSetPanel1.add(CertificateLabel);

        CertificateTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        CertificateTextField.setEnabled(false);
        StokSetPanel1.add(CertificateTextField);
        StokSetPanel1.add(DumyLabel6);

        AddToAccStockLabel.setText(LngLoader.getText("TD_AddToAccStock", "Add to account stock"));
        StokSetPanel1.add(AddToAccStockLabel);

        AddToAccStockTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        AddToAccStockTextField.setText("0");
        AddToAccStockTextField.setEnabled(false);
        AddToAccStockTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                AddToAccStockTextFieldKeyReleased(evt);
            }
        });
        StokSetPanel1.add(AddToAccStockTextField);

        AddToAccStockButton.setText(LngLoader.getText("TD_Execute", "Execute"));
        AddToAccStockButton.setEnabled(false);
        AddToAccStockButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                AddToAccStockButtonActionPerformed(evt);
            }
        });
        StokSetPanel1.add(AddToAccStockButton);
        StokSetPanel1.add(DumyLabel4);

        SetAccStockLabel.setText(LngLoader.getText("TD_SetAccStock", "Set account stock"));
        StokSetPanel1.add(SetAccStockLabel);

        SetAccStockTextField.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        SetAccStockTextField.setText("0");
        SetAccStockTextField.setEnabled(false);
        SetAccStockTextField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                SetAccStockTextFieldKeyReleased(evt);
            }
        });
        StokSetPanel1.add(SetAccStockTextField);

        SetAccStockButton.setText(LngLoader.getText("TD_Execute", "Execute"));
        SetAccStockButton.setEnabled(false);
        SetAccStockButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SetAccStockButtonActionPerformed(evt);
            }
        });
        StokSetPanel1.add(SetAccStockButton);

        javax.swing.GroupLayout StokSetPanelLayout = new javax.swing.GroupLayout(StokSetPanel);
        StokSetPanel.setLayout(StokSetPanelLayout);
        StokSetPanelLayout.setHorizontalGroup(
            StokSetPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(StokSetPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(commGui, javax.swing.GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(StokSetPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(StokSetPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(StokSetPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addContainerGap()))
        );
        StokSetPanelLayout.setVerticalGroup(
            StokSetPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, StokSetPanelLayout.createSequentialGroup()
                .addContainerGap(450, Short.MAX_VALUE)
                .addComponent(commGui, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
            .addGroup(StokSetPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(StokSetPanelLayout.createSequentialGroup()
                    .addComponent(StokSetPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGap(0, 103, Short.MAX_VALUE)))
        );

        jDBCmdPanel.add(StokSetPanel);

        getContentPane().add(jDBCmdPanel, java.awt.BorderLayout.CENTER);

        pack();
    }
    // </editor-fold>//GEN-END:initComponents

    private void formInternalFrameClosing(javax.swing.event.InternalFrameEvent evt) {//GEN-FIRST:event_formInternalFrameClosing
        // The flag check means that clearing saveSettings skips both saving and closeSettings.
        if (settings.saveSettings) {
            settings.saveSettings();
            settings.closeSettings();
        }
        // Only asks the JVM for a garbage collection once the window is closing.
        System.gc();
    }//GEN-LAST:event_formInternalFrameClosing

    /**
     * Fires on both deselect and select, and the 2000 ms limit in runFromTankData drops the second
     * call.
     */
    private void TankComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_TankComboBoxItemStateChanged
        runFromTankData();
    }//GEN-LAST:event_TankComboBoxItemStateChanged

    private void GetTankDataButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_GetTankDataButtonActionPerformed
        runFromTankData();
    }//GEN-LAST:event_GetTankDataButtonActionPerformed

    /**
     * Marks the request as an addition, so fillSendTankData reads the add field.
     */
    private void AddToAccStockButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_AddToAccStockButtonActionPerformed
        getCurrentPump().runStockSet = 0;
        runToTankData();
    }//GEN-LAST:event_AddToAccStockButtonActionPerformed

    private void SetAccStockButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_SetAccStockButtonActionPerformed
        // Marks the request as an absolute set, so fillSendTankData reads the set field.
        getCurrentPump().runStockSet = 1;
        runToTankData();
    }//GEN-LAST:event_SetAccStockButtonActionPerformed

    /**
     * Each account change clears all three inputs and disables both stock buttons, so a value
     * typed for one account is never sent for another.
     */
    private void AccComboBoxItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_AccComboBoxItemStateChanged
        AddToAccStockTextField.setText("");
        SetAccStockTextField.setText("");
        CertificateTextField.setText("");

        AddToAccStockTextField.setEnabled(false);
        AddToAccStockButton.setEnabled(false);

        SetAccStockTextField.setEnabled(false);
        SetAccStockButton.setEnabled(false);
        if (!initDone) {
            return;
        }

        // accStkPar may still be null, and then the fields stay disabled until data arrives.
        if (getCurrentPump().accStkPar == null) {
            return;
        }

        if (AccComboBox.getSelectedIndex() < getCurrentPump().accStkPar.size()) {
            AddToAccStockTextField.setEnabled(true);

            SetAccStockTextField.setEnabled(true);
        }
    }//GEN-LAST:event_AccComboBoxItemStateChanged

    /**
     * Typing in the add field clears the set field and disables its button, so only one kind of
     * change can be sent at a time.
     */
    private void AddToAccStockTextFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_AddToAccStockTextFieldKeyReleased
        SetAccStockTextField.setText("");
        SetAccStockButton.setEnabled(false);

        String sTmp = AddToAccStockTextField.getText();

        // An empty field disables the add button, which keeps empty input from reaching
        // fillSendTankData through this button.
        if (sTmp.length() <= 0) {
            AddToAccStockButton.setEnabled(false);
            return;
        }

        int iIdx = AccComboBox.getSelectedIndex();
        float fVal;
        try {
            fVal = Float.parseFloat(sTmp);
        } catch (NumberFormatException ex) {
            // e.g. only a leading minus sign typed so far
            AddToAccStockButton.setEnabled(false);
            return;
        }

        // An account index missing from the last reply cannot be checked, so the button stays off.
        if (iIdx >= getCurrentPump().accStkPar.size()) {
            AddToAccStockButton.setEnabled(false);
            return;
        }

        // The add button is enabled only when the account's resulting stock stays between 0 and
        // 90000. For example, with a stock of 500, an input of -600 gives -100 and is refused,
        // while 200 gives 700 and is accepted.
        if (getCurrentPump().accStkPar.get(iIdx).accStock + fVal < 0) {
            AddToAccStockButton.setEnabled(false);
            return;
        }

        if (getCurrentPump().accStkPar.get(iIdx).accStock + fVal > 90000) {
            AddToAccStockButton.setEnabled(false);
            return;
        }

        AddToAccStockButton.setEnabled(true);
    }//GEN-LAST:event_AddToAccStockTextFieldKeyReleased

    /**
     * Mirrors the add handler: typing here clears the add field and disables the add button.
     */
    private void SetAccStockTextFieldKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_SetAccStockTextFieldKeyReleased
        AddToAccStockTextField.setText("");
        AddToAccStockButton.setEnabled(false);

        String sTmp = SetAccStockTextField.getText();

        if (sTmp.length() <= 0) {
            SetAccStockButton.setEnabled(false);
            return;
        }

        int iIdx = AccComboBox.getSelectedIndex();
        float fVal;
        try {
            fVal = Float.parseFloat(sTmp);
        } catch (NumberFormatException ex) {
            // e.g. pasted text
            SetAccStockButton.setEnabled(false);
            return;
        }

        if (iIdx >= getCurrentPump().accStkPar.size()) {
            SetAccStockButton.setEnabled(false);
            return;
        }

        // A negative absolute stock is refused even when it is pasted, since the key filter does
        // not block pasted text.
        if (fVal < 0) {
            SetAccStockButton.setEnabled(false);
            return;
        }

        // The bound uses the tank total rather than the account stock. For example, with a total
        // of 89500, an input of 600 gives 90100 and is refused.
        if (getCurrentPump().totStock + fVal > 90000) {
            SetAccStockButton.setEnabled(false);
            return;
        }

        SetAccStockButton.setEnabled(true);
    }//GEN-LAST:event_SetAccStockTextFieldKeyReleased

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel AccLabel;
    private javax.swing.JComboBox<String> AccComboBox;
    private javax.swing.JLabel AddToAccStockLabel;
    private javax.swing.JButton AddToAccStockButton;
    private javax.swing.JTextField AddToAccStockTextField;
    private javax.swing.JLabel CertificateLabel;
    private javax.swing.JTextField CertificateTextField;
    private javax.swing.JLabel DumyLabel1;
    private javax.swing.JLabel DumyLabel2;
    private javax.swing.JLabel DumyLabel3;
    private javax.swing.JLabel DumyLabel4;
    private javax.swing.JLabel DumyLabel6;
    private javax.swing.JButton GetTankDataButton;
    private javax.swing.JLabel GetTankDataLabel;
    private javax.swing.JLabel SetAccStockLabel;
    private javax.swing.JButton SetAccStockButton;
    private javax.swing.JTextField SetAccStockTextField;
    private javax.swing.JPanel StokSetPanel;
    private javax.swing.JPanel StokSetPanel1;
    /**
     * Holds TankData objects directly, and getCurrentPump casts the selected item back to
     * TankData.
     */
    private javax.swing.JComboBox<DataTransferTank.TankData> TankComboBox;
    private javax.swing.JPanel TankDataPanel;
    private javax.swing.JPanel TankDataPanel1;
    private javax.swing.JLabel TankLabel;
    private javax.swing.JLabel TankStateLabel;
    private javax.swing.JScrollPane TankStateScrollPane;
    private javax.swing.JTree TankStateTree;
    private CommGui commGui;
    private javax.swing.JPanel jDBCmdPanel;
    // End of variables declaration//GEN-END:variables
}
