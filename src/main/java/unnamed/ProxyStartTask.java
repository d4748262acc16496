package unnamed;

import com.welvirel.software_hub.MainActivity;

public final class ProxyStartTask implements Task {
    public ProxyStartTask(MainActivity activity, String config, String workDir, int port) {
    }

    @Override
    public final Object get() {
        throw new UnsupportedOperationException();
    }
}
