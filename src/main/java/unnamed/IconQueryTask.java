package unnamed;

import com.welvirel.software_hub.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/** Package listings and checks, chosen by kind; the value is the channel reply. */
public final class IconQueryTask implements Task {
    public final MainActivity activity;
    public final int kind;

    public IconQueryTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 4: {
                // clearSub: the stored subscription is removed.
                activity.getSharedPreferences("yzw_proxy_store", 0).edit().remove("sub_v2").apply();
                return MapUtils.mapOf(new NamedValue("ok", true));
            }
            case 5: {
                // version: the proxy core's first output line, empty when there is no core.
                File core = new File(activity.getApplicationInfo().nativeLibraryDir, ProxyStartTask.CORE);
                try {
                    Process process = new ProcessBuilder(core.getPath(), "-version").redirectErrorStream(true).start();
                    String line;
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), CharsetConstants.CHARSET))) {
                        line = in.readLine();
                    }
                    process.waitFor();
                    return line != null ? line : "";
                } catch (Exception e) {
                    return "";
                }
            }
        }
        throw new UnsupportedOperationException();
    }
}
