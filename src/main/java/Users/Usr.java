/*
 * Keeps the logged-in user in a static field and the user table in the JSON object of a
 * CodedSettings file; init must run before anything else. login sets the current user from the Def
 * superuser constants or by matching a SHA-256 hex hash against the stored entry. changePsw,
 * addUser, updateUser and deleteUser edit that JSON in place and write it with save, reporting
 * failure as false or as a message. Permission checks AND the current level with one bit.
 */
package Users;

import Def.Def;
import Log.Log;
import Utils.CodedSettings;
import Utils.LngLoader;
import Utils.Settings;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * The users and who is logged in. Users live in a coded settings file, keyed by the lower-cased
 * name, with a hash of the password, the level (the mask of the Def USR_* bits), the account group
 * and whether the password was changed from the default. The built-in superuser is not stored.
 */
public final class Usr {

    public static final class User {

        final String name;
        final int level;
        final int accGrp;
        /**
         * Not final, because changePsw sets it after a password change.
         */
        boolean pswOk;

        User(String name, int level, int accGrp, boolean pswOk) {
            this.name = name;
            this.level = level;
            this.accGrp = accGrp;
            this.pswOk = pswOk;
        }
    }

    private static CodedSettings file;
    private static User current;

    public static void init(String fileName) throws ParseException {
        file = new CodedSettings(fileName);
        // Starting again also logs out.
        current = null;
        if (!new File(fileName).exists()) {
            // A new file is written at once, holding an empty user set.
            save();
        }
    }

    public static User getCurrentUser() {
        return current;
    }

    public static int getCurrentUserLevel() {
        // With nobody logged in the level is 0, so every permission check is false.
        return current == null ? 0 : current.level;
    }

    public static String getCurrentUserName() {
        return current == null ? "" : current.name;
    }

    public static boolean getCurrentUserPremiss(int bit) {
        // Level 5 with bit 4 gives true; with bit 2 it gives false.
        return (getCurrentUserLevel() & bit) != 0;
    }

    public static int getCurrentAccGrpNum() {
        return current == null ? 0 : current.accGrp;
    }

    public static void logout() {
        current = null;
    }

    public static boolean pswOK() {
        // True with no user, so only a logged-in user still on the default password gets false.
        return current == null || current.pswOk;
    }

    static boolean isSuperUser(String name) {
        // A name that differs only in case or in surrounding spaces is still the superuser.
        return Def.SUPER_USER_NAME.equalsIgnoreCase(name.trim());
    }

    static JSONObject entry(String name) {
        // The key is trimmed and lower-cased with Locale.ROOT, so the same name in any case finds
        // the same entry whatever the default locale.
        return (JSONObject) file.getJSONObject().get(name.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Makes the user current when the name and password match; otherwise nothing changes.
     */
    static boolean login(String name, String psw) {
        if (isSuperUser(name)) {
            // The superuser is checked against the fixed Def password, never against the file.
            if (!Def.USR_SUPUSR_PSW.equals(psw)) {
                return false;
            }
            current = new User(Def.SUPER_USER_NAME, Def.USR_SUPER_USER_LEV, 0, true);
            return true;
        }
        JSONObject e = entry(name);
        // A missing "psw" value makes equals false, so the login fails.
        if (e == null || !hash(psw).equals(e.get("psw"))) {
            return false;
        }
        // The stored name keeps the case it was added with.
        current = new User((String) e.get("name"), Settings.getInteger(e, "level", 0), Settings.getInteger(e, "accGrp", 0), (Boolean) e.get("pswOk"));
        return true;
    }

    static boolean changePsw(String oldPsw, String newPsw) {
        // The superuser has no entry, so this returns false for it.
        JSONObject e = current == null ? null : entry(current.name);
        if (e == null || !hash(oldPsw).equals(e.get("psw"))) {
            return false;
        }
        e.put("psw", hash(newPsw));
        e.put("pswOk", true);
        // The in-memory flag is updated too, so pswOK is true at once without a new login.
        current.pswOk = true;
        return save();
    }

    /**
     * The stored user names, in file order.
     */
    static List<String> getUserNames() {
        List<String> names = new ArrayList<>();
        for (Object o : file.getJSONObject().values()) {
            names.add((String) ((JSONObject) o).get("name"));
        }
        return names;
    }

    /**
     * Adds a user with the default password; null when done, else what is wrong.
     */
    static String addUser(String name, int level, int accGrp) {
        name = name.trim();
        // The name must be one or more characters, none of them / \ : * ? " < > |.
        if (name.isEmpty() || isSuperUser(name) || !name.matches("[^/\\\\:*?\"<>|]+")) {
            return LngLoader.getText("UsrNameError", "Invalid user name");
        }
        for (String n : getUserNames()) {
            // Spaces and underscores count as the same, so "a b" clashes with "A_B".
            if (n.replace(' ', '_').equalsIgnoreCase(name.replace(' ', '_'))) {
                return LngLoader.getText("UsrNameExists", "The user name is taken");
            }
        }
        JSONObject e = new JSONObject();
        e.put("name", name);
        e.put("psw", hash(Def.USR_DEF_PSW));
        // The entry is put in first, because updateUser looks it up by name.
        file.getJSONObject().put(name.toLowerCase(Locale.ROOT), e);
        String error = updateUser(name, level, accGrp, true);
        if (error != null) {
            // a refused user leaves no entry
            file.getJSONObject().remove(name.toLowerCase(Locale.ROOT));
        }
        return error;
    }

    /**
     * Sets a user's level and group, and with resetPsw the default password; null when done.
     */
    static String updateUser(String name, int level, int accGrp, boolean resetPsw) {
        JSONObject e = entry(name);
        // The level must be at least 1 and below the superuser level; on refusal the entry is left
        // unchanged.
        if (level < 1 || level >= Def.USR_SUPER_USER_LEV) {
            return LngLoader.getText("UsrLevelError", "Choose some permissions, but not all of them");
        }
        // Changes go into the in-memory JSON first; if save fails they stay in memory.
        e.put("level", level);
        e.put("accGrp", accGrp);
        if (resetPsw) {
            e.put("psw", hash(Def.USR_DEF_PSW));
            e.put("pswOk", false);
        }
        return save() ? null : LngLoader.getText("UsrSaveError", "Users can't be saved");
    }

    static boolean deleteUser(String name) {
        // The logged-in user cannot delete themselves; names are compared ignoring case.
        if (current != null && current.name.equalsIgnoreCase(name)) {
            return false;
        }
        // Removing a name that is not there changes nothing, but the file is still saved.
        file.getJSONObject().remove(name.trim().toLowerCase(Locale.ROOT));
        return save();
    }

    private static boolean save() {
        try {
            file.save();
            return true;
        } catch (IOException ex) {
            Log.error("Users: Can't save: " + Log.exceptionToString(ex));
            return false;
        }
    }

    static String hash(String psw) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(psw.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lower-case hex digits, so the hash is 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(ex);
        }
    }
}
