package link.madsi.core.platform;

/**
 * DiscordSRV's raw config files as read from this server.
 */
public record DiscordSrvConfigs(String config, String synchronization, String messages,
        String accounts, String usercache, boolean jdbcBackend, boolean truncated) {
}
