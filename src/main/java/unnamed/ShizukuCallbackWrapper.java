package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a Shizuku permission result to its listener on the main thread, and drops the listener
 * once it answered.
 */
public final class ShizukuCallbackWrapper {
    public final PendingEventQueue listener;

    public ShizukuCallbackWrapper(PendingEventQueue listener) {
        this.listener = listener;
    }

    public final void deliver(int requestCode, int grantResult) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (this.listener.onRequestPermissionResult(requestCode, grantResult)) {
                synchronized (ShizukuManager.listenerLock) {
                    ShizukuManager.listeners.remove(this);
                }
            }
        });
    }
}
