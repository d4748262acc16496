/*
 * Static Shizuku state that ShizukuProvider fills and that IconQueryTask and
 * ShizukuCallbackWrapper read; listeners is touched only while holding listenerLock.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/** The Shizuku state: the binder and service that ShizukuProvider received, and the listeners. */
public final class ShizukuManager {
    public static boolean unavailable;
    public static IBinder binder;
    public static ShizukuService service;
    public static boolean skipRationale;
    public static boolean rationaleRequired;
    public static final Object listenerLock = new Object();
    public static final List<ShizukuCallbackWrapper> listeners = new ArrayList<>();

    /** This app's Shizuku permission: 0 is granted. */
    public static int checkPermission() {
        // The field is read once into a local, so the null check and the call see the same
        // service.
        ShizukuService service = ShizukuManager.service;
        if (service == null) {
            throw new IllegalStateException("binder haven't been received");
        }
        try {
            return ((ShizukuServiceProxy) service).checkPermission();
        }
        catch (RemoteException e) {
            // A failed binder call is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
