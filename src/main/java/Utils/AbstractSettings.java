package Utils;

import org.json.simple.JSONObject;

/**
 * A window's section of the settings file. While it is live, Settings.Save calls saveSettings first.
 */
public abstract class AbstractSettings {

    final String sectionName;
    protected JSONObject settingsObj;

    public AbstractSettings(String sectionName) {
        this.sectionName = sectionName;
        settingsObj = Settings.loadSettingsByName(sectionName);
        Settings.register(this);
    }

    public abstract void saveSettings();

    public JSONObject getSettingsObject() {
        return settingsObj;
    }

    /**
     * Puts the section into the settings and takes it off the live list.
     */
    public void closeSettings() {
        Settings.putSettings(sectionName, settingsObj);
        Settings.unregister(this);
    }
}
