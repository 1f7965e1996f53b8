/*
 * Checks that settings, encoded settings and language texts survive a round trip through temporary
 * files. Each temp file is deleted right after it is created, so the code under test starts from a
 * missing path.
 */
package Utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.simple.JSONObject;
import org.junit.Test;

public class SettingsTest {

    @Test
    public void sectionAndGeometrySurviveSaveAndLoad() throws Exception {
        File f = File.createTempFile("Settings", ".ini");
        f.delete();
        Settings.Load(f.getPath());
        assertTrue("Load creates a missing file", f.exists());
        // The width is held in an array so the anonymous subclass reads it when Save runs. Getting
        // 800 back rather than 640 shows that saveSettings is called during Save, not at
        // construction.
        final int[] width = {640};
        new AbstractSettings("RefuelMainFrame") {
            @Override
            public void saveSettings() {
                settingsObj.put("W", width[0]);
            }
        };
        Settings.loadSettingsByName("LogDialog").put("timeText", "between");
        width[0] = 800;
        Settings.Save();

        Settings.Load(f.getPath());
        assertEquals(800, Settings.getInteger(Settings.loadSettingsByName("RefuelMainFrame"), "W", 0));
        assertEquals("between", Settings.getString(Settings.loadSettingsByName("LogDialog"), "timeText", null));
        // A section never saved gives the caller's default of 7.
        assertEquals(7, Settings.getInteger(Settings.loadSettingsByName("Missing"), "W", 7));
    }

    @Test
    public void codedFileIsReadBackAndNotPlainJson() throws Exception {
        File f = File.createTempFile("Databases", ".ini");
        f.delete();
        CodedSettings coded = new CodedSettings(f.getPath());
        // A missing encoded file reads as an empty object.
        assertTrue(coded.getJSONObject().isEmpty());
        coded.getJSONObject().put("seldb", "SqLtSeg");
        coded.save();

        String disk = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // The key name does not appear in the saved text, yet reading the file back restores the
        // value.
        assertFalse(disk.contains("seldb"));
        assertEquals("SqLtSeg", new CodedSettings(f.getPath()).getJSONObject().get("seldb"));
    }

    @Test
    public void textFallsBackFromUserFileToBaseToDefault() throws Exception {
        // Before any language file is loaded, an unknown key gives the default.
        assertEquals("def", LngLoader.getText("NoSuchKey", "def"));
        File base = File.createTempFile("EN_", ".lng");
        File user = File.createTempFile("HU_", ".lng");
        Files.write(base.toPath(), "{\"Close\":\"Close\",\"Data\":\"Data\"}".getBytes(StandardCharsets.UTF_8));
        // The user file starts with a byte order mark. The test expects "Close" to come from the
        // user file, "Data" from the base file and unknown keys from the default.
        Files.write(user.toPath(), "\uFEFF{\"Close\":\"Bezár\"}".getBytes(StandardCharsets.UTF_8));
        LngLoader.getInstance(base, user);
        assertEquals("Bezár", LngLoader.getText("Close", "x"));
        assertEquals("Data", LngLoader.getText("Data", "x"));
        assertEquals("x", LngLoader.getText("NoSuchKey", "x"));
    }
}
