package unnamed;

import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public final class ShizukuManager {
    public static boolean unavailable;
    public static IBinder binder;
    public static ShizukuService service;
    public static boolean skipRationale;
    public static boolean rationaleRequired;
    public static final Object listenerLock = new Object();
    public static final List<ShizukuCallbackWrapper> listeners = new ArrayList<>();

    public static int checkPermission() {
        throw new UnsupportedOperationException();
    }
}
