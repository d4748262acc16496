/*
 * Stand-in for the Shizuku app's server, which serves apps over a binder with the shell's rights.
 * It makes itself known to an app by calling the app's provider with its binder, and answers the
 * app's transactions (the interface token and one value; the reply: no exception and one value):
 * 1 the caller's permission (0 granted, -1 not), 2 whether a rationale is due (once its user
 * refused the caller), 3 a permission request, put to its user, whose result goes back through the
 * provider, and 4 a command run for a permitted caller, answered with its standard output.
 */
package shizuku;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ShizukuServer extends Binder {
    static final String DESCRIPTOR = "shizuku.Service";

    final Context context;
    final String authority;
    final Set<Integer> granted = new HashSet<>();
    final Set<Integer> refused = new HashSet<>();
    /** Requests (caller uid, request code) put to the user, who has not answered yet. */
    final List<int[]> waiting = new ArrayList<>();
    /** The user's answer to a request: true grants, false refuses, null leaves it waiting. */
    Boolean answer = true;

    public ShizukuServer(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    /** Makes the server known to the app, as the Shizuku app does when it runs. */
    public void announce() {
        Bundle extras = new Bundle();
        extras.putBinder("binder", this);
        context.getContentResolver().call(authority, "binder", null, extras);
    }

    /**
     * Sets the user's answer, which the waiting requests get at once; a refusal also takes back
     * the permission given before.
     */
    public synchronized void answer(Boolean grant) {
        answer = grant;
        if (grant == null) {
            return;
        }
        if (!grant) {
            granted.clear();
        }
        for (int[] request : waiting) {
            decide(request[0], request[1], grant);
        }
        waiting.clear();
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 4) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Object argument = data.readValue(null);
        int uid = Binder.getCallingUid();
        Object value = null;
        if (code == 1) {
            value = granted.contains(uid) ? 0 : -1;
        } else if (code == 2) {
            value = refused.contains(uid);
        } else if (code == 3 && answer == null) {
            waiting.add(new int[] {uid, (Integer) argument});
        } else if (code == 3) {
            decide(uid, (Integer) argument, answer);
        } else if (!granted.contains(uid)) {
            reply.writeException(new SecurityException("uid " + uid + " has no Shizuku permission"));
            return true;
        } else {
            try {
                Process process = new ProcessBuilder("sh", "-c", (String) argument).start();
                value = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                process.waitFor();
            } catch (Exception e) {
                reply.writeException(new IllegalStateException(e.toString()));
                return true;
            }
        }
        reply.writeNoException();
        reply.writeValue(value);
        return true;
    }

    void decide(int uid, int requestCode, boolean grant) {
        (grant ? granted : refused).add(uid);
        (grant ? refused : granted).remove(uid);
        Bundle result = new Bundle();
        result.putInt("requestCode", requestCode);
        result.putInt("grantResult", grant ? 0 : -1);
        context.getContentResolver().call(authority, "permissionResult", null, result);
    }
}
