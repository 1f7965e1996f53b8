/*
 * Holds print-form layouts in memory, keyed by account, and loads and saves them as a UTF-8 JSON
 * file. Each TFormData carries a mask string and a list of TParCord cells, each placing one
 * parameter code at a row and column with an alignment, kept sorted by row and then column.
 * formLoad must run first: it records the file name and creates the map that getFormData, formSave
 * and getFrntFormList read. Edits through TFormData methods change the objects held in the map,
 * and formSave writes the whole map back to the same file.
 */
package Prnt;

import Log.Log;

import Utils.Settings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Prnt {

    public final static byte PRN_Normal = 1;
    public final static byte PRN_Bold = 2;
    public final static byte PRN_ULine = 3;
    public final static byte PRN_Date = 5;
    public final static byte PRN_RefuelPump = 6;
    public final static byte PRN_Driver = 7;
    public final static byte PRN_Vehicle = 8;
    public final static byte PRN_Odometer = 9;
    public final static byte PRN_AccountStock = 10;
    public final static byte PRN_RefuelVal = 11;
    public final static byte PRN_AccountName = 12;
    public final static byte PRN_AccountSite = 13;
    public final static byte PRN_FuelType = 14;
    public final static byte PRN_TankFull = 15;
    public final static byte PRN_RecordNo = 23;
    public final static byte PRN_MaxParNum = 23;

    /**
     * Alignment values; nextParCordAlign cycles through them in this order.
     */
    public final static byte PRN_AlignLeft = 0;
    public final static byte PRN_AlignRight = 1;
    public final static byte PRN_AlignCenter = 2;

    public static class TParCord {

        public byte ParamCode;
        public byte PosX;
        public byte PosY;
        public byte Align;
    }

    public static class TFormData {

        public String maskData;
        public ArrayList<TParCord> parCordList;

        public TFormData() {
            this.maskData = "";
            this.parCordList = new ArrayList<>();
        }

        /**
         * Orders cells row by row, then left to right within a row; for example (Y1,X5) comes
         * before (Y2,X0), and (Y2,X0) before (Y2,X3).
         */
        public void sortCord() {
            Comparator<TParCord> c = (a, b) -> compTParCord(a, b);
            this.parCordList.sort(c);
        }

        private int compTParCord(TParCord a, TParCord b) {
            if (a.PosY < b.PosY) {
                return -1;
            } else if (a.PosY > b.PosY) {
                return +1;
            } else {
                //PosY1 = PosY 2
                if (a.PosX < b.PosX) {
                    return -1;
                } else if (a.PosX > b.PosX) {
                    return +1;
                } else {
                    // PosX1 = PosX 2
                    return 0;
                }
            }
        }

        /**
         * Re-sorting after each add keeps the list in print order, so anyone iterating parCordList
         * sees cells top to bottom.
         */
        public void addParCord(TParCord parCord) {
            this.parCordList.add(parCord);
            sortCord();
        }

        /**
         * Linear search; returns the first cell at that position, or null when there is none.
         */
        public TParCord getParCord(int Y, int X) {
            for (TParCord cord : this.parCordList) {
                if ((cord.PosY == Y) && (cord.PosX == X)) {
                    return cord;
                }
            }
            return null;
        }

        /**
         * Steps the cell's alignment Left(0) to Right(1) to Center(2) and back to Left; a position
         * with no cell is ignored.
         */
        public void nextParCordAlign(int Y, int X) {
            for (TParCord cord : this.parCordList) {
                if ((cord.PosY == Y) && (cord.PosX == X)) {
                    cord.Align++;
                    if (cord.Align > PRN_AlignCenter) {
                        cord.Align = PRN_AlignLeft;
                    }
                    return;
                }
            }
        }

        /**
         * Updates the code of an existing cell in place, otherwise adds a new right-aligned cell
         * there; the int arguments are narrowed to byte.
         */
        public void addOrModifyParCordCode(int Y, int X, int code) {
            for (TParCord cord : this.parCordList) {
                if ((cord.PosY == Y) && (cord.PosX == X)) {
                    cord.ParamCode = (byte) code;
                    return;
                }
            }
            TParCord parCord = new TParCord();
            parCord.ParamCode = (byte) code;
            parCord.PosY = (byte) Y;
            parCord.PosX = (byte) X;
            parCord.Align = PRN_AlignRight;
            addParCord(parCord);
        }

        public void removeParCord(int Y, int X) {
            for (TParCord cord : this.parCordList) {
                if ((cord.PosY == Y) && (cord.PosX == X)) {
                    // Returning right after the removal stops the for-each from continuing over a
                    // modified list, which would throw ConcurrentModificationException.
                    this.parCordList.remove(cord);
                    sortCord();
                    return;
                }
            }
        }
    }
    public final static String ACCN = "Account_";
    public final static int PRN_ParCord_NUM = 64;
    public final static int PRN_Prnt_Form_NUM = 32;

    /**
     * Keyed by ACCN plus the account index, for example "Account_3"; null until formLoad runs.
     */
    static Map<String, TFormData> formSet;
    /**
     * Path given to the last formLoad, reused by formSave.
     */
    static String filename;

    /**
     * A missing index yields a new empty form that is not put into the map, so changes to it are
     * not saved unless the caller stores it in formSet.
     */
    public static TFormData getFormData(Integer index) {
        TFormData ret = formSet.get(ACCN + index);
        return ret == null ? new TFormData() : ret;
    }

    public static void formLoad(String f) throws IOException, ParseException {
        filename = f;
        // The map is replaced before reading, so an earlier load is discarded and a missing file
        // leaves it empty.
        formSet = new HashMap<>();
        BufferedReader rd = null;
        try {
            FileInputStream fis = new FileInputStream(filename);
            rd = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
        } catch (Exception e) {
            // An absent or unopenable file is only logged; formLoad then returns with no forms.
            Log.warning("No settings file found!");
        }
        if (rd != null) {

            JSONObject formSettings;
            try {
                formSettings = (JSONObject) new JSONParser().parse(rd);
            } finally {
                // Closing in finally releases the file even when parsing fails; the ParseException
                // still reaches the caller.
                rd.close();
            }

            for (Object keyO : formSettings.keySet()) {
                // All non-digits are stripped from the key, so "Acc12" gives 12 and is stored back
                // as "Account_12"; a key with no digits makes parseInt throw NumberFormatException
                // and ends the load.
                String accName = (String) keyO;
                JSONObject formDataSet = (JSONObject) formSettings.get(keyO);
                // get account index number from string like "xxxxxx12"
                Integer index = Integer.parseInt(accName.replaceAll("\\D+", ""));
                TFormData formData = new TFormData();
                formData.maskData = Settings.getString(formDataSet, "maskData", "");
                JSONArray parCordList = (JSONArray) formDataSet.get("parCordList");
                if (parCordList != null) {
                    for (Object o : parCordList) {
                        JSONObject parCord = (JSONObject) o;
                        TParCord cord = new TParCord();
                        // Missing fields default to 0; cells go through addParCord, so each loaded
                        // list ends up sorted.
                        cord.PosY = (byte) Settings.getInteger(parCord, "PosY", 0);
                        cord.PosX = (byte) Settings.getInteger(parCord, "PosX", 0);
                        cord.ParamCode = (byte) Settings.getInteger(parCord, "ParamCode", 0);
                        cord.Align = (byte) Settings.getInteger(parCord, "Align", 0);
                        formData.addParCord(cord);
                    }
                }
                formSet.put(ACCN + index, formData);
            }

        }

    }

    public static void formSave() {
        JSONObject formSettings = new JSONObject();
        for (String key : formSet.keySet()) {
            TFormData tmp = formSet.get(key);
            if (tmp != null) {

                JSONObject formData = new JSONObject();
                JSONArray parCordList = new JSONArray();
                // A null mask is left out of the JSON, and formLoad reads it back as an empty
                // string.
                if (tmp.maskData != null) {
                    formData.put("maskData", tmp.maskData);
                }
                for (TParCord cord : tmp.parCordList) {
                    JSONObject parCord = new JSONObject();
                    parCord.put("PosY", cord.PosY);
                    parCord.put("PosX", cord.PosX);
                    parCord.put("ParamCode", cord.ParamCode);
                    parCord.put("Align", cord.Align);
                    parCordList.add(parCord);
                }
                formData.put("parCordList", parCordList);
                formSettings.put(key, formData);
            }
        }
        // Overwrites the file named at the last formLoad; a write failure is logged, not thrown.
        try (OutputStreamWriter file = new OutputStreamWriter(new FileOutputStream(filename, false), "UTF-8")) {
            formSettings.writeJSONString(file);
            file.flush();
        } catch (IOException e) {
            Log.error("Settings: Can't save to file (" + filename + "): " + Log.exceptionToString(e));
        }
    }

    public static List<Integer> getFrntFormList() {

        List<Integer> ret = new ArrayList<>();
        // Scans indices 0 to PRN_Prnt_Form_NUM inclusive (33 values), so a loaded form at a higher
        // index, say Account_40, is not listed.
        for (int i = 0; i <= Prnt.PRN_Prnt_Form_NUM; i++) {
            Prnt.TFormData fD = Prnt.formSet.get(Prnt.ACCN + i);
            if (fD != null) {
                ret.add(i);
            }
        }
        return ret;
    }

}
