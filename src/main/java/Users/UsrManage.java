/*
 * Reads the user's stored entry to preset the permission boxes and group, then sends the edited
 * values and the reset flag to Usr.updateUser, whose error text, if any, is shown.
 */
package Users;

import Utils.Settings;
import java.awt.Frame;
import javax.swing.JCheckBox;
import org.json.simple.JSONObject;

/**
 * Edits a user's permissions and account group, and can reset its password to the default.
 */
public class UsrManage extends UsrDialog {

    private final String user;
    private final JCheckBox resetPsw;

    public UsrManage(Frame parent, boolean modal, String title, String user) {
        super(parent, modal, title);
        this.user = user;
        JSONObject e = Usr.entry(user);
        // Settings.getInteger gives 0 when the entry is null or a value isn't a number, so an
        // unknown user opens with no permissions and group 0.
        addUserFields(Settings.getInteger(e, "level", 0), Settings.getInteger(e, "accGrp", 0));
        resetPsw = addRow("UsrResetPsw", "Reset the password", new JCheckBox());
        showDialog();
    }

    @Override
    boolean ok() {
        return noError(Usr.updateUser(user, getLevel(), getAccGrp(), resetPsw.isSelected()));
    }
}
