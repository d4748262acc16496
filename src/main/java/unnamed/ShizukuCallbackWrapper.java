package unnamed;

public final class ShizukuCallbackWrapper {
    public ShizukuCallbackWrapper(PendingEventQueue listener) {
    }
}
