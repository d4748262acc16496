package unnamed;

import android.os.IBinder;

import com.welvirel.software_hub.MainActivity;

import java.util.ArrayList;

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
            case 0:
                try {
                    return this.activity.parsePackageList(output("su", "-c", "pm list packages -f"));
                }
                catch (Exception e) {
                    return new ArrayList();
                }
            case 1:
                try {
                    ShizukuService service = ShizukuManager.service;
                    if (service == null) {
                        return new ArrayList();
                    }
                    return this.activity.parsePackageList(((ShizukuServiceProxy) service).runCommand("pm list packages -f"));
                }
                catch (Exception e) {
                    return new ArrayList();
                }
            case 2: {
                IBinder binder = ShizukuManager.binder;
                return Boolean.valueOf(!ShizukuManager.unavailable && binder != null && binder.pingBinder());
            }
            case 3:
                try {
                    return Boolean.valueOf(output("su", "-c", "id -u").trim().equals("0"));
                }
                catch (Exception e) {
                    return Boolean.FALSE;
                }
            default:
                throw new UnsupportedOperationException();
        }
    }

    /** The standard output of a command, once it has ended. */
    private static String output(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        String out = new String(process.getInputStream().readAllBytes(), CharsetConstants.CHARSET);
        process.waitFor();
        return out;
    }
}
