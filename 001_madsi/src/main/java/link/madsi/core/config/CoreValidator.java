package link.madsi.core.config;

import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The formats checked here directly: JSON, JSON5 and properties files, plus
 * change rules for server.properties.
 */
public class CoreValidator implements ConfigWriter.Validator {

    @Override
    public boolean supports(String format) {
        // Case-sensitive; "JSON" is unsupported.
        return format.equals("json") || format.equals("json5") || format.equals("properties");
    }

    @Override
    public String check(String format, String text) {
        return switch (format) {
            case "json", "json5" -> json(text, format.equals("json5"));
            case "properties"    -> properties(text);
            default              -> null;
        };
    }

    /** JSON5 is read leniently; plain JSON strictly. */
    static String json(String text, boolean lenient) {
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setStrictness(lenient ? Strictness.LENIENT : Strictness.LEGACY_STRICT);
            // Reads exactly one top-level value. Empty text throws here and returns the reader's
            // message.
            reader.skipValue();
            // Catches a second value such as "{} {}", which the lenient reader would otherwise
            // accept.
            if (reader.peek() != JsonToken.END_DOCUMENT) return "Unexpected content after the end of the document.";
            return null;
        } catch (IOException | JsonParseException | IllegalStateException e) {
            // Gson appends a troubleshooting link to its messages; drop it.
            return String.valueOf(e.getMessage()).replaceAll("\\s*See https://github\\.com/google/gson\\S*", "");
        }
    }

    /** Only server.properties has change rules here. */
    @Override
    public String checkChange(String name, String current, String next) {
        return name.equals("server.properties") ? serverProperties(current, next) : null;
    }

    private static final Pattern CONSOLE_KEYS = Pattern.compile(
        "enable-rcon|rcon\\..+|broadcast-rcon-to-ops|management-server-.+");

    /**
     * Refuses removed or added keys, any change to a console-opening key, and
     * a boolean or whole-number value changed into something else.
     */
    static String serverProperties(String current, String next) {
        Properties was = new Properties(), now = new Properties();
        try {
            was.load(new StringReader(current));
            now.load(new StringReader(next));
        } catch (IllegalArgumentException | IOException e) {
            return e.getMessage();
        }
        for (String key : was.stringPropertyNames()) {
            if (!now.containsKey(key)) return key + " can't be removed.";
            // Values are trimmed, so added surrounding whitespace is not a change.
            var before = was.getProperty(key).trim();
            var after = now.getProperty(key).trim();
            // The pattern must match the whole key.
            if (CONSOLE_KEYS.matcher(key).matches() && !before.equals(after))
                return key + " opens a console, so only the host can change it.";
            // Only lower-case true or false count as boolean; "TRUE" before is not checked.
            if ((before.equals("true") || before.equals("false"))
                && !after.equals("true") && !after.equals("false"))
                return key + " must be true or false.";
            // level-seed may hold any text, so it is exempt from the number check.
            if (!key.equals("level-seed") && before.matches("-?\\d{1,18}") && !after.matches("-?\\d{1,18}"))
                return key + " must be a whole number.";
        }
        // Any key in next that current lacks is refused; the first one found is reported.
        for (String key : now.stringPropertyNames()) {
            if (was.containsKey(key)) continue;
            return key + " isn't a setting this server has.";
        }
        return null;
    }

    static String properties(String text) {
        try {
            new Properties().load(new StringReader(text));
            return null;
        } catch (IllegalArgumentException | IOException e) {
            return e.getMessage();
        }
    }
}
