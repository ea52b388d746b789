package bridge;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Wraps the engine's Result and passes each reply on to it on the main thread, where Flutter takes
 * replies.
 */
public final class ResultWrapper implements Result {
    private final Result result;
    /**
     * Bound to the main looper, so every reply runs there whatever thread calls, and runs later,
     * after the calling method has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ResultWrapper(Result result) {
        this.result = result;
    }

    @Override
    public void success(Object value) {
        handler.post(() -> result.success(value));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        handler.post(() -> result.error(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        handler.post(result::notImplemented);
    }
}
