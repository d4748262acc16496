/*
 * ContentProvider.call is the provider's only working entry point. A binder call stores the binder
 * and wraps it in a ShizukuServiceProxy. A permission result is handed to every registered
 * listener, and each listener posts it to the main thread. The query, insert, update, delete and
 * getType methods do nothing and return null or 0.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's provider for the Shizuku server, which calls it with its binder ("binder", under key
 * "binder") and with permission results ("permissionResult", keys "requestCode" and
 * "grantResult", 0 granted). They go to ShizukuManager and its listeners.
 */
public final class ShizukuProvider extends ContentProvider {
    @Override
    public final Bundle call(String method, String arg, Bundle extras) {
        if (method.equals("binder")) {
            IBinder binder = extras.getBinder("binder");
            ShizukuManager.binder = binder;
            ShizukuManager.service = new ShizukuServiceProxy(binder);
        }
        else if (method.equals("permissionResult")) {
            List<ShizukuCallbackWrapper> listeners;
            synchronized (ShizukuManager.listenerLock) {
                // The list is copied under listenerLock and walked outside it, so a
                // ShizukuCallbackWrapper can remove itself from the list meanwhile without
                // disturbing this loop.
                listeners = new ArrayList<>(ShizukuManager.listeners);
            }
            for (ShizukuCallbackWrapper listener : listeners) {
                // Every listener gets the same result, and each one compares the request code
                // itself.
                listener.deliver(extras.getInt("requestCode"), extras.getInt("grantResult"));
            }
        }
        // Null is returned for every method, unknown ones included.
        return null;
    }

    @Override
    public final boolean onCreate() {
        // Returning true reports the provider as loaded; it needs no setup.
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
