package link.madsi.core.world;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Brings in a world uploaded through the panel: the gateway holds the zip under
// /transfer/<id>, from where it is downloaded and then unpacked as a world named "world".
final class WorldUpload {
    // A stall of this long on connect or on any read fails the download.
    private static final int TIMEOUT_MS = 60_000;
    // Unpacked files may take up to three times the zip, plus this.
    private static final long SLACK = 256L << 20;

    private WorldUpload() {
    }

    // Downloads =source= into =into=, refusing anything but exactly =size= bytes, and reports
    // the bytes so far to =progress=.
    static void receive(URI source, String token, long size, Path into, LongConsumer progress)
            throws IOException {
        Files.createDirectories(into.getParent());
        HttpURLConnection conn = (HttpURLConnection) source.toURL().openConnection();
        try {
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            int status = conn.getResponseCode();
            if (status != 200) throw new IOException("the gateway answered " + status);
            long declared = conn.getContentLengthLong();
            if (declared >= 0 && declared != size)
                throw new IOException("the upload holds " + declared + " bytes, not " + size);
            long done = 0;
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = conn.getInputStream();
                 OutputStream out = Files.newOutputStream(into)) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    done += n;
                    if (done > size) throw new IOException("the upload is larger than " + size + " bytes");
                    out.write(buf, 0, n);
                    progress.accept(done);
                }
            }
            if (done < size) throw new IOException("the upload ended after " + done + " of " + size + " bytes");
        } finally {
            conn.disconnect();
        }
    }

    // Unpacks the world in =zip= into =files=: the folder holding level.dat becomes "world",
    // and its <name>_nether and <name>_the_end siblings world_nether and world_the_end. Other
    // entries are left out. Returns the top folders put into =files=.
    static List<String> extract(Path zip, Path files) throws IOException {
        Files.createDirectories(files);
        Path target = files.toAbsolutePath().normalize();
        long budget = 3 * Files.size(zip) + SLACK;
        byte[] buf = new byte[64 * 1024];
        Set<String> tops = new LinkedHashSet<>();
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            String main = mainLevel(archive);
            if (main == null) throw new IOException("the upload holds no level.dat");
            List<String[]> moves = new ArrayList<>();
            moves.add(new String[] {main, "world/"});
            // "saves/survival/" has its siblings in "saves/survival_nether/" and
            // "saves/survival_the_end/"; a level at the zip's root has none.
            if (!main.isEmpty()) {
                String level = main.substring(0, main.length() - 1);
                moves.add(new String[] {level + "_nether/", "world_nether/"});
                moves.add(new String[] {level + "_the_end/", "world_the_end/"});
            }
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String path = entry.getName().replace('\\', '/');
                if (entry.isDirectory() || path.endsWith("/")) continue;
                String renamed = null, top = null;
                for (String[] move : moves) {
                    // A level at the zip's root matches every entry, so a sibling match wins.
                    if (path.startsWith(move[0]) && (renamed == null || !move[0].isEmpty())) {
                        renamed = move[1] + path.substring(move[0].length());
                        top = move[1].substring(0, move[1].length() - 1);
                    }
                }
                if (renamed == null || renamed.endsWith("/session.lock")) continue;
                // An entry must stay inside the folder it goes to.
                Path out = target.resolve(renamed).normalize();
                if (!out.startsWith(target.resolve(top)) || out.equals(target.resolve(top)))
                    throw new IOException("unsafe entry " + entry.getName());
                Files.createDirectories(out.getParent());
                try (InputStream in = archive.getInputStream(entry);
                     OutputStream to = Files.newOutputStream(out)) {
                    for (int n; (n = in.read(buf)) > 0; to.write(buf, 0, n))
                        if ((budget -= n) < 0) throw new IOException("the upload unpacks to too much");
                }
                tops.add(top);
            }
        }
        return new ArrayList<>(tops);
    }

    // The folder ("" or ending in "/") of the shallowest level.dat; among equals, the one that
    // is not a _nether or _the_end folder. Null when there is none.
    private static String mainLevel(ZipFile archive) {
        String best = null;
        Enumeration<? extends ZipEntry> entries = archive.entries();
        while (entries.hasMoreElements()) {
            String path = entries.nextElement().getName().replace('\\', '/');
            if (!path.equals("level.dat") && !path.endsWith("/level.dat")) continue;
            String dir = path.substring(0, path.length() - "level.dat".length());
            if (dir.startsWith("__MACOSX/")) continue;
            if (best == null || depth(dir) < depth(best)
                    || depth(dir) == depth(best) && dimension(best) && !dimension(dir)) best = dir;
        }
        return best;
    }

    private static int depth(String dir) {
        return dir.length() - dir.replace("/", "").length();
    }

    private static boolean dimension(String dir) {
        return dir.endsWith("_nether/") || dir.endsWith("_the_end/");
    }
}
