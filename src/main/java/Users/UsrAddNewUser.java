package Users;

import Utils.LngLoader;
import java.awt.Frame;
import javax.swing.JTextField;

/**
 * Adds a user with its permissions and account group; the user starts with the default password.
 */
public class UsrAddNewUser extends UsrDialog {

    private final JTextField name;

    public UsrAddNewUser(Frame parent, boolean modal) {
        super(parent, modal, LngLoader.getText("UsrAddNewUser", "Add new user"));
        name = addRow("UsrName", "User name", new JTextField(15));
        addUserFields(0, 0);
        showDialog();
    }

    @Override
    boolean ok() {
        return noError(Usr.addUser(name.getText(), getLevel(), getAccGrp()));
    }
}
