package Utils;

import Def.Def;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.simple.JSONObject;

/**
 * Offers the .lng files of the language folder by their language names; getSelected gives a file
 * name.
 */
public class LngDialog extends ChoiceDialog {

    public LngDialog(Frame parent, boolean modal, String current) {
        this(parent, modal, current, languages());
    }

    private LngDialog(Frame parent, boolean modal, String current, List<String[]> lng) {
        super(parent, modal, LngLoader.getText("Language", "Language"),
                lng.stream().map(l -> l[0]).toArray(String[]::new),
                lng.stream().map(l -> l[1]).toArray(String[]::new), current);
    }

    /**
     * File name and language name of each readable .lng file.
     */
    private static List<String[]> languages() {
        List<String[]> lng = new ArrayList<>();
        File[] files = new File(Def.LNG_DIR).listFiles((dir, name) -> name.endsWith(".lng"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                try {
                    JSONObject o = LngLoader.read(f);
                    lng.add(new String[]{f.getName(), String.valueOf(o.getOrDefault(Def.USR_LNG_NAME, f.getName()))});
                } catch (Exception e) {
                    // not a language file
                }
            }
        }
        return lng;
    }
}
