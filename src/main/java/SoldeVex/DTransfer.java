/*
 * Keeps fuel pump settings in a CodedSettings file as JSON objects, one entry per pump keyed by
 * its id as a lowercased string. init must run first because every static method works through the
 * shared FPmpSettings, and on an empty file init adds pump 1. FuelPump wraps one entry's
 * JSONObject: its setters change only that map, and save() stores it back under its pump id, which
 * also writes the file.
 */
package SoldeVex;

import Def.Def;

import Log.Log;

import Utils.CodedSettings;
import Utils.LngLoader;
import Utils.Settings;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class DTransfer {
    /**
     * Assigned by init; until then it is null and every other static method here fails on it.
     */
    static  CodedSettings FPmpSettings;
    public static final class FuelPump {
        /**
         * The backing JSON map. Getters read through Settings helpers with a fallback per key,
         * such as TCP port 501 or timeout 5000. getPumpName reads the map directly, so it returns
         * null when the name is unset.
         */
        JSONObject object;

        FuelPump(JSONObject object) {
            this.object = object;
        }

        /**
         * Builds a fresh entry and saves it at once, so constructing one both adds the pump and
         * rewrites the file.
         */
        FuelPump(int pumpId,
                String pumpName,              
                String dbName, 
                int intfType, 
                String hostName, 
                int tcpPort, 
                int comPort, 
                int timeOut
        ) {
            object = new JSONObject();
            setPumpId(pumpId);
            setPumpName(pumpName);
            setDtName(dbName);
            setIntfType(intfType);
            setTcpPort(tcpPort);
            setHostName(hostName);
            setComPort(comPort);
            setTimeOut(timeOut);
            save();
        }

        public Integer getPumpId() {
            return Settings.getInteger(object,"pumpId", 0);
        }

        public void setPumpId(int pumpId) {
            object.put("pumpId", pumpId);
        }
        
        public String getPumpName() {
            return (String) object.get("pumpName");
        }

        public void setPumpName(String pumpName) {
            object.put("pumpName", pumpName);
        }

        public String getDtName() {
            return Settings.getString(object,"dtName", Def.DEV_PMP_FUEL_DT_NAME_01);
        }

        public void setDtName(String dbName) {
            object.put("dtName", dbName);
        }

        public int getIntfType() {
            return Settings.getInteger(object,"intfType", 0);
        }

        public void setIntfType(int intfType) {
            object.put("intfType", intfType);
        }
        
        public String getHostName() {
            return Settings.getString(object,"hostName", "192.168.0.100");
        }

        public void setHostName(String hostName) {
            object.put("hostName", hostName);
        }

        public int getTcpPort() {
            return Settings.getInteger(object,"tcpPort", 501);
        }

        public void setTcpPort(int tcpPort) {
            object.put("tcpPort", tcpPort);
        }
        
        public int getComPort() {
            return Settings.getInteger(object,"comPort", 1);
        }

        public void setComPort(int comPort) {
            object.put("comPort", comPort);
        }

        public int getTimeOut() {
            return Settings.getInteger(object,"timeOut", 5000);
        }

        public void setTimeOut(int timeOut) {
            object.put("timeOut", timeOut);
        }

        void save() {
            // Stored under the id's decimal string. Saving after changing the pump id adds a
            // second entry and leaves the one under the old id in place.
            DTransfer.put(getPumpId().toString(), object);
        }
    }

    /**
     * Loads fName. When the file holds no entries, it adds pump 1, named from the DtrFuelPump text
     * plus "01", with the TCP interface, port 501, COM port 1 and a 5000 timeout.
     */
    public static void init(String fName) throws ParseException
    {
        FPmpSettings = new CodedSettings(fName);
        JSONObject obj = FPmpSettings.getJSONObject();
        
        if (obj==null || obj.size() < 1) {
            String sTmp = LngLoader.getText("DtrFuelPump", "FuelPump_");
            sTmp += "01";
            DTransfer.add( 1, sTmp, Def.DEV_PMP_FUEL_DT_NAME_01, Def.DEV_PMP_FUEL_INTF_TCP, "???.???.???.???", 501, 1, 5000
            );
        }
        
    }

    /**
     * Keys are lowercased on every put, get and remove, so lookups ignore case. Each put rewrites
     * the file, and an IOException is only logged.
     */
    public static void  put(String key, Object obj) {
        FPmpSettings.getJSONObject().put(key.toLowerCase(), obj);
        try {
            FPmpSettings.save();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(DTransfer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static Object get(String key) {
        return FPmpSettings.getJSONObject().get(key.toLowerCase());
    }

    public static void add( int pumpId,String pumpName,String dbName, int intfType, String hostName, int tcpPort, int comPort, int timeOut
    ) {
        // Adds only when no entry exists for the id, so an existing pump keeps its settings and no
        // log line is written.
        if (null == DTransfer.getRefuel(String.valueOf(pumpId)) ) {
            FuelPump oFP = new FuelPump( pumpId, pumpName, dbName, intfType, hostName, tcpPort, comPort, timeOut
            );
            oFP.save();
            Log.notice("New fuel pump added: "+pumpName);
        }
    }
    
    /**
     * Removes the entry and saves at once; the file is rewritten even when the key was absent.
     */
    public static void remove(String key) {
        FPmpSettings.getJSONObject().remove(key.toLowerCase());
        try {
            FPmpSettings.save();
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(DTransfer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Wraps the stored map itself, so setters on the result change the in-memory settings, which
     * reach the file only after a save.
     */
    public static FuelPump getRefuel(String name) {
        JSONObject obj = (JSONObject) DTransfer.get(name.toLowerCase());
        if (obj != null)
            return new FuelPump(obj);
        
        return null;
    }

 /**
  * Walks every entry and returns the first whose name equals pumpName exactly, or null. The JSON
  * map's key order is not sorted, so with duplicate names which pump is returned is not fixed.
  * pumpName must not be null.
  */
 public static FuelPump getFuelPumpByPumpName( String pumpName ) {
    JSONObject obj = FPmpSettings.getJSONObject();
    int objSize = obj.size();
        if (objSize < 1)
            return null;

        FuelPump oFP;
        for ( Object secName :obj.keySet()) {
            String sName = (String) secName;
            oFP =   DTransfer.getRefuel(sName);
            if (oFP == null)
                continue;

            String pName = oFP.getPumpName();
            if (pumpName.contentEquals(pName))
                return oFP;

        }
        return null;
    }


    /**
     * Returns all pump ids sorted ascending, or null when there are no entries; for example, keys
     * "10", "2" and "7" give [2, 7, 10]. Every key must parse as an int, or a
     * NumberFormatException propagates.
     */
    public static Integer[] getPumps() {
        JSONObject obj = FPmpSettings.getJSONObject();
        int objSize = obj.size();
        if (objSize < 1)
            return null;

        Integer[] retVal = new Integer[objSize];

        int i = 0;
        for ( Object secName :obj.keySet()) {
            String sName = (String) secName;
            int key;
            key = Integer.parseInt(sName);
            retVal[i++] = key;
        }

        Arrays.sort(retVal);
        return retVal;
    }

}
