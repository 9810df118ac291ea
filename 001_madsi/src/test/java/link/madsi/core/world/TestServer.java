package link.madsi.core.world;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import link.madsi.core.platform.PlatformAdapter;

/// A server folder for the world tests: a Fabric server with its world in ./world, a config
/// file and Fabric API in mods, and a PlatformAdapter that answers the members the world classes read.
final class TestServer {
    /// Answers each console command as the server would, saving having been on.
    static final Function<String, String> CONSOLE = cmd -> "Saved the game";

    final Path root;
    final PlatformAdapter adapter;

    TestServer(Path root) throws IOException {
        this.root = root;
        Files.createDirectories(root.resolve("world/region"));
        Files.writeString(root.resolve("world/level.dat"), "level one");
        Files.writeString(root.resolve("world/region/r.0.0.mca"), "chunks");
        Files.createDirectories(root.resolve("config"));
        Files.writeString(root.resolve("config/a.toml"), "a = 1");
        Files.createDirectories(root.resolve("mods"));
        Files.write(root.resolve("mods/fabric-api.jar"), zip(Map.of("fabric.mod.json", "{\"id\":\"fabric-api\"}")));
        Files.writeString(root.resolve("server.properties"), "level-name=world\nlevel-seed=old\n");
        InvocationHandler answers = (proxy, method, args) -> switch (method.getName()) {
            case "gameDir" -> root;
            case "worldDir" -> root.resolve("world");
            case "platformName" -> "fabric";
            case "mcVersion" -> "1.21.1";
            case "modVersion" -> "1.0.0";
            default -> {
                if (method.isDefault()) yield InvocationHandler.invokeDefault(proxy, method, args);
                throw new UnsupportedOperationException(method.getName());
            }
        };
        adapter = (PlatformAdapter) Proxy.newProxyInstance(PlatformAdapter.class.getClassLoader(),
                new Class<?>[] {PlatformAdapter.class}, answers);
    }

    /// A zip holding the given entries and texts.
    static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue().getBytes());
            }
        }
        return bytes.toByteArray();
    }

    /// Waits up to ten seconds for a background job.
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        if (!done.getAsBoolean()) throw new AssertionError("the background work did not finish");
    }
}
