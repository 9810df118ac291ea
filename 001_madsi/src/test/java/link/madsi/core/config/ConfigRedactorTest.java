package link.madsi.core.config;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.Test;

/** The rules read, patch and schema rest on: masking that keeps lines, and text that round-trips. */
class ConfigRedactorTest {

    /** Masks, and checks that every line is kept and every unmasked line is unchanged. */
    static String masked(String text, String format) {
        String out = ConfigRedactor.redact(text, format).text();
        String[] a = text.split("\n", -1), b = out.split("\n", -1);
        assertEquals(a.length, b.length, out);
        for (int i = 0; i < a.length; i++) assertTrue(a[i].equals(b[i]) || b[i].contains("<redacted>"), b[i]);
        return out;
    }

    @Test
    void masksSecretsLineByLineInEachFormat() {
        assertEquals("{\"db\": {\"password\": <redacted>, \"user\": \"u\"},\n \"auth\": true, \"token\": \"\",\n"
                + " \"keys\": [\"<redacted>\", \"<redacted>\"]}",
                masked("{\"db\": {\"password\": 1234, \"user\": \"u\"},\n \"auth\": true, \"token\": \"\",\n"
                + " \"keys\": [\"a\", \"sk-abcdefghijklmnopqrstuvwx\"]}", "json"));
        assertEquals("// apiKey: x\r\n{ apiKey: '<redacted>', n: 1 }", masked("// apiKey: x\r\n{ apiKey: 'zz9', n: 1 }", "json5"));
        assertEquals("[bot]\ntoken = \"\"\"<redacted>\n<redacted>\"\"\"\n[other]\ntoken = \"changeme\"\nurl = \"<redacted>\"",
                masked("[bot]\ntoken = \"\"\"ab\ncd\"\"\"\n[other]\ntoken = \"changeme\"\nurl = \"jdbc://u:pw@h/db\"", "toml"));
        assertEquals("rcon.password=<redacted>\r\n  <redacted>\r\nmotd=x\r\n",
                masked("rcon.password=abc\\\r\n  def\r\nmotd=x\r\n", "properties"));
        assertEquals("web:\n  secret: |\n    <redacted>\n    <redacted>\n  tokens:\n    - <redacted>\n  port: 80 # token",
                masked("web:\n  secret: |\n    one\n    two\n  tokens:\n    - abc\n  port: 80 # token", "yaml"));
        // Credential shapes anywhere, comments and unknown formats included.
        assertEquals("# <redacted> here", masked("# ghp_abcdefghijklmnopqrstuvwxyz0123 here", "txt"));
        assertFalse(ConfigRedactor.redact("level-seed=aB3dE5gH7jK9mN1pQ3sT5vW7yZ9bC1dE3\n", "properties").redacted());
    }

    @Test
    void judgesKeysAndValuesAsTheFormDoes() {
        assertTrue(ConfigRedactor.isSecretKey("discord.botToken"));
        assertTrue(ConfigRedactor.isSecretKey("management-server-secret"));
        assertTrue(ConfigRedactor.isSecretKey("api_key"));
        assertFalse(ConfigRedactor.isSecretKey("token.maxLength.author"));
        assertFalse(ConfigRedactor.isSecretKey("keybind"));
        assertTrue(ConfigRedactor.isHarmless(" "));
        assertTrue(ConfigRedactor.isHarmless("${BOT_TOKEN}"));
        assertFalse(ConfigRedactor.isHarmless("hunter2"));
        assertTrue(ConfigRedactor.looksLikeCredential("x", "https://discord.com/api/webhooks/1/abc"));
        assertTrue(ConfigRedactor.looksLikeCredential("x", "aB3dE5gH7jK9mN1pQ3sT5vW7yZ9bC1dE3"));
        assertFalse(ConfigRedactor.looksLikeCredential("uuid", "aB3dE5gH7jK9mN1pQ3sT5vW7yZ9bC1dE3"));
        assertFalse(ConfigRedactor.looksLikeCredential("motd", "A Minecraft Server"));
    }

}
