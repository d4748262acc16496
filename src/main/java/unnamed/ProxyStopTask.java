package unnamed;

public final class ProxyStopTask implements Task {
    public ProxyStopTask(int kind) {
    }

    @Override
    public final Object get() {
        throw new UnsupportedOperationException();
    }
}
