package family.locator.find;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yanzhenjie.nohttp.rest.Response;

import java.util.function.BooleanSupplier;

import family.locator.find.http.callback.ResponseCallback;

/** Test helper: records what a response class hands its callback, and waits for it. */
public class Calls implements ResponseCallback {
    public String message;
    public Response<String> failure;

    @Override
    public void onMessage(String message) {
        this.message = message;
    }

    @Override
    public void onResponse(int what, Response<String> response) {
        failure = response;
    }

    public Calls await() {
        waitFor(() -> message != null || failure != null);
        return this;
    }

    /**
     * Runs the main looper until the condition holds (results are delivered on it), for 10 s at most.
     * The looper's clock moves on with the wait: a view that asked for a new layout holds the queue
     * (a sync barrier) until its next frame is due, and the results queued behind it with it.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
