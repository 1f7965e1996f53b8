/*
 * Lists the names Usr.getUserNames gave when the dialog was built.
 */
package Users;

import java.awt.Frame;
import javax.swing.JComboBox;

/**
 * Picks one stored user; getSelectedUser is null on cancel.
 */
public class UsrSelect extends UsrDialog {

    final JComboBox<String> users;
    private String selected;

    public UsrSelect(Frame parent, boolean modal, String title) {
        super(parent, modal, title);
        users = addRow("UsrName", "User name", new JComboBox<>(Usr.getUserNames().toArray(new String[0])));
        showDialog();
    }

    @Override
    boolean ok() {
        // Only OK sets this; Cancel disposes without calling ok, so selected stays null.
        selected = (String) users.getSelectedItem();
        return true;
    }

    public String getSelectedUser() {
        return selected;
    }
}
