package Utils;

import Def.Def;
import Log.Log;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The per-user settings file: one JSON object of sections, each a JSON object. Sections are live:
 * callers change them in memory and Save writes the file.
 */
public class Settings {

    private static JSONObject root = new JSONObject();
    private static String fileName;
    /**
     * The live AbstractSettings, by section name, so the newest owner of a section wins.
     */
    private static final Map<String, AbstractSettings> live = new LinkedHashMap<>();

    /**
     * Reads the file, or creates it empty when it is missing.
     */
    public static synchronized void Load(String file) throws IOException, ParseException {
        fileName = file;
        live.clear();
        File f = new File(file);
        if (!f.exists()) {
            root = new JSONObject();
            write();
            return;
        }
        root = (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Lets every live AbstractSettings store its state, then writes the file.
     */
    public static synchronized void Save() {
        for (AbstractSettings s : new ArrayList<>(live.values())) {
            s.saveSettings();
            root.put(s.sectionName, s.settingsObj);
        }
        try {
            write();
        } catch (IOException e) {
            Log.error("Settings: Can't save to file (" + fileName + "): " + Log.exceptionToString(e));
        }
    }

    private static void write() throws IOException {
        Files.write(new File(fileName).toPath(), root.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    static synchronized void register(AbstractSettings s) {
        live.put(s.sectionName, s);
    }

    static synchronized void unregister(AbstractSettings s) {
        live.remove(s.sectionName, s);
    }

    /**
     * The live section, created empty when missing.
     */
    public static synchronized JSONObject loadSettingsByName(String section) {
        JSONObject obj = (JSONObject) root.get(section);
        if (obj == null) {
            obj = new JSONObject();
            root.put(section, obj);
        }
        return obj;
    }

    public static synchronized void putSettings(String section, JSONObject obj) {
        root.put(section, obj);
    }

    public static int getInteger(JSONObject o, String key, int def) {
        Object v = o == null ? null : o.get(key);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public static String getString(JSONObject o, String key, String def) {
        Object v = o == null ? null : o.get(key);
        return v == null ? def : v.toString();
    }

    public static boolean getBool(JSONObject o, String key, boolean def) {
        Object v = o == null ? null : o.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /**
     * Dates are kept as text in "yyyy-MM-dd HH:mm:ss".
     */
    public static Date getDate(JSONObject o, String key, Date def) {
        Object v = o == null ? null : o.get(key);
        if (v == null) {
            return def;
        }
        try {
            return new SimpleDateFormat(Def.DT_DATETIME_FORMAT).parse(v.toString());
        } catch (java.text.ParseException e) {
            return def;
        }
    }

    public static void putDate(JSONObject o, String key, Date d) {
        o.put(key, new SimpleDateFormat(Def.DT_DATETIME_FORMAT).format(d));
    }
}
