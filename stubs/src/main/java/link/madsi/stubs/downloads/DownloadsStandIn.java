package link.madsi.stubs.downloads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the download hosts the mod pins (Modrinth's API and CDN,
 * madsi.link, Fabric meta, Paper's fill API, NeoForge's maven, Adoptium's API
 * and GitHub's release downloads): one HTTPS server on 127.0.0.1 that answers
 * for all of them from one folder. Point the hosts at it with the JVM's
 * {@code -Djdk.net.hosts.file=} and trust its certificate with
 * {@code -Djavax.net.ssl.trustStore=} (both made by {@code stubs/certs.sh}).
 *
 * <p>Usage: {@code DownloadsStandIn <folder> [port=443] [keystore=<folder>/../standin.p12]
 * [password=changeit]}. The folder is read at every request:
 * <ul>
 * <li>{@code <folder>/<host>/<path>} is served as is for {@code https://<host>/<path>};
 * <li>any other request whose last path segment names a file directly in the folder gets that file;
 * <li>the version lists are built from the jars directly in the folder: a jar's
 *     {@code fabric.mod.json} (or {@code META-INF/neoforge.mods.toml}, or {@code plugin.yml}) gives
 *     its project id, version, loader and Minecraft versions ({@code depends.minecraft}; none or
 *     {@code *} means any). Jars with id {@code madsi} are listed at
 *     {@code madsi.link/api/builds?loader=&mc=}, the others at
 *     {@code api.modrinth.com/v2/project/<id>/version?loaders=[..]&game_versions=[..]};
 * <li>{@code fabric-server-mc.<mc>-loader.<loader>-launcher.<installer>.jar} feeds
 *     {@code meta.fabricmc.net/v2/versions/installer} and {@code .../loader/<mc>/<loader>/<installer>/server/jar};
 *     {@code paper-<mc>-<build>.jar} feeds {@code fill.papermc.io/v3/projects/paper/versions/<mc>/builds/<build>};
 *     {@code neoforge-<build>-installer.jar} gets its {@code .sha256} on maven.neoforged.net;
 *     {@code OpenJDK<major>U-jre_<arch>_<os>_hotspot_<v>.tar.gz} feeds
 *     {@code api.adoptium.net/v3/assets/latest/<major>/hotspot}.
 * </ul>
 */
public final class DownloadsStandIn {

    /** The hosts answered for; certs.sh puts the same names into the certificate and hosts file. */
    public static final List<String> HOSTS = List.of("cdn.modrinth.com", "madsi.link", "api.modrinth.com",
            "meta.fabricmc.net", "fill.papermc.io", "fill-data.papermc.io", "maven.neoforged.net",
            "api.adoptium.net", "github.com", "objects.githubusercontent.com",
            "release-assets.githubusercontent.com");

    private static final Pattern FABRIC_SERVER =
            Pattern.compile("fabric-server-mc\\.(.+)-loader\\.(.+)-launcher\\.(.+)\\.jar");
    private static final Pattern PAPER = Pattern.compile("paper-(.+)-([0-9]+)\\.jar");
    private static final Pattern TEMURIN =
            Pattern.compile("OpenJDK(\\d+)U-jre_([a-z0-9]+)_([a-z]+)_hotspot_.+\\.(tar\\.gz|zip)");

    private final Path folder;

    DownloadsStandIn(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: DownloadsStandIn <folder> [port=443] [keystore] [password=changeit]");
            System.exit(2);
        }
        Path folder = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path keystore = args.length > 2 ? Path.of(args[2])
                : folder.toAbsolutePath().getParent().resolve("standin.p12");
        char[] password = (args.length > 3 ? args[3] : "changeit").toCharArray();
        HttpsServer server = start(folder, port, keystore, password);
        System.out.println("Download stand-in on https://127.0.0.1:" + server.getAddress().getPort()
                + " serving " + folder.toAbsolutePath() + " for " + String.join(", ", HOSTS));
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one). */
    public static HttpsServer start(Path folder, int port, Path keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        DownloadsStandIn standIn = new DownloadsStandIn(folder);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        int status;
        try {
            status = answer(ex, host, path, query);
        } catch (Exception e) {
            status = send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " https://" + host + ex.getRequestURI() + " -> " + status);
        ex.close();
    }

    private int answer(HttpExchange ex, String host, String path, Map<String, String> query) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) return send(ex, 405, "text/plain", new byte[0]);
        // Links name the port this answer came in on, so a stand-in off 443 links to itself.
        int local = ex.getLocalAddress().getPort();
        String port = local == 443 ? "" : ":" + local;
        Path exact = folder.resolve(host).resolve(path.replaceFirst("^/+", "")).normalize();
        if (!host.isEmpty() && exact.startsWith(folder.resolve(host)) && Files.isRegularFile(exact))
            return send(ex, 200, "application/octet-stream", Files.readAllBytes(exact));
        String json = switch (host) {
            case "madsi.link" -> path.equals("/api/builds")
                    ? versions(port, true, null, query.get("loader"), query.get("mc")) : null;
            case "api.modrinth.com" -> {
                Matcher m = Pattern.compile("/v2/project/([^/]+)/version").matcher(path);
                yield m.matches() ? versions(port, false, m.group(1), first(query.get("loaders")),
                        first(query.get("game_versions"))) : null;
            }
            case "meta.fabricmc.net" -> path.equals("/v2/versions/installer") ? installers() : null;
            case "fill.papermc.io" -> paperBuild(port, path);
            case "api.adoptium.net" -> temurin(port, path, query);
            default -> null;
        };
        if (json != null) return send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        Path file = servedFile(host, path);
        if (file != null) return send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
        if (host.equals("maven.neoforged.net") && path.endsWith(".sha256")) {
            Path jar = servedFile(host, path.substring(0, path.length() - ".sha256".length()));
            // The checksum is computed from the jar on each request instead of being a stored
            // file.
            if (jar != null) return send(ex, 200, "text/plain", hash("SHA-256", jar).getBytes(StandardCharsets.UTF_8));
        }
        return send(ex, 404, "text/plain", "not here".getBytes(StandardCharsets.UTF_8));
    }

    // The file for a download path: Fabric's server jar route, else the last segment in the folder.
    private Path servedFile(String host, String path) {
        Matcher fabric = Pattern.compile("/v2/versions/loader/([^/]+)/([^/]+)/([^/]+)/server/jar").matcher(path);
        String name = host.equals("meta.fabricmc.net") && fabric.matches()
                ? "fabric-server-mc." + fabric.group(1) + "-loader." + fabric.group(2) + "-launcher."
                + fabric.group(3) + ".jar"
                : path.substring(path.lastIndexOf('/') + 1);
        if (name.isEmpty() || name.startsWith(".")) return null;
        Path file = folder.resolve(name);
        return Files.isRegularFile(file) ? file : null;
    }

    /** One jar's descriptor: project id, version, loader and the Minecraft versions it names. */
    record Mod(Path jar, String id, String version, String loader, List<String> mc) {
        boolean runs(String wantedMc) {
            return mc.isEmpty() || mc.contains("*") || mc.contains(wantedMc);
        }
    }

    List<Path> files() throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    static Mod describe(Path jar) {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            var fmj = zip.getEntry("fabric.mod.json");
            if (fmj != null) {
                String text = new String(zip.getInputStream(fmj).readAllBytes(), StandardCharsets.UTF_8);
                String id = field(text, "id"), version = field(text, "version");
                List<String> mc = new ArrayList<>();
                Matcher dep = Pattern.compile("\"minecraft\"\\s*:\\s*(\"[^\"]*\"|\\[[^\\]]*\\])").matcher(text);
                if (dep.find()) {
                    Matcher each = Pattern.compile("\"([^\"]*)\"").matcher(dep.group(1));
                    while (each.find()) mc.add(each.group(1).replaceFirst("^[~^=>< ]+", ""));
                }
                return id == null || version == null ? null : new Mod(jar, id, version, "fabric", mc);
            }
            var toml = zip.getEntry("META-INF/neoforge.mods.toml");
            if (toml != null) {
                String text = new String(zip.getInputStream(toml).readAllBytes(), StandardCharsets.UTF_8);
                Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(text);
                Matcher version = Pattern.compile("(?m)^\\s*version\\s*=\\s*\"([^\"]+)\"").matcher(text);
                return id.find() && version.find()
                        ? new Mod(jar, id.group(1), version.group(1), "neoforge", List.of()) : null;
            }
            var yml = zip.getEntry("paper-plugin.yml") != null ? zip.getEntry("paper-plugin.yml")
                    : zip.getEntry("plugin.yml");
            if (yml != null) {
                String text = new String(zip.getInputStream(yml).readAllBytes(), StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("(?m)^name:\\s*['\"]?([^'\"\\r\\n]+)").matcher(text);
                Matcher version = Pattern.compile("(?m)^version:\\s*['\"]?([^'\"\\r\\n]+)").matcher(text);
                return name.find() && version.find() ? new Mod(jar, name.group(1).trim().toLowerCase(),
                        version.group(1).trim(), "paper", List.of()) : null;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    // Modrinth's version list for a project, or Madsi's builds; filtered by loader and version.
    private String versions(String port, boolean madsi, String project, String loader, String mc) throws IOException {
        StringBuilder out = new StringBuilder("[");
        for (Path p : files()) {
            if (!p.getFileName().toString().endsWith(".jar")) continue;
            Mod mod = describe(p);
            if (mod == null || madsi != mod.id().equals("madsi") || !madsi && !mod.id().equals(project)) continue;
            if (loader != null && !loader.equals(mod.loader()) || mc != null && !mod.runs(mc)) continue;
            String name = p.getFileName().toString();
            String url = madsi ? "https://madsi.link" + port + "/builds/" + name
                    : "https://cdn.modrinth.com" + port + "/data/" + mod.id() + "/versions/" + mod.version() + "/" + name;
            // With an mc filter only that one version is listed, whereas Modrinth lists every game
            // version of the release.
            String games = mc != null ? q(mc) : String.join(",", mod.mc().stream().map(DownloadsStandIn::q).toList());
            if (out.length() > 1) out.append(',');
            // Modrinth assigns random base62 ids, keeps the uploader's release type and records
            // the upload date. Here the id is the first 8 hex digits of the jar's SHA-1, a hyphen
            // in the version makes it beta, and the date is the file's modification time.
            out.append("{\"id\":").append(q(hash("SHA-1", p).substring(0, 8)))
                    .append(",\"project_id\":").append(q(mod.id()))
                    .append(",\"version_number\":").append(q(mod.version()))
                    .append(",\"version_type\":").append(q(mod.version().contains("-") ? "beta" : "release"))
                    .append(",\"loaders\":[").append(q(mod.loader())).append("]")
                    .append(",\"game_versions\":[").append(games).append("]")
                    .append(",\"date_published\":").append(q(Files.getLastModifiedTime(p).toInstant().toString()))
                    .append(",\"files\":[{\"url\":").append(q(url)).append(",\"filename\":").append(q(name))
                    .append(",\"primary\":true,\"size\":").append(Files.size(p))
                    .append(",\"hashes\":{\"sha512\":").append(q(hash("SHA-512", p)))
                    .append(",\"sha1\":").append(q(hash("SHA-1", p))).append("}}]}");
        }
        return out.append(']').toString();
    }

    private String installers() throws IOException {
        List<String> seen = new ArrayList<>();
        for (Path p : files()) {
            Matcher m = FABRIC_SERVER.matcher(p.getFileName().toString());
            if (m.matches() && !seen.contains(q(m.group(3)))) seen.add(q(m.group(3)));
        }
        StringBuilder out = new StringBuilder("[");
        // Every installer is marked stable, whereas Fabric meta flags some as unstable.
        for (String v : seen) out.append(out.length() > 1 ? "," : "").append("{\"version\":").append(v)
                .append(",\"stable\":true}");
        return out.append(']').toString();
    }

    private String paperBuild(String port, String path) throws IOException {
        Matcher m = Pattern.compile("/v3/projects/paper/versions/([^/]+)/builds/([^/]+)").matcher(path);
        if (!m.matches()) return null;
        Path jar = folder.resolve("paper-" + m.group(1) + "-" + m.group(2) + ".jar");
        if (!Files.isRegularFile(jar)) return null;
        String sha = hash("SHA-256", jar);
        return "{\"id\":" + m.group(2) + ",\"downloads\":{\"server:default\":{\"name\":" + q(jar.getFileName().toString())
                + ",\"url\":" + q("https://fill-data.papermc.io" + port + "/v1/objects/" + sha + "/" + jar.getFileName())
                + ",\"checksums\":{\"sha256\":" + q(sha) + "},\"size\":" + Files.size(jar) + "}}}";
    }

    private String temurin(String port, String path, Map<String, String> query) throws IOException {
        Matcher m = Pattern.compile("/v3/assets/latest/(\\d+)/hotspot").matcher(path);
        if (!m.matches()) return null;
        StringBuilder out = new StringBuilder("[");
        for (Path p : files()) {
            Matcher t = TEMURIN.matcher(p.getFileName().toString());
            if (!t.matches() || !t.group(1).equals(m.group(1))) continue;
            if (query.containsKey("architecture") && !query.get("architecture").equals(t.group(2))) continue;
            if (query.containsKey("os") && !query.get("os").equals(t.group(3))) continue;
            String name = p.getFileName().toString();
            if (out.length() > 1) out.append(',');
            // The link's release tag is always standin rather than the JRE's real release name,
            // and the asset carries only package fields.
            out.append("{\"binary\":{\"package\":{\"link\":")
                    .append(q("https://github.com" + port + "/adoptium/temurin" + t.group(1) + "-binaries/releases/download/standin/" + name))
                    .append(",\"name\":").append(q(name)).append(",\"checksum\":").append(q(hash("SHA-256", p)))
                    .append(",\"size\":").append(Files.size(p)).append("}}}");
        }
        return out.append(']').toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    // The first name in a Modrinth filter such as ["fabric"], or the value itself; null when absent.
    private static String first(String filter) {
        if (filter == null) return null;
        Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(filter);
        return m.find() ? m.group(1) : filter;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String hash(String algorithm, Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return status;
    }
}
