package Utils;

import Def.Def;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A settings file kept coded on disk: the JSON text in Base64. With Def.CODED_FILE_READABE it is
 * written as plain JSON; either form is read back.
 */
public class CodedSettings implements SettingsInterface {

    private final File file;
    private final JSONObject root;

    public CodedSettings(String fileName) throws ParseException {
        file = new File(fileName);
        String text = "";
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // a missing file is an empty one
        }
        if (text.isEmpty()) {
            root = new JSONObject();
        } else {
            if (!text.startsWith("{")) {
                try {
                    text = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    throw new ParseException(ParseException.ERROR_UNEXPECTED_EXCEPTION, e);
                }
            }
            root = (JSONObject) new JSONParser().parse(text);
        }
    }

    @Override
    public JSONObject getJSONObject() {
        return root;
    }

    @Override
    public void save() throws IOException {
        byte[] json = root.toJSONString().getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), Def.CODED_FILE_READABE ? json : Base64.getMimeEncoder().encode(json));
    }
}
