// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    /** The translation with its %s / %n$s arguments filled in; components give their text. */
    @Override
    public String text() {
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        String format = Language.getInstance().getOrDefault(key);
        try {
            // Java's String.format also accepts specifiers such as %d or %n, which Minecraft's
            // parser rejects, giving back the raw translation.
            return String.format(format, plain);
        } catch (java.util.IllegalFormatException e) {
            return format;
        }
    }
}
