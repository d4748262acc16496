package unnamed;

import android.util.LongSparseArray;
import android.view.MotionEvent;

import com.welvirel.software_hub.MainActivity;

import java.util.Map;
import java.util.PriorityQueue;

/**
 * One class for three uses, told apart by kind. A method call (kind 0) carries the method name and
 * its arguments. Kind 28 is the queue of pointer events kept for the engine, shared through
 * instance. Kind 24 waits for the Shizuku permission result of a requestShizuku call.
 */
public final class PendingEventQueue {
    public static PendingEventQueue instance;

    public final int kind;
    public final String method;
    public final Object arguments;
    public final LongSparseArray<MotionEvent> pendingEvents;
    public final PriorityQueue<Long> pendingIds;
    public final MainActivity activity;
    public final MethodResult result;

    public PendingEventQueue(String method, Object arguments) {
        this(0, method, arguments, null, null);
    }

    public PendingEventQueue(int kind) {
        this(kind, null, null, null, null);
    }

    public PendingEventQueue(int kind, MainActivity activity, MethodResult result) {
        this(kind, null, null, activity, result);
    }

    private PendingEventQueue(int kind, String method, Object arguments, MainActivity activity, MethodResult result) {
        this.kind = kind;
        this.method = method;
        this.arguments = arguments;
        this.activity = activity;
        this.result = result;
        boolean queue = kind == 28;
        this.pendingEvents = queue ? new LongSparseArray<>() : null;
        this.pendingIds = queue ? new PriorityQueue<>() : null;
    }

    /** The named argument of a method call, or null when it is absent. */
    public final Object argument(String key) {
        return this.arguments == null ? null : ((Map) this.arguments).get(key);
    }

    /**
     * Kind 24: answers the requestShizuku call with whether the permission was granted (result 0)
     * when the result is for the activity's request code, and says whether it answered.
     */
    public final boolean onRequestPermissionResult(int requestCode, int grantResult) {
        if (requestCode != this.activity.code) {
            return false;
        }
        this.result.success(Boolean.valueOf(grantResult == 0));
        return true;
    }
}
