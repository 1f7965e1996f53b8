/*
 * Root JSON object held in memory, with save writing it out.
 */
package Utils;

import java.io.IOException;
import org.json.simple.JSONObject;

public interface SettingsInterface {

    JSONObject getJSONObject();

    void save() throws IOException;
}
