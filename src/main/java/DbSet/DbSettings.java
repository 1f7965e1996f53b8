/*
 * Shows a dialog, modal or not as the caller asks, for editing connection settings of three
 * database kinds (SQLite, MySQL and MsSQL) and for choosing which one is active. The constructor
 * builds the widgets, fills each tab's fields from the matching DbSet segment, restricts the
 * numeric fields to digits, and reads the stored choice into iDbSel. That index then drives both
 * the radio group and the visible tab. Save, and Test connection, which runs the same steps,
 * passes each tab's fields to its segment wrapper and writes the choice through DbSet.setSelDb. A
 * number that fails to parse makes that tab reload its fields from DbSet instead of being applied.
 */
package DbSet;

import Def.Def;

import Utils.LngLoader;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.simple.JSONObject;

public class DbSettings extends javax.swing.JDialog {
    /**
     * Index of the chosen database: 0 SQLite, 1 MySQL, 2 MsSQL. The same number is used as the
     * DbTabbedPane tab index, so initComponents must keep adding the tabs in the order SQLite,
     * MySQL, MsSQL.
     */
    int iDbSel = 0;
    /**
     * initComponents must run first, because every widget used afterwards is created there and any
     * earlier use would hit a null reference. It also packs the dialog, so setLocationRelativeTo
     * at the end positions a window whose size is already known.
     */
    public DbSettings(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Set after initComponents, which calls setIconImage(null); in the reverse order the icon
        // would be cleared again.
        this.setIconImage(new ImageIcon(getClass().getResource("/res/SettingsDB.png")).getImage());
        this.setTitle(LngLoader.getText("DbSetDataSettings", "Database settings"));
        // All three tabs are filled before the selection is applied, so a tab the user switches to
        // later shows the stored values rather than empty fields.
        getSQLiteData();
        getMySQLData();
        getMsSQLData();
        // Only the port and timeout fields get the digit filter; the server, database, user,
        // password and file name fields take any text.
        AddKeyListener(MySqlTcpPortTextField);
        AddKeyListener(MsSqlTcpPortTextField);
        AddKeyListener(SQLiteDbTimeOutTextField);
        AddKeyListener(MySqlDbTimeOutTextField);
        AddKeyListener(MsSqlDbTimeOutTextField);
        // getSelection maps the stored name to iDbSel, and activateSelection then shows it.
        // Swapping the two would display the initial 0 instead of the stored choice.
        getSelection();
        activateSelection();
        this.setLocationRelativeTo(parent);
    }
    // Lets only digits and backspace through.
    private void AddKeyListener(final JTextField txtField) {
        txtField.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                char caracter = e.getKeyChar();
                // A consumed event is not inserted, so typing 'a' or '-' leaves the field
                // unchanged. The check only sees typed characters, so the text parsed later can
                // still be empty or too large for an int; the set...Data methods handle that case.
                if (((caracter < '0') || (caracter > '9')) && (caracter != '\b')) {
                    e.consume();
                }
            }
        });           
    }
    /**
     * Compares the name from DbSet.getSelDb with the three segment names in Def. A name matching
     * none of them falls back to 0, the same result as an exact SQLite match.
     */
    void getSelection() {
        String sSel = DbSet.getSelDb();
        if (sSel.contentEquals(Def.SQL_LT_SEG_NAME)) {
            iDbSel = 0;
        } else if (sSel.contentEquals(Def.SQL_MY_SEG_NAME)) {
            iDbSel = 1;
        } else if (sSel.contentEquals(Def.SQL_MS_SEG_NAME)) {
            iDbSel = 2;
        } else {
            iDbSel = 0;
        }
    }
    /**
     * Writes the segment name for iDbSel back through DbSet.setSelDb. The default branch has no
     * break: an out-of-range index is first reset to 0 and then falls into case 0, so SQLite's
     * name is stored.
     */
    void setSelection() {
        switch (iDbSel) {
            default:
                iDbSel = 0;
            case 0:
                DbSet.setSelDb(Def.SQL_LT_SEG_NAME);
                break;
            case 1:
                DbSet.setSelDb(Def.SQL_MY_SEG_NAME);
                break;
            case 2:
                DbSet.setSelDb(Def.SQL_MS_SEG_NAME);
                break;
        }
    }
    /**
     * Brings the radio group and the tab pane into line with iDbSel. It uses the same fall-through
     * as setSelection: any value other than 0, 1 or 2 becomes 0 and selects SQLite.
     */
    void activateSelection() {
        switch (iDbSel) {
            default:
                iDbSel = 0;
            case 0:
                // ButtonGroup.setSelected with a model marks that radio button and clears the
                // other two in the group.
                DbSettingsButtonGroup.setSelected(SQLiteRButton.getModel(), true);
                break;
            case 1:
                DbSettingsButtonGroup.setSelected(MySQLRButton.getModel(), true);
                break;
            case 2:
                DbSettingsButtonGroup.setSelected(MsSQLRButton.getModel(), true);
                break;
        }
        // Shows the tab with the same index. Only the radio buttons change iDbSel, so picking a
        // tab by hand just views another set of fields and leaves the choice as it was.
        DbTabbedPane.setSelectedIndex(iDbSel);        
    }
    /**
     * Wraps the SQLite segment from DbSet in a SqLtSet and copies its file name and timeout into
     * the text fields, turning the int timeout into text with String.valueOf. The cast throws
     * ClassCastException if the segment is not a JSONObject.
     */
    void getSQLiteData() {
        DbSet.SqLtSet sqlSet = new DbSet.SqLtSet((JSONObject) DbSet.get(Def.SQL_LT_SEG_NAME));
        SQLiteFileNameTextField.setText(sqlSet.getFileName());
        SQLiteDbTimeOutTextField.setText(String.valueOf(sqlSet.getTimeOut()));
    }
    /**
     * The file name is passed to the wrapper before the timeout is parsed, so it is applied even
     * when the timeout text is bad. On a NumberFormatException, getSQLiteData refills both fields
     * from DbSet and discards what was typed.
     */
    void setSQLiteData() {
        DbSet.SqLtSet sqlSet = new DbSet.SqLtSet((JSONObject) DbSet.get(Def.SQL_LT_SEG_NAME));
        sqlSet.setFileName(SQLiteFileNameTextField.getText());
        try {
            // parseInt of "1500" gives 1500. An empty field, or a value past 2147483647 such as
            // "99999999999", throws NumberFormatException even though the key filter lets only
            // digits in.
            int timeOut = Integer.parseInt(SQLiteDbTimeOutTextField.getText());
            sqlSet.setTimeOut(timeOut);        
        } catch (NumberFormatException e) {
            getSQLiteData();
            return;
        }
    }
    /**
     * Uses the same pattern as getSQLiteData for the MySQL segment and fills six fields; port and
     * timeout are ints shown as text.
     */
    void getMySQLData() {
        DbSet.MySqlSet sqlSet = new DbSet.MySqlSet((JSONObject) DbSet.get(Def.SQL_MY_SEG_NAME));
        MySqlServerNameTextField.setText(sqlSet.getServerName());
        MySqlTcpPortTextField.setText(String.valueOf(sqlSet.getTcpPort()));
        MySqlDbNameTextField.setText(sqlSet.getDbName());
        MySqlUserTextField.setText(sqlSet.getUser());
        MySqlPswTextField.setText(sqlSet.getPsw());
        MySqlDbTimeOutTextField.setText(String.valueOf(sqlSet.getTimeOut()));
    }
    /**
     * Both numbers are handled first, and the four text values only after both parse. Example:
     * with port "3306" and an empty timeout, setTcpPort(3306) is already called when parseInt("")
     * throws. The server, database, user and password are then not passed on, and getMySQLData
     * reloads all six fields.
     */
    void setMySQLData() {
        DbSet.MySqlSet sqlSet = new DbSet.MySqlSet((JSONObject) DbSet.get(Def.SQL_MY_SEG_NAME));
        try {
            int tcpPort = Integer.parseInt(MySqlTcpPortTextField.getText());
            sqlSet.setTcpPort(tcpPort);        
            int timeOut = Integer.parseInt(MySqlDbTimeOutTextField.getText());
            sqlSet.setTimeOut(timeOut);        
        } catch (NumberFormatException e) {
            getMySQLData();
            return;
        }
        // Reached only when both the port and the timeout parsed.
        sqlSet.setServerName(MySqlServerNameTextField.getText());
        sqlSet.setDbName(MySqlDbNameTextField.getText());
        sqlSet.setUser(MySqlUserTextField.getText());
        sqlSet.setPsw(MySqlPswTextField.getText());

    }
    /**
     * Does the same as getMySQLData, for the MsSQL segment.
     */
    void getMsSQLData() {
        DbSet.MsSqlSet sqlSet = new DbSet.MsSqlSet((JSONObject) DbSet.get(Def.SQL_MS_SEG_NAME));
        MsSqlServerNameTextField.setText(sqlSet.getServerName());
        MsSqlTcpPortTextField.setText(String.valueOf(sqlSet.getTcpPort()));
        MsSqlDbNameTextField.setText(sqlSet.getDbName());
        MsSqlUserTextField.setText(sqlSet.getUser());
        MsSqlPswTextField.setText(sqlSet.getPsw());
        MsSqlDbTimeOutTextField.setText(String.valueOf(sqlSet.getTimeOut()));
    }
    /**
     * Does the same as setMySQLData, for the MsSQL segment: the port, then the timeout, then the
     * four texts, with the same reload on a parse failure.
     */
    void setMsSQLData() {
        DbSet.MsSqlSet sqlSet = new DbSet.MsSqlSet((JSONObject) DbSet.get(Def.SQL_MS_SEG_NAME));
        try {
            int tcpPort = Integer.parseInt(MsSqlTcpPortTextField.getText());
            sqlSet.setTcpPort(tcpPort);        
            int timeOut = Integer.parseInt(MsSqlDbTimeOutTextField.getText());
            sqlSet.setTimeOut(timeOut);        
        } catch (NumberFormatException e) {
            getMsSQLData();
            return;
        }
        sqlSet.setServerName(MsSqlServerNameTextField.getText());
        sqlSet.setDbName(MsSqlDbNameTextField.getText());
        sqlSet.setUser(MsSqlUserTextField.getText());
        sqlSet.setPsw(MsSqlPswTextField.getText());
    }
    /**
     * Builds the widget tree. On the left is a tab pane with one panel per database, in the order
     * SQLite, MySQL, MsSQL to match iDbSel. In the centre is a tabbed box holding the three radio
     * buttons, with Test connection and Save. Close runs along the bottom. Labels take their text
     * from LngLoader by key, and pack at the end sizes the dialog.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        DbSettingsButtonGroup = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        DbTabbedPane = new javax.swing.JTabbedPane();
        SQLitePanel = new javax.swing.JPanel();
        SQLiteFileNameLabel = new javax.swing.JLabel();
        jPanel_1 = new javax.swing.JPanel();
        SQLiteFileNameTextField = new javax.swing.JTextField();
        SQLiteDbTimeOutLabel = new javax.swing.JLabel();
        SQLiteDbPanel_1 = new javax.swing.JPanel();
        SQLiteDbTimeOutTextField = new javax.swing.JTextField();
        MySqlPanel = new javax.swing.JPanel();
        MySqlServerNameLabel = new javax.swing.JLabel();
        jPanel_2 = new javax.swing.JPanel();
        MySqlServerNameTextField = new javax.swing.JTextField();
        MySqlTcpPortLabel = new javax.swing.JLabel();
        jPanel_3 = new javax.swing.JPanel();
        MySqlTcpPortTextField = new javax.swing.JTextField();
        MySqlDbNameLabel = new javax.swing.JLabel();
        jPanel_4 = new javax.swing.JPanel();
        MySqlDbNameTextField = new javax.swing.JTextField();
        MySqlUserLabel = new javax.swing.JLabel();
        jPanel_5 = new javax.swing.JPanel();
        MySqlUserTextField = new javax.swing.JTextField();
        MySqlPswLabel = new javax.swing.JLabel();
        jPanel_6 = new javax.swing.JPanel();
        MySqlPswTextField = new javax.swing.JTextField();
        MySqlDbTimeOutLabel = new javax.swing.JLabel();
        MySqlDbPanel_1 = new javax.swing.JPanel();
        MySqlDbTimeOutTextField = new javax.swing.JTextField();
        MsSqlPanel = new javax.swing.JPanel();
        MsSqlServerNameLabel = new javax.swing.JLabel();
        jPanel_7 = new javax.swing.JPanel();
        MsSqlServerNameTextField = new javax.swing.JTextField();
        MsSqlTcpPortLabel = new javax.swing.JLabel();
        jPanel_8 = new javax.swing.JPanel();
        MsSqlTcpPortTextField = new javax.swing.JTextField();
        MsSqlDbNameLabel = new javax.swing.JLabel();
        jPanel_9 = new javax.swing.JPanel();
        MsSqlDbNameTextField = new javax.swing.JTextField();
        MsSqlUserLabel = new javax.swing.JLabel();
        jPanel_10 = new javax.swing.JPanel();
        MsSqlUserTextField = new javax.swing.JTextField();
        MsSqlPswLabel = new javax.swing.JLabel();
        jPanel_11 = new javax.swing.JPanel();
        MsSqlPswTextField = new javax.swing.JTextField();
        MsSqlDbTimeOutLabel = new javax.swing.JLabel();
        MsSqlDbPanel_1 = new javax.swing.JPanel();
        MsSqlDbTimeOutTextField = new javax.swing.JTextField();
        jPanel3 = new javax.swing.JPanel();
        jTabbedPane2 = new javax.swing.JTabbedPane();
        jPanel5 = new javax.swing.JPanel();
        SQLiteRButton = new javax.swing.JRadioButton();
        MySQLRButton = new javax.swing.JRadioButton();
        MsSQLRButton = new javax.swing.JRadioButton();
        SaveButton = new javax.swing.JToggleButton();
        TestConnection = new javax.swing.JToggleButton();
        CloseButton = new javax.swing.JToggleButton();

        // Closing the window disposes the dialog without saving, the same as the Close button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(null);
        setResizable(false);
        getContentPane().setLayout(new java.awt.BorderLayout(2, 2));

        jPanel1.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel2.setBorder(BorderFactory.createBevelBorder(0));

        DbTabbedPane.setMinimumSize(new java.awt.Dimension(300, 60));

        // GridLayout gives twelve equal rows. The MySQL and MsSQL panels fill all twelve with six
        // label and field pairs, while SQLite uses only four, so its rows keep the same height as
        // on the other tabs and the rest stay blank.
        SQLitePanel.setLayout(new java.awt.GridLayout(12, 1, 2, 2));

        SQLiteFileNameLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/File.png"))); // NOI18N
        SQLiteFileNameLabel.setText(LngLoader.getText("DbSetFileName", "Database file name"));
        // Clicking this label, not the text field, opens the file chooser in
        // SQLiteFileNameLabelMouseClicked.
        SQLiteFileNameLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                SQLiteFileNameLabelMouseClicked(evt);
            }
        });
        SQLitePanel.add(SQLiteFileNameLabel);

        // Each text field sits in the centre of its own bordered panel, so it gets a lowered bevel
        // and stretches across the row.
        jPanel_1.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_1.setLayout(new java.awt.BorderLayout());
        jPanel_1.add(SQLiteFileNameTextField, java.awt.BorderLayout.CENTER);

        SQLitePanel.add(jPanel_1);

        SQLiteDbTimeOutLabel.setText(LngLoader.getText("DbSetTimeOut", "Database timeout [ms]"));
        SQLitePanel.add(SQLiteDbTimeOutLabel);

        SQLiteDbPanel_1.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        SQLiteDbPanel_1.setLayout(new java.awt.BorderLayout());

        SQLiteDbTimeOutTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                SQLiteDbTimeOutTextFieldFocusGained(evt);
            }
        });
        SQLiteDbPanel_1.add(SQLiteDbTimeOutTextField, java.awt.BorderLayout.CENTER);

        SQLitePanel.add(SQLiteDbPanel_1);

        // Tab titles are fixed text; only the labels inside the tabs go through LngLoader.
        DbTabbedPane.addTab("SQLite", SQLitePanel);

        MySqlPanel.setLayout(new java.awt.GridLayout(12, 1, 2, 2));

        MySqlServerNameLabel.setText(LngLoader.getText("DbSetServerName", "Server name"));
        MySqlPanel.add(MySqlServerNameLabel);

        jPanel_2.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_2.setLayout(new java.awt.BorderLayout());
        jPanel_2.add(MySqlServerNameTextField, java.awt.BorderLayout.CENTER);

        MySqlPanel.add(jPanel_2);

        MySqlTcpPortLabel.setText(LngLoader.getText("DbSetTcpPort", "TCP port"));
        MySqlPanel.add(MySqlTcpPortLabel);

        jPanel_3.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_3.setLayout(new java.awt.BorderLayout());
        jPanel_3.add(MySqlTcpPortTextField, java.awt.BorderLayout.CENTER);

        MySqlPanel.add(jPanel_3);

        MySqlDbNameLabel.setText(LngLoader.getText("DbSetDbName", "Database name"));
        MySqlPanel.add(MySqlDbNameLabel);

        jPanel_4.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_4.setLayout(new java.awt.BorderLayout());
        jPanel_4.add(MySqlDbNameTextField, java.awt.BorderLayout.CENTER);

        MySqlPanel.add(jPanel_4);

        MySqlUserLabel.setText(LngLoader.getText("DbSetUser", "User"));
        MySqlPanel.add(MySqlUserLabel);

        jPanel_5.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_5.setLayout(new java.awt.BorderLayout());
        jPanel_5.add(MySqlUserTextField, java.awt.BorderLayout.CENTER);

        MySqlPanel.add(jPanel_5);

        MySqlPswLabel.setText(LngLoader.getText("DbSetPsw", "Password"));
        MySqlPanel.add(MySqlPswLabel);

        jPanel_6.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_6.setLayout(new java.awt.BorderLayout());
        jPanel_6.add(MySqlPswTextField, java.awt.BorderLayout.CENTER);

        MySqlPanel.add(jPanel_6);

        MySqlDbTimeOutLabel.setText(LngLoader.getText("DbSetTimeOut", "Database timeout [ms]"));
        MySqlPanel.add(MySqlDbTimeOutLabel);

        MySqlDbPanel_1.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        MySqlDbPanel_1.setLayout(new java.awt.BorderLayout());

        MySqlDbTimeOutTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                MySqlDbTimeOutTextFieldFocusGained(evt);
            }
        });
        MySqlDbPanel_1.add(MySqlDbTimeOutTextField, java.awt.BorderLayout.CENTER);

        MySqlPanel.add(MySqlDbPanel_1);

        DbTabbedPane.addTab("MySQL", MySqlPanel);

        MsSqlPanel.setLayout(new java.awt.GridLayout(12, 1, 2, 2));

        MsSqlServerNameLabel.setText(LngLoader.getText("DbSetServerName", "Server name"));
        MsSqlPanel.add(MsSqlServerNameLabel);

        jPanel_7.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_7.setLayout(new java.awt.BorderLayout());
        jPanel_7.add(MsSqlServerNameTextField, java.awt.BorderLayout.CENTER);

        MsSqlPanel.add(jPanel_7);

        MsSqlTcpPortLabel.setText(LngLoader.getText("DbSetTcpPort", "TCP port"));
        MsSqlPanel.add(MsSqlTcpPortLabel);

        jPanel_8.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_8.setLayout(new java.awt.BorderLayout());
        jPanel_8.add(MsSqlTcpPortTextField, java.awt.BorderLayout.CENTER);

        MsSqlPanel.add(jPanel_8);

        MsSqlDbNameLabel.setText(LngLoader.getText("DbSetDbName", "Database name"));
        MsSqlPanel.add(MsSqlDbNameLabel);

        jPanel_9.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_9.setLayout(new java.awt.BorderLayout());
        jPanel_9.add(MsSqlDbNameTextField, java.awt.BorderLayout.CENTER);

        MsSqlPanel.add(jPanel_9);

        MsSqlUserLabel.setText(LngLoader.getText("DbSetUser", "User"));
        MsSqlPanel.add(MsSqlUserLabel);

        jPanel_10.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_10.setLayout(new java.awt.BorderLayout());
        jPanel_10.add(MsSqlUserTextField, java.awt.BorderLayout.CENTER);

        MsSqlPanel.add(jPanel_10);

        MsSqlPswLabel.setText(LngLoader.getText("DbSetPsw", "Password"));
        MsSqlPanel.add(MsSqlPswLabel);

        jPanel_11.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel_11.setLayout(new java.awt.BorderLayout());
        jPanel_11.add(MsSqlPswTextField, java.awt.BorderLayout.CENTER);

        MsSqlPanel.add(jPanel_11);

        MsSqlDbTimeOutLabel.setText(LngLoader.getText("DbSetTimeOut", "Database timeout [ms]"));
        MsSqlPanel.add(MsSqlDbTimeOutLabel);

        MsSqlDbPanel_1.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        MsSqlDbPanel_1.setLayout(new java.awt.BorderLayout());

        MsSqlDbTimeOutTextField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                MsSqlDbTimeOutTextFieldFocusGained(evt);
            }
        });
        MsSqlDbPanel_1.add(MsSqlDbTimeOutTextField, java.awt.BorderLayout.CENTER);

        MsSqlPanel.add(MsSqlDbPanel_1);

        DbTabbedPane.addTab("MsSQL", MsSqlPanel);

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(DbTabbedPane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(DbTabbedPane, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // This name applies to the whole tab pane, not to the SQLite tab alone.
        DbTabbedPane.getAccessibleContext().setAccessibleName("SQL Lite");

        // The settings tabs take the west area of jPanel1, jPanel3 with the choice and action
        // buttons takes the centre, and Close takes the page end.
        jPanel1.add(jPanel2, java.awt.BorderLayout.WEST);

        jPanel3.setBorder(BorderFactory.createBevelBorder(0));

        // All three radio buttons share DbSettingsButtonGroup, so at most one is selected at a
        // time. Each one's action sets iDbSel and calls activateSelection.
        DbSettingsButtonGroup.add(SQLiteRButton);
        SQLiteRButton.setText("SQLite");
        SQLiteRButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SQLiteRButtonActionPerformed(evt);
            }
        });

        DbSettingsButtonGroup.add(MySQLRButton);
        MySQLRButton.setText("MySQL");
        MySQLRButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MySQLRButtonActionPerformed(evt);
            }
        });

        DbSettingsButtonGroup.add(MsSQLRButton);
        MsSQLRButton.setText("MsSQL");
        MsSQLRButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MsSQLRButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(MsSQLRButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(MySQLRButton, javax.swing.GroupLayout.DEFAULT_SIZE, 134, Short.MAX_VALUE)
                    .addComponent(SQLiteRButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The trailing gap of 241 with a growable maximum keeps the three radio buttons stacked at
        // the top of the panel.
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(SQLiteRButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(MySQLRButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(MsSQLRButton)
                .addContainerGap(241, Short.MAX_VALUE))
        );

        jTabbedPane2.addTab(LngLoader.getText("DbSetDbChoice", "Database choice"), jPanel5);

        SaveButton.setText(LngLoader.getText("Save", "Save"));
        SaveButton.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        SaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SaveButtonActionPerformed(evt);
            }
        });

        TestConnection.setText(LngLoader.getText("DbTestConnection", "Test connection"));
        TestConnection.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        TestConnection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                TestConnectionActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // The button column and jTabbedPane2 are parallel groups over the same panel, so the
        // buttons share the space of the tab box instead of sitting beside it.
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(SaveButton, javax.swing.GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
                    .addComponent(TestConnection, javax.swing.GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane2)
            )
        );
        // The growable 276 gap at the top pushes Test connection and Save to the lower end, with
        // an 18-pixel gap between them.
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap(276, Short.MAX_VALUE)
                .addComponent(TestConnection)
                .addGap(18, 18, 18)
                .addComponent(SaveButton)
                .addContainerGap())
            .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane2)
            )
        );

        jPanel1.add(jPanel3, java.awt.BorderLayout.CENTER);

        CloseButton.setText(LngLoader.getText("Close", "Close"));
        CloseButton.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
        CloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CloseButtonActionPerformed(evt);
            }
        });
        jPanel1.add(CloseButton, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Disposes the dialog without applying anything, so edits made since the last Save are lost.
     */
    private void CloseButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_CloseButtonActionPerformed
        this.dispose();
    }//GEN-LAST:event_CloseButtonActionPerformed

    /**
     * Applies the three tabs in turn and then the chosen database. Each set...Data call handles
     * its own parse failure and returns, so a bad number in one tab does not stop the other tabs
     * or the selection from being applied.
     */
    private void SaveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_SaveButtonActionPerformed
        setSQLiteData();
        setMySQLData();
        setMsSQLData();
        setSelection();
    }//GEN-LAST:event_SaveButtonActionPerformed

    /**
     * Each radio handler stores its fixed index and lets activateSelection switch to the matching
     * tab. The new choice reaches DbSet.setSelDb only on Save.
     */
    private void SQLiteRButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_SQLiteRButtonActionPerformed
        iDbSel = 0;
        activateSelection();
    }//GEN-LAST:event_SQLiteRButtonActionPerformed

    private void MySQLRButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_MySQLRButtonActionPerformed
        iDbSel = 1;
        activateSelection();
    }//GEN-LAST:event_MySQLRButtonActionPerformed

    private void MsSQLRButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_MsSQLRButtonActionPerformed
        iDbSel = 2;
        activateSelection();
    }//GEN-LAST:event_MsSQLRButtonActionPerformed

    /**
     * Lets the user pick a SQLite file and writes the result, always ending in .db, into the file
     * name field. The chooser filters for .db files and starts at the path currently in the field.
     */
    private void SQLiteFileNameLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_SQLiteFileNameLabelMouseClicked
        JFileChooser fileChooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("SQLite files", "db");
        fileChooser.setFileFilter(filter);
        String sFileName = SQLiteFileNameTextField.getText();
        // A leading dot means a path relative to the working directory.
        if (!sFileName.isEmpty() && sFileName.charAt(0) == '.') {
            // Paths.get("") made absolute is the working directory. Example: with working
            // directory /home/u/app and field ./data/x.db, the result is /home/u/app/data/x.db,
            // since only the first character, the dot, is dropped.
            Path currentRelativePath = Paths.get("");
            String s = currentRelativePath.toAbsolutePath().toString();
            sFileName = s + sFileName.substring(1);
        }
        fileChooser.setSelectedFile(new File(sFileName));
        int returnVal = fileChooser.showOpenDialog(this);
        // Cancel or an error in the chooser leaves the field unchanged.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            sFileName = fileChooser.getSelectedFile().getPath();
        } else {
            return;
        }
        int Idx;
        // Everything from the last dot of the file name on is replaced with .db; a dot at index 0
        // or in a folder name is kept. Example: /work/app.sqlite becomes /work/app.db, and
        // /work/v1.2/app becomes /work/v1.2/app.db.
        if ((Idx = sFileName.lastIndexOf('.')) > 0 && Idx > sFileName.lastIndexOf(File.separatorChar)) {
            sFileName = sFileName.substring(0, Idx);
        }
        // A name that already ends in .db loses that extension above and gets it back here, so
        // /work/app.db stays /work/app.db.
        sFileName += ".db";
        SQLiteFileNameTextField.setText(sFileName);
    }//GEN-LAST:event_SQLiteFileNameLabelMouseClicked

    /**
     * Calls the Save handler with the same event, so it applies all three tabs and the choice
     * exactly as Save does.
     */
    private void TestConnectionActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_TestConnectionActionPerformed
        SaveButtonActionPerformed(evt);
    }//GEN-LAST:event_TestConnectionActionPerformed

    private void SQLiteDbTimeOutTextFieldFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_SQLiteDbTimeOutTextFieldFocusGained
    }//GEN-LAST:event_SQLiteDbTimeOutTextFieldFocusGained

    private void MySqlDbTimeOutTextFieldFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_MySqlDbTimeOutTextFieldFocusGained
    }//GEN-LAST:event_MySqlDbTimeOutTextFieldFocusGained

    private void MsSqlDbTimeOutTextFieldFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_MsSqlDbTimeOutTextFieldFocusGained
    }//GEN-LAST:event_MsSqlDbTimeOutTextFieldFocusGained

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JToggleButton CloseButton;
    /**
     * Groups the three radio buttons so only one database can be chosen at a time.
     */
    private javax.swing.ButtonGroup DbSettingsButtonGroup;
    /**
     * Holds the tabs in the order SQLite, MySQL, MsSQL; its selected index follows iDbSel through
     * activateSelection.
     */
    private javax.swing.JTabbedPane DbTabbedPane;
    private javax.swing.JRadioButton MsSQLRButton;
    private javax.swing.JLabel MsSqlDbNameLabel;
    private javax.swing.JTextField MsSqlDbNameTextField;
    private javax.swing.JPanel MsSqlDbPanel_1;
    private javax.swing.JLabel MsSqlDbTimeOutLabel;
    private javax.swing.JTextField MsSqlDbTimeOutTextField;
    private javax.swing.JPanel MsSqlPanel;
    private javax.swing.JLabel MsSqlPswLabel;
    private javax.swing.JTextField MsSqlPswTextField;
    private javax.swing.JLabel MsSqlServerNameLabel;
    private javax.swing.JTextField MsSqlServerNameTextField;
    private javax.swing.JLabel MsSqlTcpPortLabel;
    private javax.swing.JTextField MsSqlTcpPortTextField;
    private javax.swing.JLabel MsSqlUserLabel;
    private javax.swing.JTextField MsSqlUserTextField;
    private javax.swing.JRadioButton MySQLRButton;
    private javax.swing.JLabel MySqlDbNameLabel;
    private javax.swing.JTextField MySqlDbNameTextField;
    private javax.swing.JPanel MySqlDbPanel_1;
    private javax.swing.JLabel MySqlDbTimeOutLabel;
    private javax.swing.JTextField MySqlDbTimeOutTextField;
    private javax.swing.JPanel MySqlPanel;
    private javax.swing.JLabel MySqlPswLabel;
    private javax.swing.JTextField MySqlPswTextField;
    private javax.swing.JLabel MySqlServerNameLabel;
    private javax.swing.JTextField MySqlServerNameTextField;
    private javax.swing.JLabel MySqlTcpPortLabel;
    private javax.swing.JTextField MySqlTcpPortTextField;
    private javax.swing.JLabel MySqlUserLabel;
    private javax.swing.JTextField MySqlUserTextField;
    private javax.swing.JPanel SQLiteDbPanel_1;
    private javax.swing.JLabel SQLiteDbTimeOutLabel;
    private javax.swing.JTextField SQLiteDbTimeOutTextField;
    private javax.swing.JLabel SQLiteFileNameLabel;
    private javax.swing.JTextField SQLiteFileNameTextField;
    private javax.swing.JPanel SQLitePanel;
    private javax.swing.JRadioButton SQLiteRButton;
    private javax.swing.JToggleButton SaveButton;
    private javax.swing.JToggleButton TestConnection;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel_1;
    private javax.swing.JPanel jPanel_10;
    private javax.swing.JPanel jPanel_11;
    private javax.swing.JPanel jPanel_2;
    private javax.swing.JPanel jPanel_3;
    private javax.swing.JPanel jPanel_4;
    private javax.swing.JPanel jPanel_5;
    private javax.swing.JPanel jPanel_6;
    private javax.swing.JPanel jPanel_7;
    private javax.swing.JPanel jPanel_8;
    private javax.swing.JPanel jPanel_9;
    /**
     * Holds the single tab with the radio buttons. It is separate from DbTabbedPane, and its index
     * is not tied to iDbSel.
     */
    private javax.swing.JTabbedPane jTabbedPane2;
    // End of variables declaration//GEN-END:variables
}
