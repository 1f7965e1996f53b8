/*
 * Validates the new password locally, then hands the old and new ones to Usr.changePsw; a false
 * result becomes the wrong-password message. Any error makes ok return false, so the dialog stays
 * open for another try.
 */
package Users;

import Def.Def;
import Utils.LngLoader;
import java.awt.Frame;
import javax.swing.JPasswordField;

/**
 * Changes the current user's password: the old one, then the new one twice.
 */
public class UsrChangPsw extends UsrDialog {

    private final JPasswordField oldPsw;
    private final JPasswordField newPsw;
    private final JPasswordField repeatPsw;

    public UsrChangPsw(Frame parent, boolean modal) {
        super(parent, modal, LngLoader.getText("MainMenuUsersChangePsw", "Change password"));
        oldPsw = addRow("UsrOldPsw", "Old password", new JPasswordField(15));
        newPsw = addRow("UsrNewPsw", "New password", new JPasswordField(15));
        repeatPsw = addRow("UsrRepeatPsw", "Repeat new password", new JPasswordField(15));
        showDialog();
    }

    @Override
    boolean ok() {
        String p = new String(newPsw.getPassword());
        // The new password is rejected before the old one is tried: it may not be empty, may not
        // equal Def.USR_DEF_PSW, and must match the repeat field.
        if (p.isEmpty() || p.equals(Def.USR_DEF_PSW) || !p.equals(new String(repeatPsw.getPassword()))) {
            return noError(LngLoader.getText("UsrNewPswError", "The new password is empty, the default one, or not repeated"));
        }
        return noError(Usr.changePsw(new String(oldPsw.getPassword()), p) ? null
                : LngLoader.getText("UsrOldPswError", "Wrong password"));
    }
}
