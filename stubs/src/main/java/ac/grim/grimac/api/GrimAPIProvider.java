// Stand-in for GrimAC's ac.grim.grimac.api.GrimAPIProvider (hands out the API once Grim is up).
package ac.grim.grimac.api;

import java.util.concurrent.CompletableFuture;

public final class GrimAPIProvider {
    private static final CompletableFuture<GrimAbstractAPI> FUTURE = new CompletableFuture<>();

    private GrimAPIProvider() {}

    /** Grim calls this when it has started. */
    public static void init(GrimAbstractAPI api) {
        if (!FUTURE.complete(api)) throw new IllegalStateException("Grim API already initialised");
    }

    public static CompletableFuture<GrimAbstractAPI> getAsync() {
        return FUTURE;
    }
}
