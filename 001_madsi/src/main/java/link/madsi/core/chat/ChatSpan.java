package link.madsi.core.chat;

/** A styled run of chat text. */
public record ChatSpan(
        String text,
        Integer rgb,
        boolean bold,
        boolean italic,
        boolean underline,
        boolean strike,
        boolean obfuscated) {}
