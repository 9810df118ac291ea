package link.madsi.core.chat;

import java.util.Locale;

/** Verb/argument inspection for command lines. */
public final class CommandLines {
    private CommandLines() {}

    /** The command word without the leading slash, lowercased. */
    public static String verb(String line) {
        // Null gives "". Only one leading slash is dropped, so " /ME hi" gives "me".
        if (line == null) {
            return "";
        }
        String s = line.strip();
        if (s.startsWith("/")) {
            s = s.substring(1);
        }
        return s.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
    }

    /** The action text for /me (or minecraft:me), null for other commands or an empty action. */
    public static String emote(String line) {
        String verb = verb(line);
        if (!verb.equals("me") && !verb.equals("minecraft:me")) {
            return null;
        }
        // line is non-null here because verb matched, and parts[0] is the command word.
        String[] parts = line.strip().split("\\s+", 2);
        String text = parts.length < 2 ? "" : parts[1].strip();
        return text.isEmpty() ? null : text;
    }

    public static boolean isWhitelistReload(String line) {
        String verb = verb(line);
        if (!verb.equals("whitelist") && !verb.equals("minecraft:whitelist")) {
            return false;
        }
        // Only the second word is checked, in any case, so "/whitelist RELOAD x" is true.
        String[] parts = line.strip().split("\\s+");
        return parts.length >= 2 && parts[1].equalsIgnoreCase("reload");
    }
}
