import CalviTec.FromContr;
import CalviTec.ToContr;
import CalviTec.ToTank;

import SoldeVex.DTransfer;
import SoldeVex.DataTransferSettings;

import Datatable.DbConnection;

import DbCheck.DbCheck;

import PelnoNo.DbImportExport;

import DbSet.DbSet;
import DbSet.DbSettings;

import Def.Def;

import Log.LogDialog;
import Log.Log;

import Prnt.PrntForm;
import Prnt.Prnt;

import ElneNia.ElneNiaPanel;
import ElneNia.QryInternalFrame;

import BelvoRo.BelvoRoPanel;
import BelvoRo.SqlInternalFrame;

import Users.Usr;
import Users.UsrAddNewUser;
import Users.UsrChangPsw;
import Users.UsrDelete;
import Users.UsrLogin;
import Users.UsrManage;
import Users.UsrSelect;

import Utils.AbstractSettings;
import Utils.CodedSettings;
import Utils.LngDialog;
import Utils.LngLoader;
import Utils.LookoutDialog;
import Utils.Settings;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * One instance exists per pass of main's loop. The instance of the current pass is reachable
 * through selfMainFrame, and restartSelf signals through that field rather than through this.
 */
public final class RefuelMainFrame extends javax.swing.JFrame implements DbConnection.ExecutingListener, DbCheck.DbCheckListener {
    /**
     * Holds the frame of the current pass. main's event-queue task assigns it, main then waits on
     * its monitor, and restartSelf notifies through the same field, so both sides must see the
     * same object for a restart to wake main.
     */
    public static RefuelMainFrame  selfMainFrame= null;
    /**
     * Loop flag of main: each pass builds one frame, and within this class only formWindowClosing
     * sets it to false. The Boolean object it refers to is also the lock for the startup handshake
     * in main, so main and the event-queue task synchronize on whatever object the field holds at
     * that moment.
     */
    public static Boolean  running  = true;

    /**
     * Switches the frame and its open internal frames to sqlCursor until onExecutionEnd. An
     * internal frame opened in between keeps its own cursor.
     */
    @Override
    public void onExecutionStart() {
        setAllCursor(sqlCursor);
    }
    
    /**
     * Puts the default cursor back on the frame and on each internal frame open at that moment,
     * whatever cursor those frames had before.
     */
    @Override
    public void onExecutionEnd() {
        setAllCursor(Cursor.getDefaultCursor());
    }
    
    /**
     * Sets the cursor on the frame itself and separately on each internal frame present in the
     * desktop pane at the time of the call. An internal frame added later is not touched until the
     * next call.
     */
    private void setAllCursor(Cursor newCursor) {
        setCursor(newCursor);
        for (JInternalFrame fr : centralDesktopPane.getAllFrames()) {
            fr.setCursor(newCursor);
        }
    }
    
    /**
     * Persists the main window's bounds and extended state under the settings name
     * "RefuelMainFrame". main reads UserLanguageFile and UserLookout under the same name, and the
     * language and look-and-feel handlers write their choices through getSettingsObject. The
     * constructor must run after pack, because the frame's packed position and size act as
     * fallbacks.
     */
    class RefuelMainSettings extends AbstractSettings {
        RefuelMainFrame parent;
        
        RefuelMainSettings(RefuelMainFrame parent)  {
            super("RefuelMainFrame");
            // Each key is read with the frame's current value as the fallback, so a key absent
            // from the settings leaves that property as pack left it. For example, with only W=900
            // stored, the frame becomes 900 wide and keeps its packed position and height.
            int X     = Settings.getInteger(settingsObj, "X", (int)parent.getLocation().getX());
            int Y     = Settings.getInteger(settingsObj, "Y", (int)parent.getLocation().getY());
            int W     = Settings.getInteger(settingsObj, "W", parent.getWidth());
            int H     = Settings.getInteger(settingsObj, "H", parent.getHeight());
            int E     = Settings.getInteger(settingsObj, "E", parent.getExtendedState());

            // The reference is kept for saveSettings, which reads the live frame rather than the
            // values loaded here.
            this.parent= parent;
            parent.setLocation(X, Y);
            parent.setSize(W, H);
            // The state goes last, so the stored X, Y, W and H are applied as the window's bounds
            // before any maximized state is requested, e.g. E=6, which is JFrame.MAXIMIZED_BOTH.
            parent.setExtendedState(E);
        }

        /**
         * The extended state is saved every time, but the bounds only in the NORMAL state, so a
         * maximized or iconified frame does not overwrite the last normal bounds. Closing while
         * maximized stores E=6 and leaves the earlier X, Y, W and H, which the next start applies
         * before maximizing again.
         */
        @Override
        public void saveSettings() {
            int E = parent.getExtendedState();
            settingsObj.put("E", E);
            if (E == JFrame.NORMAL) {
                settingsObj.put("X", (int)parent.getLocation().getX());
                settingsObj.put("Y", (int)parent.getLocation().getY());
                settingsObj.put("W", parent.getWidth());
                settingsObj.put("H", parent.getHeight());
            }
        }
    }

    /**
     * Last communication and stock frames opened. isCommAcive compares the desktop pane's frames
     * with these references, so while one of the three is open none of them can be opened again.
     */
    private FromContr  frmFromContr= null;
    private ToContr    frmToContr  = null;
    private ToTank     frmToTank   = null;
    /**
     * Last printer form opened; each toolbar click replaces the reference without looking for a
     * previous form.
     */
    private PrntForm   frmPrnForm  = null;
    /**
     * Non-null while a database check is shown in the status panel.
     * MainMenuDataCheckActionPerformed refuses to start another, and only onDbCheckFinished with
     * status 0 sets it back to null.
     */
    private DbCheck    dbCheck     = null;
    private DbCheck.DbCheckListener     dbCheckListener;
    int                sqlEventCnt = 0;
    boolean             sqlCursorActive = false;
    /**
     * Cursor shown during SQL execution, built at the end of the constructor from res/Sql.png with
     * its hotspot at the top-left pixel.
     */
    Cursor              sqlCursor = null;
    Timer               sqlCursorTimer = null;
    /**
     * Geometry persistence for this frame; it also gives the language and look-and-feel handlers
     * the settings object they write their choices into.
     */
    RefuelMainSettings  settings;
    
    /**
     * Order matters here. initComponents creates and packs every widget, RefuelMainSettings then
     * uses the packed bounds as fallbacks, and the visibility rules below read isVisible of items
     * set earlier in the same block. LngLoader, Usr, DTransfer and Settings must already be set up
     * by main, since widget texts and permission checks read them.
     */
    public RefuelMainFrame() {
        System.gc();
        boolean tanksUsage = false;
        
        initComponents();
        settings = new RefuelMainSettings(this);
        
        // Removing the look-and-feel and language menus and re-adding them after horizontal glue
        // pushes both to the right end of the menu bar.
        MainMenuBar.remove(MainMenuLanguage);
        MainMenuBar.remove(MainMenuLAF);
        MainMenuBar.add(Box.createHorizontalGlue());
        MainMenuBar.add(MainMenuLAF);
        MainMenuBar.add(MainMenuLanguage);

        // This status-bar slot stays hidden until a database check is started.
        LastStatus.setVisible(false);

        // Fallback title, kept when running under a debugger or when the manifest's Main-Class is
        // not this class.
        String title = "Refuel FE";
        String  className = getClass().getSimpleName();
        // A JVM started with the JDWP debug agent lists an input argument containing "jdwp", so
        // the manifest lookup is skipped while debugging.
        boolean isDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("jdwp") >= 0;
        if (!isDebug) {
            try {
                // When the class is loaded from a jar, its resource URL uses the jar: scheme, and
                // opening it yields a JarURLConnection whose manifest is that jar's.
                URL jarURL = getClass().getResource(className + ".class");
                JarURLConnection jurlConn= (JarURLConnection)jarURL.openConnection();
                Manifest manifest = jurlConn.getManifest();
                Attributes mainAttribs = manifest.getMainAttributes();

                String mainClass = mainAttribs.getValue("Main-Class");
                // Only a jar whose Main-Class equals the simple class name gets the manifest
                // title. With Application-Name N, Application-Version V and
                // Application-BuildNumber B, the title becomes "N  -  Ver:V  Build:B"; a missing
                // attribute appears as the text "null".
                if ((mainClass != null) && (mainClass.contentEquals(className))) {
                    title   = manifest.getMainAttributes().getValue("Application-Name") +
                            "  -  Ver:" + manifest.getMainAttributes().getValue("Application-Version")+
                            "  Build:"  + manifest.getMainAttributes().getValue("Application-BuildNumber");
                }
            } catch (IOException E) {
               // An unreadable manifest is only printed, and the fallback title stays.
               E.printStackTrace(System.err);
            }
        }
        setTitle(title);
        // "res/Refuel.png" is resolved against this class's package, the default package, so it
        // names the same resource as the "/res/..." paths used in initComponents.
        setIconImage(new ImageIcon(getClass().getResource("res/Refuel.png")).getImage());

        // The flag file name comes from the current language's UsrFlagFile entry, defaulting to
        // European-Union.png, and is read from the ./Enviroment/Lng folder on disk rather than
        // from the jar.
        ImageIcon img = new ImageIcon("./Enviroment/Lng/" + LngLoader.getText("UsrFlagFile", "European-Union.png"));
        if (img == null) {
            img = new ImageIcon(getClass().getResource("res/European-Union.png"));
        }
        MainMenuLanguage.setIcon(img);

        // Computed once per frame, so a change to the pump configuration shows in the menus after
        // the next restart.
        tanksUsage = getTanksUsage();
        // The transfer items follow the two transfer permissions. The Communication menu and the
        // divider after the transfer buttons show when at least one of them does.
        MainMenuCommFromFuelController.setVisible(Usr.getCurrentUserPremiss(Def.USR_TRANSFER_DATA_FROM_FCONT));
        MainMenuCommToFuelController.setVisible(Usr.getCurrentUserPremiss(Def.USR_TRANSFER_DATA_TO_FCONT));
        boolean bTmp = MainMenuCommFromFuelController.isVisible() || 
                       MainMenuCommToFuelController.isVisible();
        MainMenuCommunication.setVisible(bTmp);
        IconCommFromFuelController.setVisible(MainMenuCommFromFuelController.isVisible());
        IconCommToFuelController.setVisible(MainMenuCommToFuelController.isVisible());
        IconCommTerninalLabel.setVisible(bTmp);
        
        // Editing names needs the edit permission. The account-group list also needs the
        // AccountGroup column in use, and the tank list needs a tank pump; the separator shows
        // when any of the three does.
        MainMenuNamesOfRefuelPumps.setVisible(Usr.getCurrentUserPremiss(Def.USR_EDIT_PREMISSION));
        MainMenuNamesOfAccountGroups.setVisible(getAccountsUsage() && Usr.getCurrentUserPremiss(Def.USR_EDIT_PREMISSION));
        MainMenuNamesOfTanks.setVisible(tanksUsage && Usr.getCurrentUserPremiss(Def.USR_EDIT_PREMISSION));
        MainMenuNamesSeparator.setVisible(MainMenuNamesOfRefuelPumps.isVisible() ||
                                          MainMenuNamesOfAccountGroups.isVisible() || 
                                          MainMenuNamesOfTanks.isVisible());
        // The rules below read isVisible of items set earlier in this block, which returns each
        // item's own flag, so the order counts. MainMenuDataRefuels must be set before the driver,
        // vehicle and pump lists that copy it, and MainMenuSetStock before the stock-changes list.
        MainMenuImportExportDB.setVisible(Usr.getCurrentUserPremiss(Def.USR_SYSTEM_USER));
        MainMenuDataRefuels.setVisible(Usr.getCurrentUserPremiss(Def.USR_VIEW_DATA) || Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
        // Tank data needs the same view-or-export permission as refuels, plus a tank pump.
        MainMenuDataTanks.setVisible((Usr.getCurrentUserPremiss(Def.USR_VIEW_DATA) || Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA)) && tanksUsage);
        MainMenuRefuelingListByDrivers.setVisible(MainMenuDataRefuels.isVisible());
        MainMenuRefuelingListByVehicles.setVisible(MainMenuDataRefuels.isVisible());
        // Setting stock uses the send-to-controller permission together with tank usage.
        MainMenuSetStock.setVisible(Usr.getCurrentUserPremiss(Def.USR_TRANSFER_DATA_TO_FCONT) && tanksUsage);
        MainMenuDataPermissions.setVisible(Usr.getCurrentUserPremiss(Def.USR_EDIT_PREMISSION));
        // The check item is visible for every user; the separator after it follows the check and
        // settings items.
        MainMenuDataCheck.setVisible(true);
        MainMenuDataSettings.setVisible(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA) || Usr.getCurrentUserPremiss(Def.USR_EDIT_PREMISSION));
        MainMenuDataSettingsSeparator.setVisible(
                MainMenuDataCheck.isVisible() ||
                MainMenuDataSettings.isVisible());
        MainMenuRefuelingListByPumps.setVisible(MainMenuDataRefuels.isVisible());
        MainMenuStockChangesByTanks.setVisible(MainMenuSetStock.isVisible());
        bTmp = MainMenuDataRefuels.isVisible() || MainMenuDataPermissions.isVisible() || MainMenuDataTanks.isVisible() || MainMenuRefuelingListByDrivers.isVisible() || MainMenuRefuelingListByVehicles.isVisible();
        // The Data menu as a whole shows when the refuels, permissions or tanks item, or either
        // refueling list by vehicles or drivers, is visible.
        MainMenuData.setVisible(bTmp);
        // Each toolbar button mirrors its menu item, and each divider label shows when a button of
        // its group does.
        IconDataRefuels.setVisible(MainMenuDataRefuels.isVisible());
        IconDataTanks.setVisible(MainMenuDataTanks.isVisible());
        IconSetStock.setVisible(MainMenuSetStock.isVisible());
        IconDataLabel.setVisible(IconDataRefuels.isVisible() || IconDataTanks.isVisible() || IconSetStock.isVisible());
        IconRefuelingListByVehicles.setVisible(MainMenuRefuelingListByVehicles.isVisible());
        IconRefuelingListByDrivers.setVisible(MainMenuRefuelingListByVehicles.isVisible());
        IconDataPermissions.setVisible(MainMenuDataPermissions.isVisible());
        IconRefuelingListByPumps.setVisible(MainMenuRefuelingListByPumps.isVisible());
        IconStockChangesByTanks.setVisible(MainMenuStockChangesByTanks.isVisible());
        IconListLabel.setVisible(IconRefuelingListByVehicles.isVisible() || IconRefuelingListByDrivers.isVisible() || IconSetStock.isVisible() || IconRefuelingListByPumps.isVisible() || IconStockChangesByTanks.isVisible());
        // Levels below 1 count as not logged in: at level 0 only Login shows, and at level 1 or
        // more only Logout shows. Password change shows for logged-in users below
        // Def.USR_SUPER_USER_LEV.
        MainMenuUsersLogin.setVisible(Usr.getCurrentUserLevel() < 1);
        MainMenuUsersLogout.setVisible(Usr.getCurrentUserLevel() > 0);
        MainMenuUsersChangePsw.setVisible(MainMenuUsersLogout.isVisible() && (Usr.getCurrentUserLevel() < Def.USR_SUPER_USER_LEV));
        IconUserLogin.setVisible(MainMenuUsersLogin.isVisible());
        IconUserLogout.setVisible(MainMenuUsersLogout.isVisible());
        MainMenuUsersManage.setVisible(Usr.getCurrentUserPremiss(Def.USR_MANAGE_USR));
        // The printer-form button and its divider appear for any logged-in user, with no separate
        // permission.
        IconPrintBill.setVisible(Usr.getCurrentUserLevel() > 0);
        IconPrintBillLabel.setVisible(Usr.getCurrentUserLevel() > 0);

        // Puts localized dialog and file-chooser texts into the UIManager defaults, which dialogs
        // created later pick up.
        initOptionPane();
        initFileChooser();

        // The field is null in every new instance, so each frame builds its own cursor.
        if (sqlCursor == null) {
            System.out.println("creating cursor");
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Image image = toolkit.getImage(getClass().getResource("res/Sql.png"));
            sqlCursor = toolkit.createCustomCursor(image, new Point(0, 0), "sqlCursor");
            System.out.println("created cursor");
        }
    }
    
    /**
     * Returns true as soon as one configured pump's DT name contains Def.DEF_TANK_DT_NAME,
     * ignoring letter case. With no pumps configured, or none matching, it returns false.
     */
    public boolean  getTanksUsage() {
        Integer DT_ids[]= DTransfer.getPumps();
        int             pumpNum = DT_ids.length;
            
        //Check if used DT
        for (int i = 0; i < pumpNum; i++) {
            // The pump ids are Integers, but the lookup takes their string form, e.g. id 3 is
            // looked up as "3".
            DTransfer.FuelPump fPump = DTransfer.getRefuel(DT_ids[i].toString());
            if (fPump.getDtName().toLowerCase().contains(Def.DEF_TANK_DT_NAME.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Account groups count as used when the REFUEL table's saved column order includes an
     * "AccountGroup" column.
     */
    public boolean  getAccountsUsage() {
        return getUsageOf("AccountGroup");
    }
    
    /**
     * Returns false at the first missing piece: no "REFUEL_Table_Sql" settings, no "cols_order"
     * array, or no entry equal to fieldName. The match is an exact, case-sensitive equals on the
     * array entries, so "accountgroup" would not count. The settings object is cloned before
     * reading.
     */
    private boolean  getUsageOf(String fieldName) {
        JSONObject  settingsObj = Settings.loadSettingsByName("REFUEL_Table_Sql");
        if (settingsObj == null) return false;
        JSONObject refSqlSettings =  (JSONObject)settingsObj.clone();
        if (refSqlSettings == null) return false;
        JSONArray cols_order = (JSONArray)refSqlSettings.get("cols_order");
        if (cols_order == null) return false;
        if (!cols_order.contains(fieldName)) return false;
        return true;
    }
    
    /**
     * Adds a filter only for a user with a positive account group while the AccountGroup column is
     * in use. Group 3 adds the condition "=3" on AccountGroup; group 0 or below leaves the panel
     * unfiltered.
     */
    private void setAccountGroupFilter(BelvoRoPanel panel) {
        int group = Usr.getCurrentAccGrpNum();
        
        if ((group > 0) && getAccountsUsage()) {
            panel.addExtraFilter("AccountGroup", "=" + String.valueOf(group));
        }
    }
    
    /**
     * Same rule as the BelvoRoPanel overload.
     */
    private void setAccountGroupFilter(ElneNiaPanel panel) {
        int group = Usr.getCurrentAccGrpNum();
        
        if ((group > 0) && getAccountsUsage()) {
            panel.addExtraFilter("AccountGroup", "=" + String.valueOf(group));
        }
    }
    
    /**
     * Looks through the frames open in the desktop pane for any of the three communication and
     * stock frames. The first one found is brought to the front and de-iconified, and returning
     * true tells the caller not to open another.
     */
    private boolean isCommAcive() {
        JInternalFrame[] intFrames = centralDesktopPane.getAllFrames();
        for (int i = 0, max = intFrames.length; i < max; i++) {
            if (intFrames[i] == frmFromContr) {
                frmFromContr.moveToFront();
                if (frmFromContr.isIcon()) {
                    try {
                        // Restoring from an icon can be vetoed. The veto is logged, and the frame
                        // still counts as active.
                        frmFromContr.setIcon(false);
                    } catch (PropertyVetoException ex) {
                        Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                return true;
            }
            else if (intFrames[i] == frmToContr) {
                frmToContr.moveToFront();
                if (frmToContr.isIcon()) {
                    try {
                        frmToContr.setIcon(false);
                    } catch (PropertyVetoException ex) {
                        Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                return true;
            }
            else if (intFrames[i] == frmToTank) {
                frmToTank.moveToFront();
                if (frmToTank.isIcon()) {
                    try {
                        frmToTank.setIcon(false);
                    } catch (PropertyVetoException ex) {
                        Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * dispose does not fire windowClosing, so running stays true and the log stays open. The
     * notify then wakes main's wait on this frame, and main's next pass reloads settings, language
     * and look-and-feel and builds a new frame. Callers save the settings first, so the next pass
     * reads the new choice.
     */
    private void restartSelf() {
        selfMainFrame.dispose();
        // notify must be called while holding the object's monitor, otherwise Java throws
        // IllegalMonitorStateException.
        synchronized (selfMainFrame) {
            selfMainFrame.notify();
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws IOException{
        File    f= null;

        //Creating enviroment directories
        f= new File("./Enviroment/");   f.mkdirs();
        // mkdirs also creates missing parent folders; its result is ignored, and an existing
        // folder is left as it is.
        f= new File("./Enviroment/Log/"); f.mkdirs();
        f= new File("./Data/");         f.mkdirs();

        //Loading and checking log file and table
        try {
            // The log opens first. When it fails there is nothing to close, so these paths return
            // without Log.close. Every later failure logs, shows a dialog, closes the log and
            // returns.
            Log.initLog("./Enviroment/Log/RefuelLog.db", "RefuelFE started");
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
            Log.displayExceptionDialog(null, ex, "Log: Driver missing. Check libs");
            return;
        } catch (SQLException ex) {
            Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
            Log.displayExceptionDialog(null, ex, "Log: Cant create log table or invalid database:");
            return;
        } catch (Exception ex) {
            Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
            Log.displayExceptionDialog(null, ex, "Log: SqlException");
            return;
        }
        
        //Loading and checking user settings file
        try {
            // Users load before any frame is built, since the constructor's permission checks and
            // the per-user settings file name depend on the current user.
            Usr.init("./Enviroment/Users.ini");
        } catch (ParseException ex) {
            Log.error("Users: Can't load from file: " + Log.exceptionToString(ex));
            Log.displayExceptionDialog(null, ex, "User settings loading error:");
            Log.close("RefuelFE ended");
            return;
        }
        
        //Loading DataTransfer settings
        try {
            // The transfer settings must be loaded before getTanksUsage reads the pump list in the
            // constructor.
            DTransfer.init("./Enviroment/DataTransfer.ini");
        } catch (ParseException ex) {
            Log.error("DataTransfer: Can't load from file: " + Log.exceptionToString(ex));
            Log.displayExceptionDialog(null, ex, "Data transfer settings loading error:");
            Log.close("RefuelFE ended");
            return;
        }
        
        //Loading and checking Databases file
        try {
            DbSet.init(new CodedSettings("./Enviroment/Databases.ini"));
        } catch (ParseException ex) {
            Log.error("Datatables: Can't load from file: " + Log.exceptionToString(ex));
            Log.displayExceptionDialog(null, ex, "Databases settings loading error:");
            Log.close("RefuelFE ended");
            return;
        }
        
        try {
            // Printer forms load last; a parse failure ends startup the same way as the steps
            // above.
            Prnt.formLoad("./Enviroment/PrinterForm.ini");
        } catch (ParseException ex) {
            Log.error("PrinterForms: Can't load from file: " + Log.exceptionToString(ex));
            Log.displayExceptionDialog(null, ex, "PrinterForms settings loading error:");
            Log.close("RefuelFE ended");
            return;
        }
        
        // One pass per main window. A restart from the frame returns here and repeats everything
        // below, so a new user, language or look-and-feel takes effect.
        while(running) {
            try {
                String  sTmp;
                // Logged-in users below the super-user level get their own copy of the settings.
                // Super users, and a session with no current user, use Settings.ini itself.
                String      iniFName= "Settings.ini";

                if (Usr.getCurrentUser() != null) {
                    if (Usr.getCurrentUserLevel() < Def.USR_SUPER_USER_LEV) {
                        sTmp = Usr.getCurrentUserName();
                        sTmp = sTmp.replaceAll(" ", "_");
                        // The name is built from the part of "Settings.ini" before the first dot,
                        // an underscore, the user name with spaces turned into underscores, and
                        // ".ini". User "Shift A" gives "Settings_Shift_A.ini".
                        sTmp = iniFName.substring(0, iniFName.indexOf(".")) + "_" + sTmp + ".ini";
                        File fIni = new File("./Enviroment/" + sTmp);
                        // When the personal file is missing, Settings.ini is copied with its file
                        // attributes, so the personal file starts from the shared settings and
                        // later saves go to it.
                        if (!fIni.exists() || fIni.isDirectory()) {
                            CopyOption[] options = new CopyOption[]{
                                StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.COPY_ATTRIBUTES
                            };
                            Files.copy(Paths.get("./Enviroment/" + iniFName), Paths.get("./Enviroment/" + sTmp), options);
                        }
                        iniFName= sTmp;
                    }
                }
                
                Settings.Load("./Enviroment/" + iniFName);
            } catch (IOException | ParseException ex) {
                Log.error("Settings: Can't load from file: " + Log.exceptionToString(ex));
                Log.displayExceptionDialog(null, ex, "Settings loading error:");
                Log.close("RefuelFE ended");
                return;
            }

            // The language and look-and-feel choices live under the "RefuelMainFrame" settings
            // name, the same name RefuelMainSettings uses for the window geometry.
            JSONObject loadSettingsByName = Settings.loadSettingsByName("RefuelMainFrame");
            String sTmp = (String)loadSettingsByName.get("UserLanguageFile");
            // With no language stored, EN.lng is used and written back, so later saves keep it.
            if (sTmp == null) {
                sTmp = "EN.lng";
                loadSettingsByName.put("UserLanguageFile", sTmp);
            }

            try {
                // EN.lng and the chosen language file are both handed to LngLoader. A failure to
                // read or parse either one ends startup.
                LngLoader.getInstance(new File("./Enviroment/Lng/EN.lng"), new File("./Enviroment/Lng/" + sTmp));
                sTmp = LngLoader.getText("UsrLanguageName", "English");
            } catch (IOException | ClassCastException | ParseException e) {
                Log.error("Settings loading error:" + Log.exceptionToString(e));
                Log.displayExceptionDialog(null, e, "Settings loading error:");
                Log.close("RefuelFE ended");
                return;
            }

            // With nothing stored, entry 15 of Def.USR_LOOKOUTS is applied, the same default the
            // look-and-feel dialog starts from.
            sTmp = (String)loadSettingsByName.get("UserLookout");
            if (sTmp == null) sTmp = Def.USR_LOOKOUTS[15];
            try {
                // Entries 0 to 2 select the second to fourth look-and-feel installed in the
                // running JRE, by position in its list. Entries 3 to 15 name JTattoo classes
                // directly.
                if (sTmp.contentEquals(Def.USR_LOOKOUTS[0])) {
                     UIManager.setLookAndFeel(UIManager.getInstalledLookAndFeels()[1].getClassName());
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[1])) {
                     UIManager.setLookAndFeel(UIManager.getInstalledLookAndFeels()[2].getClassName());
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[2])) {
                     UIManager.setLookAndFeel(UIManager.getInstalledLookAndFeels()[3].getClassName());
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[3])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.acryl.AcrylLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[4])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.aero.AeroLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[5])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.aluminium.AluminiumLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[6])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.bernstein.BernsteinLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[7])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.fast.FastLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[8])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[9])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.hifi.HiFiLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[10])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.luna.LunaLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[11])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.mcwin.McWinLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[12])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.mint.MintLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[13])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.noire.NoireLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[14])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.smart.SmartLookAndFeel");
                } else if (sTmp.contentEquals(Def.USR_LOOKOUTS[15])) {
                     UIManager.setLookAndFeel("com.jtattoo.plaf.texture.TextureLookAndFeel");
                } else {
                     // An unknown stored name falls back to the Texture look-and-feel, the same
                     // one as entry 15.
                     UIManager.setLookAndFeel("com.jtattoo.plaf.texture.TextureLookAndFeel");
                     sTmp = Def.USR_LOOKOUTS[15];
                }
            } catch (ClassNotFoundException ex) {
                Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InstantiationException ex) {
                Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
            } catch (UnsupportedLookAndFeelException ex) {
                Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
            }

            // The frame is built and shown on the event dispatch thread. DbSet.listener is
            // pointed at it only once it is visible, replacing the previous pass's frame. main holds
            // running from before this, so the frame's notify can only come once main waits.
            synchronized (running) {
            // The frame is created on the event dispatch thread, so its Swing components are built
            // and shown there. main blocks below until the task has assigned selfMainFrame.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    selfMainFrame = new RefuelMainFrame();
                    // Wakes main as soon as selfMainFrame is set, before the frame is shown, so
                    // main can lock the new frame.
                    synchronized (running) {
                        running.notify();
                    }
                    // Showing the frame fires windowOpened, which may open the password-change
                    // dialog.
                    selfMainFrame.setVisible(true);
                    DbSet.listener = selfMainFrame;
                }
            });

                try {
                    // wait releases the lock on running, which lets the task above enter its
                    // synchronized block and notify.
                    running.wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Blocks until restartSelf notifies on this frame. Closing the window instead ends the
            // JVM through EXIT_ON_CLOSE, so in that case this wait does not return.
            synchronized (selfMainFrame) {
                try {
                    selfMainFrame.wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(RefuelMainFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Sets the Yes, No and Cancel texts of JOptionPane dialogs. Each entry falls back to English
     * when the language lacks the key.
     */
    private void initOptionPane() {
        UIManager.put("OptionPane.yesButtonText", LngLoader.getText("Yes", "Yes"));
        UIManager.put("OptionPane.noButtonText", LngLoader.getText("No", "No"));
        UIManager.put("OptionPane.cancelButtonText", LngLoader.getText("Cancel", "Cancel"));
    }
    
    /**
     * Localizes JFileChooser labels, tooltips and buttons the same way. Chooser-only texts use
     * keys starting with FiCh_, and common words share keys such as "Open" and "Save". The values
     * are global UIManager defaults and apply to choosers created afterwards.
     */
    private void initFileChooser() {
        UIManager.put("FileChooser.openDialogTitleText", LngLoader.getText("Open", "Open"));
        UIManager.put("FileChooser.saveDialogTitleText", LngLoader.getText("Save", "Save"));
        
        UIManager.put("FileChooser.lookInLabelText", LngLoader.getText("FiCh_lookInLabelText", "Look In:"));
        UIManager.put("FileChooser.saveInLabelText", LngLoader.getText("FiCh_saveInLabelText", "Save In:"));
        UIManager.put("FileChooser.upFolderToolTipText", LngLoader.getText("FiCh_upFolderToolTipText", "Up One Level"));
        UIManager.put("FileChooser.homeFolderToolTipText", LngLoader.getText("FiCh_homeFolderToolTipText", "Desktop"));
        UIManager.put("FileChooser.newFolderToolTipText", LngLoader.getText("FiCh_newFolderToolTipText", "Create New Folder"));
        UIManager.put("FileChooser.listViewButtonToolTipText", LngLoader.getText("List", "List"));
        UIManager.put("FileChooser.detailsViewButtonToolTipText", LngLoader.getText("FiCh_detailsViewButtonToolTipText", "Details"));

        UIManager.put("FileChooser.fileNameHeaderText", LngLoader.getText("Name", "Name"));
        UIManager.put("FileChooser.fileSizeHeaderText", LngLoader.getText("Size", "Size"));
        UIManager.put("FileChooser.fileTypeHeaderText", LngLoader.getText("Type", "Type"));
        UIManager.put("FileChooser.fileDateHeaderText", LngLoader.getText("FiCh_fileDateHeaderText", "Date Modified"));
        UIManager.put("FileChooser.fileAttrHeaderText", LngLoader.getText("FiCh_fileAttrHeaderText", "Attributes"));

        UIManager.put("FileChooser.fileNameLabelText", LngLoader.getText("FileName", "File Name"));
        UIManager.put("FileChooser.filesOfTypeLabelText", LngLoader.getText("FiCh_filesOfTypeLabelText", "Files of Type:"));

        UIManager.put("FileChooser.openButtonText", LngLoader.getText("Open", "Open"));
        UIManager.put("FileChooser.openButtonToolTipText", LngLoader.getText("FiCh_openButtonToolTipText", "Open selected file"));
        UIManager.put("FileChooser.saveButtonText", LngLoader.getText("Save", "Save"));
        UIManager.put("FileChooser.saveButtonToolTipText", LngLoader.getText("FiCh_saveButtonToolTipText", "Save selected file"));

        UIManager.put("FileChooser.directoryOpenButtonText", LngLoader.getText("Save", "Save"));
        UIManager.put("FileChooser.directoryOpenButtonToolTipText", LngLoader.getText("FiCh_directoryOpenButtonToolTipText", "Save selected file"));
        UIManager.put("FileChooser.cancelButtonText", LngLoader.getText("Cancel", "Cancel"));
        UIManager.put("FileChooser.cancelButtonToolTipText", LngLoader.getText("FiCh_cancelButtonToolTipText", "Abort file chooser dialog"));

        UIManager.put("FileChooser.newFolderErrorText", LngLoader.getText("FiCh_newFolderErrorText", "Error creating new folder"));
        UIManager.put("FileChooser.acceptAllFileFilterText", LngLoader.getText("FiCh_acceptAllFileFilterText", "All Files"));

        UIManager.put("FileChooser.yesButtonText", LngLoader.getText("Yes", "Yes"));
        UIManager.put("FileChooser.noButtonText", LngLoader.getText("No", "No"));
        UIManager.put("FileChooser.cancelButtonText", LngLoader.getText("Cancel", "Cancel"));
        UIManager.put("FileChooser.progressText", LngLoader.getText("FiCh_progressText", "Please wait"));
}
    
    
    /**
     * Builds the menu bar and fills the content pane's BorderLayout: the toolbar to the north, the
     * desktop pane in the center and the status bar to the south. Toolbar groups of 32x32 buttons
     * are separated by 36x32 GradientLabel dividers, whose visibility the constructor sets.
     */
    private void initComponents() {
        ToolBarPanel1 = new javax.swing.JPanel();
        ToolBarPanel2 = new javax.swing.JPanel();
        jToolBar1 = new javax.swing.JToolBar();
        gradientLabel1 = new GradientLabel();
        IconCommFromFuelController = new javax.swing.JButton();
        IconCommToFuelController = new javax.swing.JButton();
        IconCommTerninalLabel = new GradientLabel();
        IconDataRefuels = new javax.swing.JButton();
        IconDataPermissions = new javax.swing.JButton();
        IconDataTanks = new javax.swing.JButton();
        IconSetStock = new javax.swing.JButton();
        IconDataLabel = new GradientLabel();
        IconRefuelingListByVehicles = new javax.swing.JButton();
        IconRefuelingListByDrivers = new javax.swing.JButton();
        IconRefuelingListByPumps = new javax.swing.JButton();
        IconStockChangesByTanks = new javax.swing.JButton();
        IconListLabel = new GradientLabel();
        IconPrintBill = new javax.swing.JButton();
        IconPrintBillLabel = new GradientLabel();
        IconUserLogin = new javax.swing.JButton();
        IconUserLogout = new javax.swing.JButton();
        gradientLabel2 = new GradientLabel();
        CentalPanel1 = new javax.swing.JPanel();
        centralDesktopPane = new javax.swing.JDesktopPane();
        StatusPanel = new javax.swing.JPanel();
        UserStatus = new javax.swing.JPanel();
        UsrNameLabel = new javax.swing.JLabel();
        LastStatus = new javax.swing.JPanel();
        MainMenuBar = new javax.swing.JMenuBar();
        MainMenuFile = new javax.swing.JMenu();
        MainMenuFileExit = new javax.swing.JMenuItem();
        MainMenuCommunication = new javax.swing.JMenu();
        MainMenuCommFromFuelController = new javax.swing.JMenuItem();
        MainMenuCommToFuelController = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        MainMenuCommSettings = new javax.swing.JMenuItem();
        MainMenuData = new javax.swing.JMenu();
        MainMenuDataRefuels = new javax.swing.JMenuItem();
        MainMenuDataPermissions = new javax.swing.JMenuItem();
        MainMenuDataTanks = new javax.swing.JMenuItem();
        MainMenuSetStock = new javax.swing.JMenuItem();
        MainMenuDataSeparator = new javax.swing.JPopupMenu.Separator();
        MainMenuRefuelingListByVehicles = new javax.swing.JMenuItem();
        MainMenuRefuelingListByDrivers = new javax.swing.JMenuItem();
        MainMenuRefuelingListByPumps = new javax.swing.JMenuItem();
        MainMenuStockChangesByTanks = new javax.swing.JMenuItem();
        MainMenuListSeparator = new javax.swing.JPopupMenu.Separator();
        MainMenuNamesOfRefuelPumps = new javax.swing.JMenuItem();
        MainMenuNamesOfAccountGroups = new javax.swing.JMenuItem();
        MainMenuNamesOfTanks = new javax.swing.JMenuItem();
        MainMenuNamesSeparator = new javax.swing.JPopupMenu.Separator();
        MainMenuDataCheck = new javax.swing.JMenuItem();
        MainMenuImportExportDB = new javax.swing.JMenuItem();
        MainMenuDataSettings = new javax.swing.JMenuItem();
        MainMenuDataSettingsSeparator = new javax.swing.JPopupMenu.Separator();
        MainMenuUsers = new javax.swing.JMenu();
        MainMenuUsersLogin = new javax.swing.JMenuItem();
        MainMenuUsersLogout = new javax.swing.JMenuItem();
        MainMenuUsersChangePsw = new javax.swing.JMenuItem();
        MainMenuUsersManage = new javax.swing.JMenu();
        UsrAddNewUser = new javax.swing.JMenuItem();
        EditUser = new javax.swing.JMenuItem();
        UsrDeleteUser = new javax.swing.JMenuItem();
        MainMenuHelp = new javax.swing.JMenu();
        MainMenuHelpHelp = new javax.swing.JMenuItem();
        MainMenuHelpLog = new javax.swing.JMenuItem();
        MainMenuHelpAbout = new javax.swing.JMenuItem();
        MainMenuLAF = new javax.swing.JMenu();
        MainMenuLanguage = new javax.swing.JMenu();

        // EXIT_ON_CLOSE makes JFrame end the JVM after the window listeners have handled
        // windowClosing, so formWindowClosing saves and closes the log first.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
            @Override
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        // The outer raised panel and the inner lowered panel give the toolbar a 42-pixel-high
        // double bevel that stretches across the window width.
        ToolBarPanel1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        ToolBarPanel1.setMaximumSize(new java.awt.Dimension(32767, 42));
        ToolBarPanel1.setMinimumSize(new java.awt.Dimension(100, 42));
        ToolBarPanel1.setPreferredSize(new java.awt.Dimension(1133, 42));
        ToolBarPanel1.setLayout(new java.awt.BorderLayout());

        ToolBarPanel2.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        ToolBarPanel2.setMaximumSize(new java.awt.Dimension(2147483647, 42));
        ToolBarPanel2.setPreferredSize(new java.awt.Dimension(1129, 42));
        ToolBarPanel2.setLayout(new java.awt.BorderLayout());

        jToolBar1.setRollover(true);
        jToolBar1.setEnabled(false);
        jToolBar1.setMaximumSize(new java.awt.Dimension(130, 38));
        jToolBar1.setMinimumSize(new java.awt.Dimension(124, 38));
        jToolBar1.setPreferredSize(new java.awt.Dimension(130, 38));

        gradientLabel1.setMaximumSize(new java.awt.Dimension(36, 32));
        gradientLabel1.setMinimumSize(new java.awt.Dimension(36, 32));
        gradientLabel1.setPreferredSize(new java.awt.Dimension(36, 32));
        jToolBar1.add(gradientLabel1);

        // Toolbar tooltips use the same translation keys as the matching menu items, so a button
        // and its menu item show the same text.
        IconCommFromFuelController.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TransferFrom.png"))); // NOI18N
        IconCommFromFuelController.setToolTipText(LngLoader.getText("MainMenuCommFromFuelController", "Get data from fuel controllers"));
        IconCommFromFuelController.setFocusable(false);
        IconCommFromFuelController.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconCommFromFuelController.setMaximumSize(new java.awt.Dimension(32, 32));
        IconCommFromFuelController.setMinimumSize(new java.awt.Dimension(32, 32));
        IconCommFromFuelController.setPreferredSize(new java.awt.Dimension(32, 32));
        IconCommFromFuelController.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconCommFromFuelController.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconCommFromFuelControllerActionPerformed(evt);
            }
        });
        jToolBar1.add(IconCommFromFuelController);

        IconCommToFuelController.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TransferTo.png"))); // NOI18N
        IconCommToFuelController.setToolTipText(LngLoader.getText("MainMenuCommToFuelController", "Send data to fuel controllers"));
        IconCommToFuelController.setFocusable(false);
        IconCommToFuelController.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconCommToFuelController.setMaximumSize(new java.awt.Dimension(32, 32));
        IconCommToFuelController.setMinimumSize(new java.awt.Dimension(32, 32));
        IconCommToFuelController.setPreferredSize(new java.awt.Dimension(32, 32));
        IconCommToFuelController.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconCommToFuelController.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconCommToFuelControllerActionPerformed(evt);
            }
        });
        jToolBar1.add(IconCommToFuelController);

        IconCommTerninalLabel.setMaximumSize(new java.awt.Dimension(36, 32));
        IconCommTerninalLabel.setMinimumSize(new java.awt.Dimension(36, 32));
        IconCommTerninalLabel.setPreferredSize(new java.awt.Dimension(36, 32));
        jToolBar1.add(IconCommTerninalLabel);

        IconDataRefuels.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/RefuelDB.png"))); // NOI18N
        IconDataRefuels.setToolTipText(LngLoader.getText("MainMenuDataRefuels", "Refuels"));
        IconDataRefuels.setFocusable(false);
        IconDataRefuels.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconDataRefuels.setMaximumSize(new java.awt.Dimension(32, 32));
        IconDataRefuels.setMinimumSize(new java.awt.Dimension(32, 32));
        IconDataRefuels.setPreferredSize(new java.awt.Dimension(32, 32));
        IconDataRefuels.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconDataRefuels.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconDataRefuelsActionPerformed(evt);
            }
        });
        jToolBar1.add(IconDataRefuels);

        IconDataPermissions.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Permissions.png"))); // NOI18N
        IconDataPermissions.setToolTipText(LngLoader.getText("MainMenuDataPermissions", "Permissions"));
        IconDataPermissions.setFocusable(false);
        IconDataPermissions.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconDataPermissions.setMaximumSize(new java.awt.Dimension(32, 32));
        IconDataPermissions.setMinimumSize(new java.awt.Dimension(32, 32));
        IconDataPermissions.setPreferredSize(new java.awt.Dimension(32, 32));
        IconDataPermissions.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconDataPermissions.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconDataPermissionsActionPerformed(evt);
            }
        });
        jToolBar1.add(IconDataPermissions);

        IconDataTanks.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TankDB.png"))); // NOI18N
        IconDataTanks.setToolTipText(LngLoader.getText("MainMenuDataTanks", "Tanks"));
        IconDataTanks.setFocusable(false);
        IconDataTanks.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconDataTanks.setMaximumSize(new java.awt.Dimension(32, 32));
        IconDataTanks.setMinimumSize(new java.awt.Dimension(32, 32));
        IconDataTanks.setPreferredSize(new java.awt.Dimension(32, 32));
        IconDataTanks.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconDataTanks.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconDataTanksActionPerformed(evt);
            }
        });
        jToolBar1.add(IconDataTanks);

        IconSetStock.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Tanker.png"))); // NOI18N
        IconSetStock.setToolTipText(LngLoader.getText("MainMenuSetStock", "Set stock"));
        IconSetStock.setFocusable(false);
        IconSetStock.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconSetStock.setMaximumSize(new java.awt.Dimension(32, 32));
        IconSetStock.setMinimumSize(new java.awt.Dimension(32, 32));
        IconSetStock.setPreferredSize(new java.awt.Dimension(32, 32));
        IconSetStock.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconSetStock.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconSetStockActionPerformed(evt);
            }
        });
        jToolBar1.add(IconSetStock);

        IconDataLabel.setMaximumSize(new java.awt.Dimension(36, 32));
        IconDataLabel.setMinimumSize(new java.awt.Dimension(36, 32));
        IconDataLabel.setPreferredSize(new java.awt.Dimension(36, 32));
        jToolBar1.add(IconDataLabel);

        IconRefuelingListByVehicles.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/VehicleList.png"))); // NOI18N
        IconRefuelingListByVehicles.setToolTipText(LngLoader.getText("MainMenuRefuelingListByVehicles", "Refueling list by vehicles"));
        IconRefuelingListByVehicles.setFocusable(false);
        IconRefuelingListByVehicles.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconRefuelingListByVehicles.setMaximumSize(new java.awt.Dimension(32, 32));
        IconRefuelingListByVehicles.setMinimumSize(new java.awt.Dimension(32, 32));
        IconRefuelingListByVehicles.setPreferredSize(new java.awt.Dimension(32, 32));
        IconRefuelingListByVehicles.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconRefuelingListByVehicles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconRefuelingListByVehiclesActionPerformed(evt);
            }
        });
        jToolBar1.add(IconRefuelingListByVehicles);

        IconRefuelingListByDrivers.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/DriverList.png"))); // NOI18N
        IconRefuelingListByDrivers.setToolTipText(LngLoader.getText("MainMenuRefuelingListByDrivers", "Refueling list by drivers"));
        IconRefuelingListByDrivers.setFocusable(false);
        IconRefuelingListByDrivers.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconRefuelingListByDrivers.setMaximumSize(new java.awt.Dimension(32, 32));
        IconRefuelingListByDrivers.setMinimumSize(new java.awt.Dimension(32, 32));
        IconRefuelingListByDrivers.setPreferredSize(new java.awt.Dimension(32, 32));
        IconRefuelingListByDrivers.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconRefuelingListByDrivers.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconRefuelingListByDriversActionPerformed(evt);
            }
        });
        jToolBar1.add(IconRefuelingListByDrivers);

        IconRefuelingListByPumps.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/RefuelList.png"))); // NOI18N
        IconRefuelingListByPumps.setToolTipText(LngLoader.getText("MainMenuRefuelingListByPumps", "Refueling list by pumps"));
        IconRefuelingListByPumps.setFocusable(false);
        IconRefuelingListByPumps.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconRefuelingListByPumps.setMaximumSize(new java.awt.Dimension(32, 32));
        IconRefuelingListByPumps.setMinimumSize(new java.awt.Dimension(32, 32));
        IconRefuelingListByPumps.setPreferredSize(new java.awt.Dimension(32, 32));
        IconRefuelingListByPumps.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconRefuelingListByPumps.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconRefuelingListByPumpsActionPerformed(evt);
            }
        });
        jToolBar1.add(IconRefuelingListByPumps);

        IconStockChangesByTanks.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TankList.png"))); // NOI18N
        IconStockChangesByTanks.setToolTipText(LngLoader.getText("MainMenuStockChangesByTanks", "Stock changes by tanks"));
        IconStockChangesByTanks.setFocusable(false);
        IconStockChangesByTanks.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconStockChangesByTanks.setMaximumSize(new java.awt.Dimension(32, 32));
        IconStockChangesByTanks.setMinimumSize(new java.awt.Dimension(32, 32));
        IconStockChangesByTanks.setPreferredSize(new java.awt.Dimension(32, 32));
        IconStockChangesByTanks.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconStockChangesByTanks.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconStockChangesByTanksActionPerformed(evt);
            }
        });
        jToolBar1.add(IconStockChangesByTanks);

        IconListLabel.setMaximumSize(new java.awt.Dimension(36, 32));
        IconListLabel.setMinimumSize(new java.awt.Dimension(36, 32));
        IconListLabel.setPreferredSize(new java.awt.Dimension(36, 32));
        jToolBar1.add(IconListLabel);

        IconPrintBill.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Printer.png"))); // NOI18N
        IconPrintBill.setToolTipText(LngLoader.getText("PRN_RrinterFormEditor", "Printer form editor"));
        IconPrintBill.setFocusable(false);
        IconPrintBill.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconPrintBill.setMaximumSize(new java.awt.Dimension(32, 32));
        IconPrintBill.setMinimumSize(new java.awt.Dimension(32, 32));
        IconPrintBill.setPreferredSize(new java.awt.Dimension(32, 32));
        IconPrintBill.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconPrintBill.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconPrintBillActionPerformed(evt);
            }
        });
        jToolBar1.add(IconPrintBill);

        IconPrintBillLabel.setMaximumSize(new java.awt.Dimension(36, 32));
        IconPrintBillLabel.setMinimumSize(new java.awt.Dimension(36, 32));
        IconPrintBillLabel.setPreferredSize(new java.awt.Dimension(36, 32));
        jToolBar1.add(IconPrintBillLabel);

        IconUserLogin.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UsrLogin.png"))); // NOI18N
        IconUserLogin.setToolTipText(LngLoader.getText("MainMenuUsersLogin", "Login"));
        IconUserLogin.setFocusable(false);
        IconUserLogin.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        IconUserLogin.setMaximumSize(new java.awt.Dimension(32, 32));
        IconUserLogin.setMinimumSize(new java.awt.Dimension(32, 32));
        IconUserLogin.setPreferredSize(new java.awt.Dimension(32, 32));
        IconUserLogin.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        IconUserLogin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconUserLoginActionPerformed(evt);
            }
        });
        jToolBar1.add(IconUserLogin);

        IconUserLogout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UsrLogout.png"))); // NOI18N
        IconUserLogout.setToolTipText(LngLoader.getText("MainMenuUsersLogout", "Logout"));
        // Logout is enabled only for a logged-in user; the constructor also sets its visibility by
        // the same level check.
        IconUserLogout.setEnabled(Usr.getCurrentUserLevel() > 0);
        IconUserLogout.setMaximumSize(new java.awt.Dimension(32, 32));
        IconUserLogout.setMinimumSize(new java.awt.Dimension(32, 32));
        IconUserLogout.setPreferredSize(new java.awt.Dimension(32, 32));
        IconUserLogout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                IconUserLogoutActionPerformed(evt);
            }
        });
        jToolBar1.add(IconUserLogout);

        gradientLabel2.setMaximumSize(new java.awt.Dimension(36, 32));
        gradientLabel2.setMinimumSize(new java.awt.Dimension(36, 32));
        gradientLabel2.setPreferredSize(new java.awt.Dimension(36, 32));
        jToolBar1.add(gradientLabel2);

        ToolBarPanel2.add(jToolBar1, java.awt.BorderLayout.CENTER);

        ToolBarPanel1.add(ToolBarPanel2, java.awt.BorderLayout.CENTER);

        getContentPane().add(ToolBarPanel1, java.awt.BorderLayout.NORTH);

        CentalPanel1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        CentalPanel1.setLayout(new java.awt.BorderLayout());

        centralDesktopPane.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        // The gaps from zero to Short.MAX_VALUE give the desktop pane a preferred size of 1125 by
        // 429, which pack uses, and still let the pane grow with the window.
        javax.swing.GroupLayout centralDesktopPaneLayout = new javax.swing.GroupLayout(centralDesktopPane);
        centralDesktopPane.setLayout(centralDesktopPaneLayout);
        centralDesktopPaneLayout.setHorizontalGroup(
            centralDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 1125, Short.MAX_VALUE)
        );
        centralDesktopPaneLayout.setVerticalGroup(
            centralDesktopPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 429, Short.MAX_VALUE)
        );

        CentalPanel1.add(centralDesktopPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(CentalPanel1, java.awt.BorderLayout.CENTER);

        StatusPanel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        StatusPanel.setMaximumSize(new java.awt.Dimension(32767, 38));
        StatusPanel.setMinimumSize(new java.awt.Dimension(216, 38));
        StatusPanel.setPreferredSize(new java.awt.Dimension(132, 38));
        // Horizontal BoxLayout: the user name slot, then LastStatus, with a running DbCheck
        // inserted between them.
        StatusPanel.setLayout(new javax.swing.BoxLayout(StatusPanel, javax.swing.BoxLayout.LINE_AXIS));

        UserStatus.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        UserStatus.setPreferredSize(new java.awt.Dimension(150, 36));
        UserStatus.setLayout(new java.awt.BorderLayout());

        UsrNameLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UsrUser.png"))); // NOI18N
        // Shows the current user's name, which changes when a restart builds a new frame.
        UsrNameLabel.setText(Usr.getCurrentUserName());
        UserStatus.add(UsrNameLabel, java.awt.BorderLayout.CENTER);

        StatusPanel.add(UserStatus);

        LastStatus.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        LastStatus.setMaximumSize(new java.awt.Dimension(2147483647, 38));
        LastStatus.setMinimumSize(new java.awt.Dimension(24, 38));
        LastStatus.setPreferredSize(new java.awt.Dimension(150, 38));
        LastStatus.setLayout(new java.awt.BorderLayout());
        StatusPanel.add(LastStatus);

        getContentPane().add(StatusPanel, java.awt.BorderLayout.SOUTH);

        MainMenuFile.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/File.png"))); // NOI18N
        MainMenuFile.setText(LngLoader.getText("MainMenuFile", "File"));

        MainMenuFileExit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Exit.png"))); // NOI18N
        MainMenuFileExit.setText(LngLoader.getText("MainMenuFileExit", "Exit"));
        MainMenuFileExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuFileExitActionPerformed(evt);
            }
        });
        MainMenuFile.add(MainMenuFileExit);

        MainMenuBar.add(MainMenuFile);

        MainMenuCommunication.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Communication.png"))); // NOI18N
        MainMenuCommunication.setText(LngLoader.getText("MainMenuCommunication", "Communication"));

        MainMenuCommFromFuelController.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TransferFrom.png"))); // NOI18N
        MainMenuCommFromFuelController.setText(LngLoader.getText("MainMenuCommFromFuelController", "Get data from fuel controllers"));
        MainMenuCommFromFuelController.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuCommFromFuelControllerActionPerformed(evt);
            }
        });
        MainMenuCommunication.add(MainMenuCommFromFuelController);

        MainMenuCommToFuelController.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TransferTo.png"))); // NOI18N
        MainMenuCommToFuelController.setText(LngLoader.getText("MainMenuCommToFuelController", "Send data to fuel controllers"));
        MainMenuCommToFuelController.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuCommToFuelControllerActionPerformed(evt);
            }
        });
        MainMenuCommunication.add(MainMenuCommToFuelController);
        MainMenuCommunication.add(jSeparator2);

        MainMenuCommSettings.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/SettingsCom.png"))); // NOI18N
        // The communication Settings item reuses the "MainMenuDataSettings" text key.
        MainMenuCommSettings.setText(LngLoader.getText("MainMenuDataSettings", "Settings"));
        MainMenuCommSettings.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuCommSettingsActionPerformed(evt);
            }
        });
        MainMenuCommunication.add(MainMenuCommSettings);

        MainMenuBar.add(MainMenuCommunication);

        MainMenuData.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Database.png"))); // NOI18N
        MainMenuData.setText(LngLoader.getText("MainMenuData", "Data"));

        MainMenuDataRefuels.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/RefuelDB.png"))); // NOI18N
        MainMenuDataRefuels.setText(LngLoader.getText("MainMenuDataRefuels", "Refuels"));
        MainMenuDataRefuels.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuDataRefuelsActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuDataRefuels);

        MainMenuDataPermissions.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Permissions.png"))); // NOI18N
        MainMenuDataPermissions.setText(LngLoader.getText("MainMenuDataPermissions", "Permissions"));
        MainMenuDataPermissions.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuDataPermissionsActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuDataPermissions);

        MainMenuDataTanks.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TankDB.png"))); // NOI18N
        MainMenuDataTanks.setText(LngLoader.getText("MainMenuDataTanks", "Tanks"));
        MainMenuDataTanks.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuDataTanksActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuDataTanks);

        MainMenuSetStock.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Tanker.png"))); // NOI18N
        MainMenuSetStock.setText(LngLoader.getText("MainMenuSetStock", "Set stock"));
        MainMenuSetStock.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuSetStockActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuSetStock);
        MainMenuData.add(MainMenuDataSeparator);

        MainMenuRefuelingListByVehicles.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/VehicleList.png"))); // NOI18N
        MainMenuRefuelingListByVehicles.setText(LngLoader.getText("MainMenuRefuelingListByVehicles", "Refueling list by vehicles"));
        MainMenuRefuelingListByVehicles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuRefuelingListByVehiclesActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuRefuelingListByVehicles);

        MainMenuRefuelingListByDrivers.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/DriverList.png"))); // NOI18N
        MainMenuRefuelingListByDrivers.setText(LngLoader.getText("MainMenuRefuelingListByDrivers", "Refueling list by drivers"));
        MainMenuRefuelingListByDrivers.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuRefuelingListByDriversActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuRefuelingListByDrivers);

        MainMenuRefuelingListByPumps.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/RefuelList.png"))); // NOI18N
        MainMenuRefuelingListByPumps.setText(LngLoader.getText("MainMenuRefuelingListByPumps", "Refueling list by pumps"));
        MainMenuRefuelingListByPumps.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuRefuelingListByPumpsActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuRefuelingListByPumps);

        MainMenuStockChangesByTanks.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TankList.png"))); // NOI18N
        MainMenuStockChangesByTanks.setText(LngLoader.getText("MainMenuStockChangesByTanks", "Stock changes by tanks"));
        MainMenuStockChangesByTanks.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuStockChangesByTanksActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuStockChangesByTanks);
        MainMenuData.add(MainMenuListSeparator);

        MainMenuNamesOfRefuelPumps.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/RefuelNames.png"))); // NOI18N
        MainMenuNamesOfRefuelPumps.setText(LngLoader.getText("MainMenuNamesOfRefuelPumps", "Names of Refuel pumps"));
        MainMenuNamesOfRefuelPumps.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuNamesOfRefuelPumpsActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuNamesOfRefuelPumps);

        MainMenuNamesOfAccountGroups.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/AccGroupNames.png"))); // NOI18N
        MainMenuNamesOfAccountGroups.setText(LngLoader.getText("MainMenuNamesOfAccountGroups", "Names of account groups"));
        MainMenuNamesOfAccountGroups.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuNamesOfAccountGroupsActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuNamesOfAccountGroups);

        MainMenuNamesOfTanks.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/TankNames.png"))); // NOI18N
        MainMenuNamesOfTanks.setText(LngLoader.getText("MainMenuNamesOfTanks", "Names of tanks"));
        MainMenuNamesOfTanks.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuNamesOfTanksActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuNamesOfTanks);
        MainMenuData.add(MainMenuNamesSeparator);

        MainMenuDataCheck.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/CheckDB.png"))); // NOI18N
        MainMenuDataCheck.setText(LngLoader.getText("MainMenuDataCheck", "Checking the data"));
        MainMenuDataCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuDataCheckActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuDataCheck);

        MainMenuImportExportDB.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/ImportExportDB.png"))); // NOI18N
        MainMenuImportExportDB.setText(LngLoader.getText("ImportExport", "Import/Export data"));
        MainMenuImportExportDB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuImportExportDBActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuImportExportDB);

        MainMenuDataSettings.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/SettingsDB.png"))); // NOI18N
        MainMenuDataSettings.setText(LngLoader.getText("MainMenuDataSettings", "Settings"));
        MainMenuDataSettings.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuDataSettingsActionPerformed(evt);
            }
        });
        MainMenuData.add(MainMenuDataSettings);
        MainMenuData.add(MainMenuDataSettingsSeparator);

        MainMenuBar.add(MainMenuData);

        MainMenuUsers.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UsrUser.png"))); // NOI18N
        MainMenuUsers.setText(LngLoader.getText("MainMenuUsers", "UsrUsers"));
        MainMenuUsers.setActionCommand("\n");

        MainMenuUsersLogin.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UsrLogin.png"))); // NOI18N
        MainMenuUsersLogin.setText(LngLoader.getText("MainMenuUsersLogin", "Login"));
        MainMenuUsersLogin.setActionCommand("");
        MainMenuUsersLogin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuUsersLoginActionPerformed(evt);
            }
        });
        MainMenuUsers.add(MainMenuUsersLogin);

        MainMenuUsersLogout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UsrLogout.png"))); // NOI18N
        MainMenuUsersLogout.setText(LngLoader.getText("MainMenuUsersLogout", "Logout"));
        MainMenuUsersLogout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuUsersLogoutActionPerformed(evt);
            }
        });
        MainMenuUsers.add(MainMenuUsersLogout);

        MainMenuUsersChangePsw.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UsrChangePassword.png"))); // NOI18N
        MainMenuUsersChangePsw.setText(LngLoader.getText("MainMenuUsersChangePsw", "Change password"));
        MainMenuUsersChangePsw.setActionCommand("");
        MainMenuUsersChangePsw.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuUsersChangePswActionPerformed(evt);
            }
        });
        MainMenuUsers.add(MainMenuUsersChangePsw);

        MainMenuUsersManage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UsrManage.png"))); // NOI18N
        MainMenuUsersManage.setText(LngLoader.getText("MainMenuUsersManage", "Manage"));

        UsrAddNewUser.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UsrManage.png"))); // NOI18N
        UsrAddNewUser.setText(LngLoader.getText("UsrAddNewUser", "Add new user"));
        UsrAddNewUser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                AddNewUserActionPerformed(evt);
            }
        });
        MainMenuUsersManage.add(UsrAddNewUser);

        EditUser.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UsrManage.png"))); // NOI18N
        EditUser.setText(LngLoader.getText("EditUser", "Edit user"));
        EditUser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                EditUserActionPerformed(evt);
            }
        });
        MainMenuUsersManage.add(EditUser);

        UsrDeleteUser.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/UsrManage.png"))); // NOI18N
        UsrDeleteUser.setText(LngLoader.getText("UsrDeleteUser", "UsrDelete user"));
        UsrDeleteUser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                DeleteUserActionPerformed(evt);
            }
        });
        MainMenuUsersManage.add(UsrDeleteUser);

        MainMenuUsers.add(MainMenuUsersManage);

        MainMenuBar.add(MainMenuUsers);

        MainMenuHelp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Help.png"))); // NOI18N
        MainMenuHelp.setText(LngLoader.getText("MainMenuHelp", "Help"));

        MainMenuHelpHelp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Help1.png"))); // NOI18N
        MainMenuHelpHelp.setText(LngLoader.getText("MainMenuHelpHelp", "Help"));
        MainMenuHelp.add(MainMenuHelpHelp);

        MainMenuHelpLog.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Log.png"))); // NOI18N
        MainMenuHelpLog.setText(LngLoader.getText("MainMenuHelpLog", "Log"));
        MainMenuHelpLog.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuHelpLogActionPerformed(evt);
            }
        });
        MainMenuHelp.add(MainMenuHelpLog);

        MainMenuHelpAbout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Refuel.png"))); // NOI18N
        MainMenuHelpAbout.setText(LngLoader.getText("MainMenuHelpAbout", "About"));
        MainMenuHelpAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                MainMenuHelpAboutActionPerformed(evt);
            }
        });
        MainMenuHelp.add(MainMenuHelpAbout);

        MainMenuBar.add(MainMenuHelp);

        MainMenuLAF.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/Screen.png"))); // NOI18N
        // The look-and-feel and language menus hold no items, so they react to a mouse click on
        // the menu itself rather than to an action.
        MainMenuLAF.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                MainMenuLAFMouseClicked(evt);
            }
        });
        MainMenuBar.add(MainMenuLAF);

        // The constructor replaces this default flag with the one named by the current language.
        MainMenuLanguage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/res/European-Union.png"))); // NOI18N
        MainMenuLanguage.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                MainMenuLanguageMouseClicked(evt);
            }
        });
        MainMenuBar.add(MainMenuLanguage);

        setJMenuBar(MainMenuBar);

        // pack sizes the frame from the preferred sizes above. RefuelMainSettings then uses these
        // packed bounds wherever no stored values exist.
        pack();
    }

    /**
     * Runs for the title-bar close and for File > Exit. Settings are saved and the log is closed
     * before EXIT_ON_CLOSE ends the JVM, and running is set false for main's loop.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        Settings.Save();
        Log.close("RefuelFE ended");
        running = false;
    }

    /**
     * The dialog is modal, so getSelected is read after the user closes it. An unchanged choice
     * returns; a new file name is stored, saved and applied by a restart, because main reads the
     * language only at the start of each pass. With no stored choice, "English" is passed to the
     * dialog as the current one.
     */
    private void MainMenuLanguageMouseClicked(java.awt.event.MouseEvent evt) {
        JSONObject loadSettingsByName = settings.getSettingsObject();
        String sDefLng = (String)loadSettingsByName.get("UserLanguageFile");
        if (sDefLng == null) {
            sDefLng = "English";
        }
        LngDialog dlg = new LngDialog(this, true, sDefLng);
        dlg.setVisible(true);
        String sSelected = dlg.getSelected();
        if (sDefLng.contentEquals(sSelected)) return;
        settings.getSettingsObject().put("UserLanguageFile", sSelected);
        Settings.Save();
        restartSelf();
    }

    private void MainMenuHelpAboutActionPerformed(java.awt.event.ActionEvent evt) {
        // The About box shows the window title, which holds the manifest name, version and build
        // when the program starts from its jar.
        JOptionPane.showMessageDialog(this, getTitle());
    }

    private void MainMenuHelpLogActionPerformed(java.awt.event.ActionEvent evt) {
        // A non-modal dialog over the log database's connection, so the main window stays usable
        // while it is open.
        new LogDialog(this, false, Log.getConnection()).setVisible(true);
    }

    /**
     * When unset, the dialog starts at USR_LOOKOUTS[15], the one main applies. Same rule as for languages: an unchanged
     * choice returns, a new one is saved and applied by a restart.
     */
    private void MainMenuLAFMouseClicked(java.awt.event.MouseEvent evt) {
        JSONObject loadSettingsByName = settings.getSettingsObject();
        String sDefLookOut = (String)loadSettingsByName.get("UserLookout");
        if (sDefLookOut == null) {
            sDefLookOut = Def.USR_LOOKOUTS[15];
        }
        LookoutDialog dlg = new LookoutDialog(this, true, sDefLookOut);
        dlg.setVisible(true);
        String sSelected = dlg.getSelected();
        if (sDefLookOut.contentEquals(sSelected)) return;
        settings.getSettingsObject().put("UserLookout", sSelected);
        Settings.Save();
        restartSelf();
    }

    /**
     * A login is detected by comparing the current user object before and after the modal dialog;
     * when the object is unchanged, nothing else happens. On a change, settings are saved to the
     * old user's file before the restart picks the new user's file.
     */
    private void MainMenuUsersLoginActionPerformed(java.awt.event.ActionEvent evt) {
        Usr.User    uOldUsr= Usr.getCurrentUser();
        UsrLogin dlg = new UsrLogin(this, true);
        dlg.setVisible(true);
        Usr.User    uNewUsr= Usr.getCurrentUser();
        if (uNewUsr != uOldUsr) {
            Settings.Save();
            restartSelf();
        }
    }

    /**
     * Logout always saves and restarts, so the next pass rebuilds the frame and its menus for the
     * state Usr reports after logout.
     */
    private void MainMenuUsersLogoutActionPerformed(java.awt.event.ActionEvent evt) {
        Usr.logout();
        Settings.Save();
        restartSelf();
    }

    private void AddNewUserActionPerformed(java.awt.event.ActionEvent evt) {
        UsrAddNewUser dlg = new UsrAddNewUser(this, true);
        dlg.setVisible(true);
    }

    private void EditUserActionPerformed(java.awt.event.ActionEvent evt) {
        // A null selection shows an error and stops. Otherwise "_Val01_" in the title template is
        // replaced by the chosen name, so "Manage _Val01_ user" with "Shift A" becomes "Manage
        // Shift A user".
        UsrSelect   dlgSel= new UsrSelect(this, true, LngLoader.getText("UsrEditUser", "Edit user"));
        dlgSel.setVisible(true);
        String  sSelUser = dlgSel.getSelectedUser();
        if (sSelUser == null) {
            JOptionPane.showMessageDialog(null, 
                    LngLoader.getText("UsrSelectionError", "Error on user selection"),
                    LngLoader.getText("Error", "Error"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        UsrManage dlgMan = new UsrManage(this, true, 
                LngLoader.getText("UsrManageTitle", "Manage _Val01_ user").replace("_Val01_", sSelUser),
                sSelUser);
        dlgMan.setVisible(true);
    }

    private void DeleteUserActionPerformed(java.awt.event.ActionEvent evt) {
        UsrDelete dlg = new UsrDelete(this, true);
        dlg.setVisible(true);
    }

    /**
     * The toolbar login and logout buttons pass null, which the menu handlers do not read.
     */
    private void IconUserLoginActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuUsersLoginActionPerformed(null);
    }

    private void IconUserLogoutActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuUsersLogoutActionPerformed(null);
    }

    /**
     * Runs for each new frame, so after every restart a user whose password Usr.pswOK rejects gets
     * the modal change-password dialog.
     */
    private void formWindowOpened(java.awt.event.WindowEvent evt) {
        if (!Usr.pswOK()) {
            UsrChangPsw dlg = new UsrChangPsw(this, true);
            dlg.setVisible(true);
        }
    }

    private void MainMenuUsersChangePswActionPerformed(java.awt.event.ActionEvent evt) {
        UsrChangPsw dlg = new UsrChangPsw(this, true);
        dlg.setVisible(true);
    }

    private void MainMenuFileExitActionPerformed(java.awt.event.ActionEvent evt) {
        // Posts a WINDOW_CLOSING event, so File > Exit follows the same path as closing the
        // window: formWindowClosing, then EXIT_ON_CLOSE.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Toolbar buttons delegate to the menu handlers, so each button and its menu item behave the
     * same.
     */
    private void IconCommFromFuelControllerActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuCommFromFuelControllerActionPerformed(evt);
    }

    private void IconCommToFuelControllerActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuCommToFuelControllerActionPerformed(evt);
    }

    private void IconDataRefuelsActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuDataRefuelsActionPerformed(evt);
    }

    private void IconDataPermissionsActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuDataPermissionsActionPerformed(evt);
    }

    private void MainMenuDataRefuelsActionPerformed(java.awt.event.ActionEvent evt) {
        // create can return null, in which case nothing opens. Editing needs the super-user
        // permission and export needs the export permission. The title and icon come from the menu
        // item, so they are already translated, and the frame is added to the pane before setState
        // is called.
        SqlInternalFrame frame = SqlInternalFrame.create(DbSet.getConnection(), "REFUEL", null);
        if (frame != null) {
            frame.getBelvoRoPanel().setEditable(Usr.getCurrentUserPremiss(Def.USR_SUPER_USER));
            frame.getBelvoRoPanel().setExportable(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
            frame.setTitle(MainMenuDataRefuels.getText());
            frame.setFrameIcon(MainMenuDataRefuels.getIcon());
            setAccountGroupFilter(frame.getBelvoRoPanel());
            centralDesktopPane.add(frame);
            frame.setState();
        }
    }

    private void MainMenuDataPermissionsActionPerformed(java.awt.event.ActionEvent evt) {
        // Permissions are editable with the edit permission rather than the super-user one; the
        // "Date" argument is passed to create as it is.
        SqlInternalFrame frame = SqlInternalFrame.create(DbSet.getConnection(), "PERMISSION", "Date");
        if (frame != null) {
            frame.getBelvoRoPanel().setEditable(Usr.getCurrentUserPremiss(Def.USR_EDIT_PREMISSION));
            frame.getBelvoRoPanel().setExportable(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
            setAccountGroupFilter(frame.getBelvoRoPanel());
            frame.setTitle(MainMenuDataPermissions.getText());
            frame.setFrameIcon(MainMenuDataPermissions.getIcon());
            centralDesktopPane.add(frame);
            frame.setState();
        }
    }

    private void MainMenuDataSettingsActionPerformed(java.awt.event.ActionEvent evt) {
        DbSettings dlg = new DbSettings(this, true);
        dlg.setVisible(true);
    }

    /**
     * Opens only when none of the communication and stock frames is open; otherwise isCommAcive
     * has already brought that frame to the front.
     */
    private void MainMenuCommFromFuelControllerActionPerformed(java.awt.event.ActionEvent evt) {
        if (isCommAcive()) return;
        
        frmFromContr = new FromContr(this);
        frmFromContr.setTitle(MainMenuCommFromFuelController.getText());
        frmFromContr.setFrameIcon(MainMenuCommFromFuelController.getIcon());
        centralDesktopPane.add(frmFromContr);
    }

    private void MainMenuCommToFuelControllerActionPerformed(java.awt.event.ActionEvent evt) {
        if (isCommAcive()) return;
        
        // Both duplicate-deletion calls on the connection run each time, before the send frame
        // opens.
        DbSet.getConnection().deleteDuplicatedRfidsFromPermission();
        DbSet.getConnection().deleteDuplicatedFromNames();
        frmToContr = new ToContr(this);
        frmToContr.setTitle(MainMenuCommToFuelController.getText());
        frmToContr.setFrameIcon(MainMenuCommToFuelController.getIcon());
        centralDesktopPane.add(frmToContr);
    }

    private void MainMenuCommSettingsActionPerformed(java.awt.event.ActionEvent evt) {
        // Modal dialog for the data-transfer settings.
        DataTransferSettings dlg = new DataTransferSettings(this, true);
        dlg.setVisible(true);
    }

    private void IconDataTanksActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuDataTanksActionPerformed(evt);
    }

    private void MainMenuDataTanksActionPerformed(java.awt.event.ActionEvent evt) {
        // Tank data follows the same permission rules as refuels.
        SqlInternalFrame frame = SqlInternalFrame.create(DbSet.getConnection(), "TANK", null);
        if (frame != null) {
            frame.getBelvoRoPanel().setEditable(Usr.getCurrentUserPremiss(Def.USR_SUPER_USER));
            frame.getBelvoRoPanel().setExportable(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
            setAccountGroupFilter(frame.getBelvoRoPanel());
            frame.setTitle(MainMenuDataTanks.getText());
            frame.setFrameIcon(MainMenuDataTanks.getIcon());
            centralDesktopPane.add(frame);
            frame.setState();
        }
    }

    private void IconSetStockActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuSetStockActionPerformed(evt);
    }

    private void MainMenuSetStockActionPerformed(java.awt.event.ActionEvent evt) {
        // Shares the one-at-a-time rule with the communication frames; unlike them, it gets no
        // title or icon from the menu item here.
        if (isCommAcive()) return;
        
        frmToTank = new ToTank();
        centralDesktopPane.add(frmToTank);
    }

    /**
     * The last argument picks the query, one of Def's QYR_TYPE values. These lists are never
     * editable.
     */
    private void MainMenuRefuelingListByVehiclesActionPerformed(java.awt.event.ActionEvent evt) {
        QryInternalFrame frame = QryInternalFrame.create(DbSet.getConnection(), "REFUEL", null, Def.QYR_TYPE_VEHICLE);
        if (frame != null) {
            frame.getElneNiaPanel().setEditable(false);
            frame.getElneNiaPanel().setExportable(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
            // The vehicle and driver lists take the account-group filter through
            // setAccountGroupFilter. The pump and tank lists pass the group number with
            // setAccGroup instead.
            setAccountGroupFilter(frame.getElneNiaPanel());
            frame.setTitle(MainMenuRefuelingListByVehicles.getText());
            frame.setFrameIcon(MainMenuRefuelingListByVehicles.getIcon());
            centralDesktopPane.add(frame);
            frame.setState();
        }
    }

    private void MainMenuRefuelingListByDriversActionPerformed(java.awt.event.ActionEvent evt) {
        QryInternalFrame frame = QryInternalFrame.create(DbSet.getConnection(), "REFUEL", null, Def.QYR_TYPE_DRIVER);
        if (frame != null) {
            frame.getElneNiaPanel().setEditable(false);
            frame.getElneNiaPanel().setExportable(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
            setAccountGroupFilter(frame.getElneNiaPanel());
            frame.setTitle(MainMenuRefuelingListByDrivers.getText());
            frame.setFrameIcon(MainMenuRefuelingListByDrivers.getIcon());
            centralDesktopPane.add(frame);
            frame.setState();
        }
    }

    private void IconRefuelingListByVehiclesActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuRefuelingListByVehiclesActionPerformed(evt);
    }

    private void IconRefuelingListByDriversActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuRefuelingListByDriversActionPerformed(evt);
    }

    private void MainMenuRefuelingListByPumpsActionPerformed(java.awt.event.ActionEvent evt) {
        QryInternalFrame frame = QryInternalFrame.create(DbSet.getConnection(), "REFUEL", null, Def.QYR_TYPE_PUMP);
        if (frame != null) {
            frame.getElneNiaPanel().setEditable(false);
            frame.getElneNiaPanel().setExportable(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
            frame.setTitle(MainMenuRefuelingListByPumps.getText());
            frame.setFrameIcon(MainMenuRefuelingListByPumps.getIcon());
            // The current group number is passed to the panel as it is, without the positive-group
            // and AccountGroup-column checks of setAccountGroupFilter.
            frame.getElneNiaPanel().setAccGroup(Usr.getCurrentAccGrpNum());
            centralDesktopPane.add(frame);
            frame.setState();
        }
    }

    private void MainMenuStockChangesByTanksActionPerformed(java.awt.event.ActionEvent evt) {
        QryInternalFrame frame = QryInternalFrame.create(DbSet.getConnection(), "TANK", null, Def.QYR_TYPE_TANK);
        if (frame != null) {
            frame.getElneNiaPanel().setEditable(false);
            frame.getElneNiaPanel().setExportable(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
            frame.setTitle(MainMenuStockChangesByTanks.getText());
            frame.setFrameIcon(MainMenuStockChangesByTanks.getIcon());
            // Same account-group handling as the pump list.
            frame.getElneNiaPanel().setAccGroup(Usr.getCurrentAccGrpNum());
            centralDesktopPane.add(frame);
            frame.setState();
        }
    }

    private void IconRefuelingListByPumpsActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuRefuelingListByPumpsActionPerformed(evt);
    }

    private void IconStockChangesByTanksActionPerformed(java.awt.event.ActionEvent evt) {
        MainMenuStockChangesByTanksActionPerformed(evt);
    }

    private void MainMenuNamesOfAccountGroupsActionPerformed(java.awt.event.ActionEvent evt) {
        // The three name tables open the same way: editable with the edit permission, exportable
        // with the export permission, and filtered by account group when that applies.
        SqlInternalFrame frame = SqlInternalFrame.create(DbSet.getConnection(), "AccountNames", "Date");
        if (frame != null) {
            frame.getBelvoRoPanel().setEditable(Usr.getCurrentUserPremiss(Def.USR_EDIT_PREMISSION));
            frame.getBelvoRoPanel().setExportable(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
            setAccountGroupFilter(frame.getBelvoRoPanel());
            frame.setTitle(MainMenuNamesOfAccountGroups.getText());
            frame.setFrameIcon(MainMenuNamesOfAccountGroups.getIcon());
            centralDesktopPane.add(frame);
            frame.setState();
        }
    }

    private void MainMenuNamesOfTanksActionPerformed(java.awt.event.ActionEvent evt) {
        SqlInternalFrame frame = SqlInternalFrame.create(DbSet.getConnection(), "TankNames", "Date");
        if (frame != null) {
            frame.getBelvoRoPanel().setEditable(Usr.getCurrentUserPremiss(Def.USR_EDIT_PREMISSION));
            frame.getBelvoRoPanel().setExportable(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
            setAccountGroupFilter(frame.getBelvoRoPanel());
            frame.setTitle(MainMenuNamesOfTanks.getText());
            frame.setFrameIcon(MainMenuNamesOfTanks.getIcon());
            centralDesktopPane.add(frame);
            frame.setState();
        }
    }

    private void MainMenuNamesOfRefuelPumpsActionPerformed(java.awt.event.ActionEvent evt) {
        SqlInternalFrame frame = SqlInternalFrame.create(DbSet.getConnection(), "PumpNames", "Date");
        if (frame != null) {
            frame.getBelvoRoPanel().setEditable(Usr.getCurrentUserPremiss(Def.USR_EDIT_PREMISSION));
            frame.getBelvoRoPanel().setExportable(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
            setAccountGroupFilter(frame.getBelvoRoPanel());
            frame.setTitle(MainMenuNamesOfRefuelPumps.getText());
            frame.setFrameIcon(MainMenuNamesOfRefuelPumps.getIcon());
            centralDesktopPane.add(frame);
            frame.setState();
        }
    }

    /**
     * Status 0 takes the finished check out of the status bar, clears dbCheck so a new check can
     * start, and hides LastStatus. Status 1 opens the "DbCheck" table read-only and leaves the
     * check in place. Any other status changes nothing.
     */
    @Override
    public void onDbCheckFinished(int status) {
        if (status == 0) {
            StatusPanel.remove(dbCheck);
            dbCheck = null;
            LastStatus.setVisible(false);
        } else if (status == 1) {
            SqlInternalFrame frame = SqlInternalFrame.create(DbSet.getConnection(), "DbCheck", "Date");
            if (frame != null) {
                frame.getBelvoRoPanel().setEditable(false);
                frame.getBelvoRoPanel().setExportable(Usr.getCurrentUserPremiss(Def.USR_EXPORT_DATA));
                frame.setTitle(MainMenuDataCheck.getText());
                frame.setFrameIcon(MainMenuDataCheck.getIcon());
                centralDesktopPane.add(frame);
                frame.setState();
            }
        }
    }
    
    private void MainMenuDataCheckActionPerformed(java.awt.event.ActionEvent evt) {
        // Only one check runs at a time. LastStatus is removed and added again after the new
        // DbCheck, so the status bar reads user name, check, then LastStatus.
        if (dbCheck != null) return;
        
        // The frame is passed as the listener, so the check's result arrives in onDbCheckFinished.
        dbCheck = new DbCheck(DbSet.getConnection(), this);
        LastStatus.setVisible(true);
        StatusPanel.remove(LastStatus);
        StatusPanel.add(dbCheck);
        StatusPanel.add(LastStatus);
    }

    private void MainMenuImportExportDBActionPerformed(java.awt.event.ActionEvent evt) {
        // Modal import/export dialog over DbSet's connection.
        DbImportExport  dlg = new DbImportExport(DbSet.getConnection(), this, true);
        dlg.setVisible(true);
    }

    private void IconPrintBillActionPerformed(java.awt.event.ActionEvent evt) {
        // A new printer form opens on every click, without looking for one already open.
        frmPrnForm = new PrntForm();
        centralDesktopPane.add(frmPrnForm);
    }

    // Variables declaration - do not modify
    private javax.swing.JPanel CentalPanel1;
    private javax.swing.JMenuItem EditUser;
    private javax.swing.JButton IconCommFromFuelController;
    private javax.swing.JButton IconCommToFuelController;
    private GradientLabel IconCommTerninalLabel;
    private GradientLabel IconDataLabel;
    private javax.swing.JButton IconDataPermissions;
    private javax.swing.JButton IconDataRefuels;
    private javax.swing.JButton IconDataTanks;
    private GradientLabel IconListLabel;
    private javax.swing.JButton IconPrintBill;
    private GradientLabel IconPrintBillLabel;
    private javax.swing.JButton IconRefuelingListByDrivers;
    private javax.swing.JButton IconRefuelingListByPumps;
    private javax.swing.JButton IconRefuelingListByVehicles;
    private javax.swing.JButton IconSetStock;
    private javax.swing.JButton IconStockChangesByTanks;
    private javax.swing.JButton IconUserLogin;
    private javax.swing.JButton IconUserLogout;
    /**
     * Status-bar slot after the user name, hidden except while a database check runs.
     */
    private javax.swing.JPanel LastStatus;
    private javax.swing.JMenuBar MainMenuBar;
    private javax.swing.JMenuItem MainMenuCommFromFuelController;
    private javax.swing.JMenuItem MainMenuCommSettings;
    private javax.swing.JMenuItem MainMenuCommToFuelController;
    private javax.swing.JMenu MainMenuCommunication;
    private javax.swing.JMenu MainMenuData;
    private javax.swing.JMenuItem MainMenuDataCheck;
    private javax.swing.JMenuItem MainMenuDataPermissions;
    private javax.swing.JMenuItem MainMenuDataRefuels;
    private javax.swing.JPopupMenu.Separator MainMenuDataSeparator;
    private javax.swing.JMenuItem MainMenuDataSettings;
    private javax.swing.JPopupMenu.Separator MainMenuDataSettingsSeparator;
    private javax.swing.JMenuItem MainMenuDataTanks;
    private javax.swing.JMenu MainMenuFile;
    private javax.swing.JMenuItem MainMenuFileExit;
    private javax.swing.JMenu MainMenuHelp;
    private javax.swing.JMenuItem MainMenuHelpAbout;
    private javax.swing.JMenuItem MainMenuHelpHelp;
    private javax.swing.JMenuItem MainMenuHelpLog;
    private javax.swing.JMenuItem MainMenuImportExportDB;
    private javax.swing.JMenu MainMenuLAF;
    private javax.swing.JMenu MainMenuLanguage;
    private javax.swing.JPopupMenu.Separator MainMenuListSeparator;
    private javax.swing.JMenuItem MainMenuNamesOfAccountGroups;
    private javax.swing.JMenuItem MainMenuNamesOfRefuelPumps;
    private javax.swing.JMenuItem MainMenuNamesOfTanks;
    private javax.swing.JPopupMenu.Separator MainMenuNamesSeparator;
    private javax.swing.JMenuItem MainMenuRefuelingListByDrivers;
    private javax.swing.JMenuItem MainMenuRefuelingListByPumps;
    private javax.swing.JMenuItem MainMenuRefuelingListByVehicles;
    private javax.swing.JMenuItem MainMenuSetStock;
    private javax.swing.JMenuItem MainMenuStockChangesByTanks;
    private javax.swing.JMenu MainMenuUsers;
    private javax.swing.JMenuItem MainMenuUsersChangePsw;
    private javax.swing.JMenuItem MainMenuUsersLogin;
    private javax.swing.JMenuItem MainMenuUsersLogout;
    private javax.swing.JMenu MainMenuUsersManage;
    private javax.swing.JPanel StatusPanel;
    private javax.swing.JPanel ToolBarPanel1;
    private javax.swing.JPanel ToolBarPanel2;
    private javax.swing.JPanel UserStatus;
    private javax.swing.JMenuItem UsrAddNewUser;
    private javax.swing.JMenuItem UsrDeleteUser;
    private javax.swing.JLabel UsrNameLabel;
    /**
     * Holds every internal frame; setAllCursor and isCommAcive walk its getAllFrames list.
     */
    private javax.swing.JDesktopPane centralDesktopPane;
    private GradientLabel gradientLabel1;
    private GradientLabel gradientLabel2;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JToolBar jToolBar1;
    // End of variables declaration
}
