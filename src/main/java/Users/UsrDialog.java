package Users;

import Def.Def;
import Utils.ChoiceDialog;
import Utils.LngLoader;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base of the user dialogs: rows of a label and a field, then OK and Cancel. OK closes the dialog
 * when ok() returns true. The permission and account group fields are shared by Add and Manage.
 */
abstract class UsrDialog extends JDialog {

    private static final String[][] BITS = {
        {"UsrViewData", "View data"}, {"UsrExportData", "Export data"},
        {"UsrTransferFrom", "Get data from fuel controllers"}, {"UsrTransferTo", "Send data to fuel controllers"},
        {"UsrEditPremission", "Edit permissions and names"}, {"UsrManageUsr", "Manage users"},
        {"UsrAdminDb", "Administer databases"}, {"UsrSystemUser", "Import and export data"},
        {"UsrSuperUser", "Edit refuels and tanks"}};
    private final JPanel rows = new JPanel(new GridLayout(0, 2, 4, 4));
    private JCheckBox[] bits;
    private JComboBox<String> accGrp;

    UsrDialog(Frame parent, boolean modal, String title) {
        super(parent, title, modal);
        getContentPane().add(rows, BorderLayout.CENTER);
        ChoiceDialog.addOkCancel(this, this::ok);
    }

    abstract boolean ok();

    <T extends Component> T addRow(String key, String def, T field) {
        field.setName(key);
        rows.add(new JLabel(LngLoader.getText(key, def)));
        rows.add(field);
        return field;
    }

    /**
     * A check box for each permission bit and an account group choice of 0..32.
     */
    void addUserFields(int level, int group) {
        bits = new JCheckBox[BITS.length];
        for (int i = 0; i < BITS.length; i++) {
            bits[i] = addRow(BITS[i][0], BITS[i][1], new JCheckBox());
            bits[i].setSelected((level & (1 << i)) != 0);
        }
        String[] groups = new String[33];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = String.valueOf(i);
        }
        accGrp = addRow("UsrAccGroup", "Account group", new JComboBox<>(groups));
        accGrp.setSelectedIndex(group);
    }

    int getLevel() {
        int level = 0;
        for (int i = 0; i < bits.length; i++) {
            level |= bits[i].isSelected() ? 1 << i : 0;
        }
        return level & Def.USR_SUPER_USER_LEV;
    }

    int getAccGrp() {
        return accGrp.getSelectedIndex();
    }

    /**
     * Shows the error when there is one; true when there is none.
     */
    boolean noError(String error) {
        if (error != null) {
            JOptionPane.showMessageDialog(this, error, LngLoader.getText("Error", "Error"), JOptionPane.ERROR_MESSAGE);
        }
        return error == null;
    }

    void showDialog() {
        pack();
        setLocationRelativeTo(getParent());
    }
}
