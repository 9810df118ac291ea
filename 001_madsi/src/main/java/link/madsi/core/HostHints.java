/*
 * Guesses how the server is hosted by probing environment variables and filesystem markers, then
 * ranks the results. detect runs the three probes and hands the booleans to classify, which does
 * no I/O and ranks Pterodactyl over Docker over systemd, falling back to unknown.
 */
package link.madsi.core;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Best-effort detection of how the server is hosted, from environment variables and well-known
 * filesystem markers. Anything unrecognized is {@link #UNKNOWN}.
 */
public final class HostHints {
    public static final String PTERODACTYL = "pterodactyl";
    public static final String DOCKER = "docker";
    public static final String SYSTEMD = "systemd";
    public static final String UNKNOWN = "unknown";

    private HostHints() {}

    /** Pure classification; earlier hints take precedence. */
    static String classify(boolean pterodactyl, boolean docker, boolean systemd) {
        if (pterodactyl) return PTERODACTYL;
        if (docker) return DOCKER;
        if (systemd) return SYSTEMD;
        return UNKNOWN;
    }

    /** Probes the live environment. */
    public static String detect() {
        return classify(pterodactyl(), docker(), systemd());
    }

    private static boolean pterodactyl() {
        // Either Pterodactyl variable set to a non-blank value, or a /home/container directory,
        // counts as a hint.
        return env("P_SERVER_UUID") || env("P_SERVER_LOCATION")
                || Files.isDirectory(Path.of("/home/container"));
    }

    private static boolean docker() {
        if (Files.exists(Path.of("/.dockerenv"))) return true;
        // Falls back to the init process's cgroup listing; any failure to read it, such as the
        // file being absent, counts as no Docker.
        try {
            return Files.readString(Path.of("/proc/1/cgroup")).contains("docker");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean systemd() {
        return env("INVOCATION_ID") || env("JOURNAL_STREAM");
    }

    private static boolean env(String name) {
        // Blank values count as unset, so a variable exported empty gives no hint.
        String value = System.getenv(name);
        return value != null && !value.isBlank();
    }
}
