/*
 * Each outcome of an update check becomes a Kotlin map with a status key and is sent as a success
 * through the wrapped result, which posts the reply to the main thread.
 */
package bridge;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Answers checkBazaarUpdate with a status map once the Bazaar app has told the newest version.
 */
public final class UpdateCheckCallback {
    private final ResultWrapper result;

    public UpdateCheckCallback(ResultWrapper result) {
        this.result = result;
    }

    public void onUpdateAvailable(long versionCode) {
        result.success(MapsKt.mapOf(
                TuplesKt.to("status", "update_available"),
                TuplesKt.to("versionCode", versionCode)
        ));
    }

    public void onUpToDate() {
        result.success(MapsKt.mapOf(TuplesKt.to("status", "up_to_date")));
    }

    /**
     * A failure is also answered as a success with status unavailable, so Dart gets a map rather
     * than a channel error; the message may be null.
     */
    public void onError(String message) {
        result.success(MapsKt.mapOf(
                TuplesKt.to("status", "unavailable"),
                TuplesKt.to("message", message)
        ));
    }
}
