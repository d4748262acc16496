package unnamed;

import com.welvirel.software_hub.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

/**
 * Writes the config into workDir, starts the proxy core there (stopping any earlier one) and
 * replies ok once it accepts connections on 127.0.0.1:port, or ok false with a reason when it
 * exits first or does not listen in time. The core's output goes to AesKeyHolder's log.
 */
public final class ProxyStartTask implements Task {
    /** The core's file name among the APK's native libraries. */
    public static final String CORE = "libv2ray.so";
    static final long LISTEN_TIMEOUT_MS = 5000;

    public final MainActivity activity;
    public final String config;
    public final String workDir;
    public final int port;

    public ProxyStartTask(MainActivity activity, String config, String workDir, int port) {
        this.activity = activity;
        this.config = config;
        this.workDir = workDir;
        this.port = port;
    }

    @Override
    public final Object get() {
        try {
            File dir = new File(workDir);
            dir.mkdirs();
            File configFile = new File(dir, "config.json");
            try (OutputStream out = new FileOutputStream(configFile)) {
                out.write(config.getBytes(CharsetConstants.CHARSET));
            }
            new ProxyStopTask(2).get();
            File core = new File(activity.getApplicationInfo().nativeLibraryDir, CORE);
            Process process;
            synchronized (AesKeyHolder.INSTANCE) {
                AesKeyHolder.INSTANCE.clearLog();
                process = new ProcessBuilder(core.getPath(), "-config", configFile.getPath())
                        .directory(dir).redirectErrorStream(true).start();
                AesKeyHolder.process = process;
            }
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), CharsetConstants.CHARSET))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        AesKeyHolder.INSTANCE.addLog(line);
                    }
                } catch (IOException ignored) {
                    // The stream ends this way when the core is stopped.
                }
            });
            reader.setDaemon(true);
            reader.start();
            long deadline = System.currentTimeMillis() + LISTEN_TIMEOUT_MS;
            while (true) {
                if (!process.isAlive()) {
                    return failed("核心已退出，退出码 " + process.exitValue());
                }
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                    return MapUtils.mapOf(new NamedValue("ok", true));
                } catch (IOException notYet) {
                    // Not listening yet.
                }
                if (System.currentTimeMillis() > deadline) {
                    new ProxyStopTask(2).get();
                    return failed("核心未在 " + LISTEN_TIMEOUT_MS / 1000 + " 秒内监听端口 " + port);
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            return failed(Texts.concat("启动失败：", message != null ? message : e.toString()));
        }
    }

    static Map failed(String reason) {
        return MapUtils.mapOf(new NamedValue("ok", false), new NamedValue("reason", reason));
    }
}
