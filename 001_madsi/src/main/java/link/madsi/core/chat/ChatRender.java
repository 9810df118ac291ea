/*
 * Turns text with § formatting codes into a list of ChatSpan runs, each carrying the color and
 * style flags in force for that stretch of text. legacy walks the string once and flushes the
 * pending text as a span whenever a recognized code changes the style, so spans follow the text in
 * order and never mix styles. build assembles a chat line from prefix, name and message. It runs
 * only the prefix, and optionally the name, through legacy; the message is added verbatim, so any
 * codes inside it stay as plain text.
 */
package link.madsi.core.chat;

import java.util.ArrayList;
import java.util.List;

/** Builds styled chat lines from §-codes and §# hex colors, as spans. */
public final class ChatRender {
    private ChatRender() {}

    /**
     * Sixteen RGB values indexed by legacyIndex's result: codes 0-9 select slots 0-9 and a-f
     * select slots 10-15.
     */
    private static final int[] LEGACY_RGB = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    /**
     * Maps a code character to 0..15 regardless of case, so '7' gives 7 and 'B' gives 11; anything
     * else gives -1, and legacy then tries it as a formatting code.
     */
    private static int legacyIndex(char c) {
        char l = Character.toLowerCase(c);
        if (l >= '0' && l <= '9') {
            return l - '0';
        }
        if (l >= 'a' && l <= 'f') {
            return 10 + (l - 'a');
        }
        return -1;
    }

    /** The six hex digits starting at i as an RGB value, or null if they aren't all there. */
    private static Integer hexAt(String s, int i) {
        // Needs six characters starting at i; for "§#12" with i=2 this check fails and null is
        // returned.
        if (i + 6 > s.length()) {
            return null;
        }
        int v = 0;
        for (int j = i; j < i + 6; j++) {
            int h = Character.digit(s.charAt(j), 16);
            if (h < 0) {
                return null;
            }
            // Shifts in one hex digit per step, so "00010A" builds up to 0x00010A, which is 266.
            v = (v << 4) | h;
        }
        return v;
    }

    /**
     * defaultRgb is both the starting color and the color §r returns to, and it may be null; null
     * or empty text yields an empty list.
     */
    public static List<ChatSpan> legacy(String text, Integer defaultRgb) {
        List<ChatSpan> spans = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return spans;
        }
        Integer rgb = defaultRgb;
        boolean bold = false;
        boolean italic = false;
        boolean underline = false;
        boolean strike = false;
        boolean magic = false;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A § as the last character has no code after it, so it is kept as literal text.
            if (c == '§' && i + 1 < text.length()) {
                char code = text.charAt(i + 1);
                if (code == '#') {
                    Integer hex = hexAt(text, i + 2);
                    // When the six characters after §# are not all hex digits, control falls
                    // through to legacyIndex('#'), which returns -1, so the § is kept as text and
                    // the rest is read as ordinary characters.
                    if (hex != null) {
                        if (!run.isEmpty()) {
                            spans.add(new ChatSpan(run.toString(), rgb, bold, italic, underline, strike, magic));
                            run.setLength(0);
                        }
                        // Like a palette color, a hex color clears every style flag, so §l§#FF0000
                        // ends up not bold.
                        rgb = hex;
                        bold = italic = underline = strike = magic = false;
                        // skip "§#" and the six hex digits
                        i += 7;
                        // Together with the loop's own increment, this moves past all eight
                        // characters of the code.
                        continue;
                    }
                }
                int idx = legacyIndex(code);
                char lc = Character.toLowerCase(code);
                boolean styled = true;
                if (idx >= 0) {
                    if (!run.isEmpty()) {
                        spans.add(new ChatSpan(run.toString(), rgb, bold, italic, underline, strike, magic));
                        run.setLength(0);
                    }
                    rgb = LEGACY_RGB[idx];
                    // A color code resets the styles, so style codes must come after it: §l§c
                    // gives plain red text and §c§l gives bold red text.
                    bold = italic = underline = strike = magic = false;
                } else if (lc == 'l' || lc == 'o' || lc == 'n' || lc == 'm' || lc == 'k' || lc == 'r') {
                    if (!run.isEmpty()) {
                        spans.add(new ChatSpan(run.toString(), rgb, bold, italic, underline, strike, magic));
                        run.setLength(0);
                    }
                    switch (lc) {
                        case 'l' -> bold = true;
                        case 'o' -> italic = true;
                        case 'n' -> underline = true;
                        case 'm' -> strike = true;
                        case 'k' -> magic = true;
                        case 'r' -> {
                            // §r restores defaultRgb rather than null, which matches the state at
                            // the start of the text.
                            rgb = defaultRgb;
                            bold = italic = underline = strike = magic = false;
                        }
                        default -> {}
                    }
                } else {
                    // An unknown code such as §z is not consumed; the § is appended and the next
                    // character is read normally.
                    styled = false;
                }
                if (styled) {
                    // Skips the code character; the loop's increment then moves past it.
                    i++;
                    continue;
                }
            }
            run.append(c);
        }
        // Flushes the trailing run; text that ends on a code leaves no empty span.
        if (!run.isEmpty()) {
            spans.add(new ChatSpan(run.toString(), rgb, bold, italic, underline, strike, magic));
        }
        return spans;
    }

    /** prefix, name, ": ", message. With nameInPrefixStyle the prefix's codes also style the name. */
    public static List<ChatSpan> build(String name, String message, String prefix, boolean nameInPrefixStyle) {
        // A null name or message becomes an empty string, so the ": " separator span is always
        // present.
        List<ChatSpan> spans = new ArrayList<>();
        String nm = name == null ? "" : name;
        if (prefix == null || prefix.isBlank()) {
            spans.add(new ChatSpan(nm, null, false, false, false, false, false));
        } else if (nameInPrefixStyle) {
            // Joining before parsing lets the prefix's last color and styles carry onto the name,
            // so "§c[Admin]" with name N gives one red span "[Admin] N".
            spans.addAll(legacy(prefix + " " + nm, null));
        } else {
            // Here the prefix is parsed on its own, and the separating space and the name get
            // unstyled spans with a null color.
            spans.addAll(legacy(prefix, null));
            spans.add(new ChatSpan(" ", null, false, false, false, false, false));
            spans.add(new ChatSpan(nm, null, false, false, false, false, false));
        }
        spans.add(new ChatSpan(": ", null, false, false, false, false, false));
        spans.add(new ChatSpan(message == null ? "" : message, null, false, false, false, false, false));
        return spans;
    }
}
