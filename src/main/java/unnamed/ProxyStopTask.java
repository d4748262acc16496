package unnamed;

import java.util.concurrent.TimeUnit;

/** Kind 2 stops the proxy core kept in AesKeyHolder.process and replies ok. */
public final class ProxyStopTask implements Task {
    public final int kind;

    public ProxyStopTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 2: {
                Process process;
                synchronized (AesKeyHolder.INSTANCE) {
                    process = AesKeyHolder.process;
                    AesKeyHolder.process = null;
                }
                if (process != null) {
                    process.destroy();
                    try {
                        // A core that ignores the stop signal is killed after two seconds.
                        if (!process.waitFor(2, TimeUnit.SECONDS)) {
                            process.destroyForcibly().waitFor();
                        }
                    } catch (InterruptedException e) {
                        process.destroyForcibly();
                    }
                }
                return MapUtils.mapOf(new NamedValue("ok", true));
            }
        }
        throw new UnsupportedOperationException("ProxyStopTask kind " + this.kind);
    }
}
