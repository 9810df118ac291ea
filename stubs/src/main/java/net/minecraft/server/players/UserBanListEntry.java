// Stand-in for Minecraft's net.minecraft.server.players.UserBanListEntry (one ban, with vanilla's defaults).
package net.minecraft.server.players;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import com.google.gson.JsonObject;

public class UserBanListEntry extends StoredUserEntry<NameAndId> {
    private static final String FOREVER = "forever";
    private final Date created;
    private final String source;
    private final Date expires;
    private final String reason;

    /** created null = now, source null = "(Unknown)", expires null = permanent, reason null = vanilla's. */
    public UserBanListEntry(NameAndId user, Date created, String source, Date expires, String reason) {
        super(user);
        this.created = created == null ? new Date() : created;
        this.source = source == null ? "(Unknown)" : source;
        this.expires = expires;
        this.reason = reason == null ? "Banned by an operator." : reason;
    }

    public Date getCreated() { return created; }
    public String getSource() { return source; }
    public Date getExpires() { return expires; }
    public String getReason() { return reason; }

    @Override
    boolean hasExpired() {
        return expires != null && expires.before(new Date());
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    }

    @Override
    protected void serialize(JsonObject json) {
        json.addProperty("uuid", getUser().id().toString());
        json.addProperty("name", getUser().name());
        json.addProperty("created", format().format(created));
        json.addProperty("source", source);
        json.addProperty("expires", expires == null ? FOREVER : format().format(expires));
        json.addProperty("reason", reason);
    }

    static UserBanListEntry read(JsonObject json) {
        // A malformed uuid throws here; vanilla treats it like a missing one, so the entry is
        // skipped on load.
        NameAndId user = json.has("uuid") && json.has("name")
                ? new NameAndId(UUID.fromString(json.get("uuid").getAsString()), json.get("name").getAsString()) : null;
        return new UserBanListEntry(user, date(json, "created"),
                json.has("source") ? json.get("source").getAsString() : null,
                date(json, "expires"), json.has("reason") ? json.get("reason").getAsString() : null);
    }

    private static Date date(JsonObject json, String key) {
        if (!json.has(key) || FOREVER.equals(json.get(key).getAsString())) return null;
        try {
            return format().parse(json.get(key).getAsString());
        } catch (ParseException e) {
            return null;
        }
    }
}
