package unnamed;

import android.os.RemoteException;

public final class ShizukuServiceProxy implements ShizukuService {
    public final boolean shouldShowRationale() throws RemoteException {
        throw new UnsupportedOperationException();
    }

    public final void requestPermission(int requestCode) throws RemoteException {
        throw new UnsupportedOperationException();
    }
}
