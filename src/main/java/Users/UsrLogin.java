package Users;

import Utils.LngLoader;
import java.awt.Frame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Logs a user in by name and password; a wrong pair is refused and nobody else becomes current.
 */
public class UsrLogin extends UsrDialog {

    private final JTextField name;
    private final JPasswordField psw;

    public UsrLogin(Frame parent, boolean modal) {
        super(parent, modal, LngLoader.getText("MainMenuUsersLogin", "Login"));
        name = addRow("UsrName", "User name", new JTextField(15));
        psw = addRow("UsrPsw", "Password", new JPasswordField(15));
        showDialog();
    }

    @Override
    boolean ok() {
        return noError(Usr.login(name.getText(), new String(psw.getPassword())) ? null
                : LngLoader.getText("UsrLoginError", "Wrong user name or password"));
    }
}
