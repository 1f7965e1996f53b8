/*
 * Confirms the picked name in a yes/no box, then deletes it through Usr.deleteUser; a false result
 * shows an error and keeps the dialog open.
 */
package Users;

import Utils.LngLoader;
import java.awt.Frame;
import javax.swing.JOptionPane;

/**
 * Picks a user and deletes it after a confirmation; the current user can't be deleted.
 */
public class UsrDelete extends UsrSelect {

    public UsrDelete(Frame parent, boolean modal) {
        super(parent, modal, LngLoader.getText("UsrDeleteUser", "Delete user"));
    }

    @Override
    boolean ok() {
        String user = (String) users.getSelectedItem();
        // No selection, as when the name list is empty, or any answer but Yes returns false with
        // no error, so the dialog stays open.
        if (user == null || JOptionPane.showConfirmDialog(this,
                LngLoader.getText("UsrDeleteConfirm", "Delete _Val01_?").replace("_Val01_", user),
                getTitle(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return false;
        }
        return noError(Usr.deleteUser(user) ? null : LngLoader.getText("UsrDeleteError", "The user can't be deleted"));
    }
}
