package link.madsi.core.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import link.madsi.core.MadsiCore;
import link.madsi.core.util.FileReplace;

/**
 * The download-to-disk primitive the updaters share:
 * pinned hosts, follow-redirects-check, hash-while-writing into a
 * temporary file.
 */
public final class JarDownload {

    /**
     * The hosts this project downloads its own artifacts from.
     * Redirect hops are re-checked against the same list before the
     * bytes are taken, so a hostile redirect is as refusable as a
     * hostile origin.
     */
    private static final Set<String> ALLOWED_HOSTS =
            Set.of("cdn.modrinth.com", "madsi.link");

    private JarDownload() {}

    /** Whether {@code url} is HTTPS against one of {@link #ALLOWED_HOSTS}. */
    public static boolean allowedUrl(String url) {
        return allowedUrl(url, ALLOWED_HOSTS);
    }

    private static boolean allowedUrl(String url, Set<String> hosts) {
        try {
            URI uri = URI.create(url);
            // A URL without a host gives a null host, and Set.of's contains throws on null; the
            // catch below turns that into a refusal. Hosts are matched exactly as spelled, so the
            // scheme is the only part compared without regard to case.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && hosts.contains(uri.getHost());
        } catch (Exception e) {
            // A malformed URL (IllegalArgumentException) or a null one counts as not allowed
            // rather than escaping to the caller.
            return false;
        }
    }

    /**
     * Sends {@code request} and waits at most {@code deadline} for the
     * whole answer. The exchange is cancelled however it ends; a failure
     * of the exchange is rethrown as its own cause.
     */
    public static <T> HttpResponse<T> sendWithin(HttpClient client, HttpRequest request,
                                                 HttpResponse.BodyHandler<T> handler, Duration deadline)
            throws Exception {
        CompletableFuture<HttpResponse<T>> pending = client.sendAsync(request, handler);
        try {
            // The deadline covers the whole future, headers and body, not each stage separately.
            return pending.get(deadline.toMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // The failure is unwrapped so callers catch the real IOException or the like. A cause
            // that is an Error is not an Exception, so the wrapper is rethrown instead.
            throw e.getCause() instanceof Exception cause ? cause : e;
        } catch (TimeoutException e) {
            // A timeout is reported as an IOException so callers handle it like any other I/O
            // failure.
            throw new IOException("no complete answer within " + deadline.toSeconds() + " s");
        } finally {
            // This runs on every path. After a normal completion it has no effect; after a timeout
            // or interrupt it abandons the exchange still pending.
            pending.cancel(true);
        }
    }

    /**
     * A SHA-512 digest in hex, either case. Requiring the full 128
     * characters keeps an empty or truncated value from passing for a
     * real hash.
     */
    private static final Pattern SHA512 = Pattern.compile("^[0-9a-fA-F]{128}$");

    /**
     * Ceiling for an update jar: a file bigger than this stops here,
     * before it lands in the mods folder.
     */
    static final long MAX_JAR_BYTES = 512L << 20;

    /**
     * Fetches {@code url} to {@code outDir/outName} the only way the
     * update chain will install anything: pinned host, SHA-512 offered
     * and matched, file under {@link #MAX_JAR_BYTES}.
     *
     * @return the verified file, or {@code null} (warned about) when
     *         anything is off.
     */
    public static Path fetchVerified(HttpClient client, String url, String expectedSha512,
                                     String userAgent, Path outDir, String outName) {
        // This is the gate for the hash: fetch itself accepts a null expected hash and then keeps
        // any body. Refusing here means no request is made at all without a digest.
        if (!isSha512(expectedSha512)) {
            MadsiCore.LOGGER.error(
                    "[Madsi] Refusing a download with no SHA-512 to check: {}", url);
            return null;
        }
        return fetch(client, url, ALLOWED_HOSTS, "SHA-512", expectedSha512,
                userAgent, outDir, outName, MAX_JAR_BYTES);
    }

    /**
     * Whether {@code value} is a full hex SHA-512 digest
     * (128 hex characters, either case).
     *
     * @param value candidate digest string, or {@code null}
     * @return {@code true} when the string is a 128-hex-char SHA-512
     */
    public static boolean isSha512(String value) {
        return value != null && SHA512.matcher(value).matches();
    }

    /**
     * Streams {@code url} to {@code outDir/outName}, keeping the file
     * only when the digest matches. The whole path is one primitive on
     * purpose: splitting "download" from "verify" is exactly how an
     * integrity check grows a gap in it. The host and size checks run
     * before the body is touched and the digest before the bytes reach
     * their name, so a hostile or corrupted download can waste
     * bandwidth but cannot leave a file behind.
     *
     * @return the verified file, or {@code null} (warned about) when
     *         anything is off — host not on {@code hosts}, answer not
     *         200, declared length past {@code maxBytes}, digest
     *         mismatch, or any I/O error.
     */
    public static Path fetch(HttpClient client, String url, Set<String> hosts,
                             String algorithm, String expectedHash, String userAgent,
                             Path outDir, String outName, long maxBytes) {
        if (!allowedUrl(url, hosts)) {
            MadsiCore.LOGGER.error("[Madsi] Refusing a download from an unexpected host: {}", url);
            return null;
        }
        try {
            HttpResponse<InputStream> r = client.send(
                    HttpRequest.newBuilder(URI.create(url))
                            .header("User-Agent", userAgent)
                            .timeout(Duration.ofSeconds(60)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // Try-with-resources closes the body on every early return below, so a refused answer
            // does not hold its connection open.
            try (InputStream in = r.body()) {
                // r.uri() is where the answer actually came from after any redirects, so a hop off
                // the list is caught before a byte of the body is read.
                if (!allowedUrl(r.uri().toString(), hosts)) {
                    MadsiCore.LOGGER.error("[Madsi] Refusing a download redirected to {}", r.uri());
                    return null;
                }
                if (r.statusCode() != 200) {
                    MadsiCore.LOGGER.warn("[Madsi] Download returned {} for {}", r.statusCode(), url);
                    return null;
                }
                // A missing Content-Length counts as 0 and passes. Only a declared oversize stops
                // here; the bytes actually received are counted in writeVerified. A non-numeric
                // header throws and ends up in the catch below.
                if (r.headers().firstValueAsLong("Content-Length").orElse(0) > maxBytes) {
                    MadsiCore.LOGGER.error("[Madsi] Refusing a download over {} bytes: {}", maxBytes, url);
                    return null;
                }
                Files.createDirectories(outDir);
                // This returns the still-temporary .part file. Installing it under outName is left
                // to the caller.
                return writeVerified(in, outDir, outName, algorithm, expectedHash, maxBytes, DOWNLOAD_DEADLINE);
            }
        } catch (Exception e) {
            MadsiCore.LOGGER.warn("[Madsi] Download failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Ceiling on one body's arrival. The request timeout (60 s) does
     * not cover the body: a peer could send its headers within the
     * limit and then trickle the body forever, holding the download
     * thread and its file handle open. The body is capped by size and
     * by time.
     */
    static final Duration DOWNLOAD_DEADLINE = Duration.ofMinutes(10);

    /**
     * Hashes {@code in} into {@code outDir/outName} and keeps the file
     * only when the digest matches {@code expectedHash}. The file is
     * written under a unique temporary name first: the real name never
     * holds a partial download, and two fetches of the same name never
     * shadow each other.
     *
     * <p>A watchdog closes {@code in} once {@code deadline} has passed:
     * the blocked read throws, the temporary file goes, and the caller
     * gets its ordinary failure.
     *
     * @return the verified, still-temporary file; the caller renames it
     *         into place. {@code null} when the body overruns
     *         {@code maxBytes} or the digest does not match.
     */
    static Path writeVerified(InputStream in, Path outDir, String outName,
                              String algorithm, String expectedHash, long maxBytes,
                              Duration deadline)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        // Anything outside the allowed characters becomes '_', so no path separator survives and
        // the file stays in outDir: "../x y.jar" becomes ".._x_y.jar".
        String base = outName.replaceAll("[^A-Za-z0-9._+-]", "_");
        // The name is capped at 100 characters, and an unsigned long in base 36 is at most 13. The
        // temporary name is therefore at most 100 + 1 + 13 + 5 = 119 characters.
        Path tmp = outDir.resolve(base.substring(0, Math.min(base.length(), 100)) + "."
                + Long.toUnsignedString(ThreadLocalRandom.current().nextLong(), 36) + ".part");
        // CREATE_NEW never overwrites: if the random name already exists, this throws instead of
        // clobbering another fetch's file.
        OutputStream out = Files.newOutputStream(tmp, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE);
        boolean keep = false;
        CompletableFuture<Void> watchdog = CompletableFuture.runAsync(() -> {
            try {
                in.close();
            } catch (IOException ignored) {
                // already gone
            }
        }, CompletableFuture.delayedExecutor(
                deadline.toMillis(), TimeUnit.MILLISECONDS));
        try {
            long total = 0;
            try (out) {
                byte[] buf = new byte[65536];
                // total is a long, so even many reads of 64 KiB cannot overflow before the cap is
                // hit.
                for (int n; (n = in.read(buf)) != -1; ) {
                    total += n;
                    // The cap is checked before hashing or writing, so nothing past maxBytes
                    // reaches disk. The finally block deletes the partial file because keep is
                    // still false.
                    if (total > maxBytes) {
                        MadsiCore.LOGGER.error(
                                "[Madsi] Download passed {} bytes: discarded.", maxBytes);
                        return null;
                    }
                    digest.update(buf, 0, n);
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                // A read failure after the watchdog has fired is the timeout itself. It is
                // reported as such below; any other I/O error passes through unchanged.
                if (!watchdog.isDone()) throw e;
            }
            // This also catches a body that ended just as the deadline passed. Any download that
            // crossed the deadline is refused.
            if (watchdog.isDone()) {
                throw new IOException("not finished within " + deadline.toSeconds() + " s");
            }
            // Flush the bytes to disk before the file is trusted.
            FileReplace.sync(tmp);
            // HexFormat produces lowercase, so the comparison ignores case to accept a digest
            // offered in either case. A null expectedHash keeps any body.
            keep = expectedHash == null
                    || HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(expectedHash);
            if (keep) return tmp;
            MadsiCore.LOGGER.error(
                    "[Madsi] Download hash mismatch: discarded (expected {}).", expectedHash);
            return null;
        } finally {
            // Once cancelled, a delayed close that has not yet run is dropped, so it cannot close
            // the stream after this method has returned.
            watchdog.cancel(false);
            // This runs on every failure path, including exceptions, so only a file that matched
            // its digest outlives this method.
            if (!keep) Files.deleteIfExists(tmp);
        }
    }
}
