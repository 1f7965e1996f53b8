package Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The texts of the chosen language. A .lng file is one JSON object of key to text. A text is looked
 * up in the user's file, then in the base (EN.lng) file; before getInstance, every key gives its
 * default.
 */
public class LngLoader {

    private static volatile LngLoader instance;
    private final JSONObject base;
    private final JSONObject user;

    private LngLoader(JSONObject base, JSONObject user) {
        this.base = base;
        this.user = user;
    }

    public static LngLoader getInstance(File baseFile, File userFile) throws IOException, ParseException {
        instance = new LngLoader(read(baseFile), read(userFile));
        return instance;
    }

    /**
     * Reads one .lng file, past a leading byte order mark.
     */
    static JSONObject read(File f) throws IOException, ParseException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        return (JSONObject) new JSONParser().parse(text);
    }

    public static String getText(String key, String def) {
        LngLoader l = instance;
        if (l == null) {
            return def;
        }
        Object v = l.user.get(key);
        if (v == null) {
            v = l.base.get(key);
        }
        return v == null ? def : v.toString();
    }
}
