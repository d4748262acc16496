/*
 * Each method is one transact call carrying its code from ShizukuService.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Talks to the Shizuku server's binder with Parcel transactions. */
public final class ShizukuServiceProxy implements ShizukuService {
    public final IBinder binder;

    public ShizukuServiceProxy(IBinder binder) {
        this.binder = binder;
    }

    public final int checkPermission() throws RemoteException {
        // Unboxing throws when the reply value is not an Integer, for example when it is null.
        return (Integer) transact(CHECK_PERMISSION, null);
    }

    public final boolean shouldShowRationale() throws RemoteException {
        return (Boolean) transact(SHOULD_SHOW_RATIONALE, null);
    }

    public final void requestPermission(int requestCode) throws RemoteException {
        transact(REQUEST_PERMISSION, requestCode);
    }

    /** The standard output of a command that the server runs with its rights. */
    public final String runCommand(String command) throws RemoteException {
        return (String) transact(RUN_COMMAND, command);
    }

    private Object transact(int code, Object argument) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // writeValue tags the value's type, so null, an int and a String all fit and readValue
            // restores them.
            data.writeValue(argument);
            this.binder.transact(code, data, reply, 0);
            // Rethrows an exception the server wrote into the reply, before the value is read.
            reply.readException();
            return reply.readValue(null);
        }
        finally {
            // Both parcels go back to the pool even when transact or reading fails.
            data.recycle();
            reply.recycle();
        }
    }
}
