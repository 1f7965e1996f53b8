/*
 * Drives the Swing application end to end: each test starts it in a fresh folder and opens menu
 * items by their field names. It fills dialogs by component name, confirms them and waits for the
 * next window. It then checks the result in two places: the session state held by Usr, and
 * Users.ini as read back through CodedSettings. Logging in or out yields the frame the test keeps
 * working with, so the local frame variable is reassigned after each such step.
 */
import static org.junit.Assert.*;

import Def.Def;
import Users.Usr;
import Users.UsrAddNewUser;
import Users.UsrChangPsw;
import Users.UsrLogin;
import Users.UsrManage;
import Users.UsrSelect;
import Users.UsrDelete;
import Utils.CodedSettings;
import java.io.File;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import org.json.simple.JSONObject;
import org.junit.Test;

public class UsersTest {

    /**
     * Types the name and password into the login dialog and confirms it. It returns whatever
     * TestApp.nextFrame gives for the old frame, and callers must use that result for later field
     * lookups.
     */
    static RefuelMainFrame login(RefuelMainFrame frame, String name, String psw) throws Exception {
        TestApp.click(TestApp.field(frame, "MainMenuUsersLogin"));
        JDialog d = TestApp.waitDialog(UsrLogin.class);
        TestApp.type(d, "UsrName", name);
        TestApp.type(d, "UsrPsw", psw);
        TestApp.ok(d);
        return TestApp.nextFrame(frame);
    }

    /**
     * Rereads Users.ini on every call, so each assertion sees what the application last saved.
     * Entries are looked up by lower-cased name, so "Shift A" is stored under "shift a".
     */
    static JSONObject users() throws Exception {
        return new CodedSettings("./Enviroment/Users.ini").getJSONObject();
    }

    /**
     * Throws a ClassCastException if the named field is not a JMenuItem.
     */
    static boolean visible(RefuelMainFrame f, String item) throws Exception {
        return ((JMenuItem) TestApp.field(f, item)).isVisible();
    }

    @Test
    public void superuserAddsAUserWhoChangesTheDefaultPasswordAndSeesItsMenus() throws Exception {
        TestApp.freshFolder();
        RefuelMainFrame frame = TestApp.start();
        // Before anyone logs in, the data menu is hidden.
        assertFalse(visible(frame, "MainMenuData"));
        frame = login(frame, Def.SUPER_USER_NAME, Def.USR_SUPUSR_PSW);
        assertEquals(Def.USR_SUPER_USER_LEV, Usr.getCurrentUserLevel());

        TestApp.click(TestApp.field(frame, "UsrAddNewUser"));
        JDialog add = TestApp.waitDialog(UsrAddNewUser.class);
        TestApp.type(add, "UsrName", "Shift A");
        // The checkboxes and combo box are changed on the event thread, since Swing components are
        // not meant to be touched from the test thread.
        TestApp.onEdt(() -> {
            ((JCheckBox) TestApp.named(add, "UsrViewData")).setSelected(true);
            ((JCheckBox) TestApp.named(add, "UsrTransferFrom")).setSelected(true);
            ((JComboBox<?>) TestApp.named(add, "UsrAccGroup")).setSelectedIndex(3);
        });
        TestApp.ok(add);
        // Users.ini is read only after the dialog closes, so the save has already happened.
        TestApp.waitFor(() -> !add.isShowing());
        JSONObject user = (JSONObject) users().get("shift a");
        // json-simple reads whole numbers as Long, hence 5L and 3L. An access group of 3 matches
        // the combo index picked above.
        assertEquals(5L, user.get("level"));
        assertEquals(3L, user.get("accGrp"));

        TestApp.click(TestApp.field(frame, "MainMenuUsersLogout"));
        frame = TestApp.nextFrame(frame);
        assertNull(Usr.getCurrentUser());

        // Logging in with the default password opens the change-password dialog, so the returned
        // frame is ignored. The frame is taken from that dialog's owner instead.
        login(frame, "Shift A", Def.USR_DEF_PSW);
        JDialog change = TestApp.waitDialog(UsrChangPsw.class);
        frame = (RefuelMainFrame) change.getOwner();
        assertFalse(Usr.pswOK());
        TestApp.type(change, "UsrOldPsw", Def.USR_DEF_PSW);
        TestApp.type(change, "UsrNewPsw", "secret7");
        TestApp.type(change, "UsrRepeatPsw", "secret7");
        TestApp.ok(change);
        TestApp.waitFor(() -> !change.isShowing());
        assertTrue(Usr.pswOK());
        assertEquals(3, Usr.getCurrentAccGrpNum());
        // The per-user settings file has the space in the name replaced by an underscore.
        assertTrue(new File("./Enviroment/Settings_Shift_A.ini").exists());
        // Only the menus granted above become visible: viewing data and transfer from the
        // controller. Transfer to the controller, user management and permissions stay hidden.
        assertTrue(visible(frame, "MainMenuDataRefuels"));
        assertTrue(visible(frame, "MainMenuCommFromFuelController"));
        assertFalse(visible(frame, "MainMenuCommToFuelController"));
        assertFalse(visible(frame, "MainMenuUsersManage"));
        assertFalse(visible(frame, "MainMenuDataPermissions"));
    }

    @Test
    public void wrongPasswordIsRefusedAndEditAndDeleteReachUsersIni() throws Exception {
        TestApp.freshFolder();
        RefuelMainFrame frame = TestApp.start();
        TestApp.click(TestApp.field(frame, "MainMenuUsersLogin"));
        JDialog d = TestApp.waitDialog(UsrLogin.class);
        TestApp.type(d, "UsrName", Def.SUPER_USER_NAME);
        TestApp.type(d, "UsrPsw", "wrong");
        TestApp.ok(d);
        // The wrong password brings up a message dialog holding a JOptionPane. Disposing it leaves
        // the login dialog open, so the same dialog is retyped below.
        JDialog msg = (JDialog) TestApp.waitWindow(w -> w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane);
        TestApp.onEdt(msg::dispose);
        assertNull(Usr.getCurrentUser());
        TestApp.type(d, "UsrPsw", Def.USR_SUPUSR_PSW);
        TestApp.ok(d);
        frame = TestApp.nextFrame(frame);

        // Adding a user with no permission box ticked is refused with a dialog owned by the add
        // dialog. Both dialogs are disposed by hand.
        TestApp.click(TestApp.field(frame, "UsrAddNewUser"));
        JDialog refused = TestApp.waitDialog(UsrAddNewUser.class);
        TestApp.type(refused, "UsrName", "Anna");
        TestApp.ok(refused);
        JDialog noPermission = (JDialog) TestApp.waitWindow(w -> w instanceof JDialog && w.getOwner() == refused);
        TestApp.onEdt(noPermission::dispose);
        TestApp.onEdt(refused::dispose);
        // a refused user leaves no entry, so the name can be added below

        for (String name : new String[]{"Anna", "Bela"}) {
            // Each user gets only the view-data permission.
            TestApp.click(TestApp.field(frame, "UsrAddNewUser"));
            JDialog add = TestApp.waitDialog(UsrAddNewUser.class);
            TestApp.type(add, "UsrName", name);
            TestApp.onEdt(() -> ((JCheckBox) TestApp.named(add, "UsrViewData")).setSelected(true));
            TestApp.ok(add);
            TestApp.waitFor(() -> !add.isShowing());
        }

        TestApp.click(TestApp.field(frame, "EditUser"));
        JDialog sel = TestApp.waitDialog(UsrSelect.class);
        TestApp.onEdt(() -> ((JComboBox<?>) TestApp.named(sel, "UsrName")).setSelectedItem("Bela"));
        TestApp.ok(sel);
        JDialog man = TestApp.waitDialog(UsrManage.class);
        // Adding this permission to view-data-only Bela is expected to give level 17 in Users.ini.
        TestApp.onEdt(() -> ((JCheckBox) TestApp.named(man, "UsrEditPremission")).setSelected(true));
        TestApp.ok(man);
        TestApp.waitFor(() -> !man.isShowing());
        assertEquals(17L, ((JSONObject) users().get("bela")).get("level"));

        TestApp.click(TestApp.field(frame, "UsrDeleteUser"));
        JDialog del = TestApp.waitDialog(UsrDelete.class);
        TestApp.onEdt(() -> ((JComboBox<?>) TestApp.named(del, "UsrName")).setSelectedItem("Anna"));
        TestApp.ok(del);
        // The confirmation is answered by setting YES on its JOptionPane instead of clicking a
        // button.
        JDialog confirm = (JDialog) TestApp.waitWindow(w -> w instanceof JDialog && w.getOwner() == del);
        JOptionPane pane = (JOptionPane) confirm.getContentPane().getComponent(0);
        TestApp.onEdt(() -> pane.setValue(JOptionPane.YES_OPTION));
        TestApp.waitFor(() -> !del.isShowing());
        // Only Anna's entry is removed; Bela's stays.
        assertNull(users().get("anna"));
        assertNotNull(users().get("bela"));
    }
}
