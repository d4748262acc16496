package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Kind 11 runs a task on the current (worker) thread and hands its value to the result on the
 * main thread.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Task task;
    public final MethodResult result;

    public TaskRunnable(int kind, Task task, MethodResult result) {
        this.kind = kind;
        this.task = task;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 11: {
                Object value = this.task.get();
                new Handler(Looper.getMainLooper()).post(() -> this.result.success(value));
                return;
            }
        }
    }
}
