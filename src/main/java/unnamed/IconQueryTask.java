/*
 * Answers package and privilege queries for channel replies, with kind choosing the work in get: a
 * shell command, a Shizuku service call, a preferences edit or a PackageManager listing. Command
 * and binder failures become an empty list, false or an empty string rather than exceptions, and
 * an unknown kind throws. Commands run through output, which blocks until the process ends, so get
 * has to run off the main thread.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.welvirel.software_hub.MainActivity;

import java.io.File;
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
                    // Root path: su runs pm list packages -f, and MainActivity.parsePackageList
                    // turns its lines into the reply; if su cannot be started or anything fails,
                    // the reply is an empty list.
                    return this.activity.parsePackageList(output("su", "-c", "pm list packages -f"));
                }
                catch (Exception e) {
                    return new ArrayList();
                }
            case 1:
                try {
                    ShizukuService service = ShizukuManager.service;
                    // The service stays null until ShizukuProvider has received the binder, and
                    // until then the reply is an empty list.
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
                // True only when Shizuku is not marked unavailable, a binder was received, and
                // that binder answers a ping.
                return Boolean.valueOf(!ShizukuManager.unavailable && binder != null && binder.pingBinder());
            }
            case 3:
                try {
                    // Root check: true only when su runs id -u and prints uid 0; a refused su or
                    // any failure gives false.
                    return Boolean.valueOf(output("su", "-c", "id -u").trim().equals("0"));
                }
                catch (Exception e) {
                    return Boolean.FALSE;
                }
            case 4: {
                // clearSub: the stored subscription is removed.
                activity.getSharedPreferences("yzw_proxy_store", Context.MODE_PRIVATE).edit().remove("sub_v2").apply();
                return MapUtils.mapOf(new NamedValue("ok", true));
            }
            case 5: {
                // version: the proxy core's first output line, empty when there is no core.
                File core = new File(activity.getApplicationInfo().nativeLibraryDir, ProxyStartTask.CORE);
                try {
                    String out = output(core.getPath(), "-version");
                    // Only the first line is kept, e.g. output "a\nb" gives "a"; output with no
                    // newline is returned whole.
                    int end = out.indexOf('\n');
                    return end == -1 ? out : out.substring(0, end);
                }
                catch (Exception e) {
                    return "";
                }
            }
            case 6: {
                // Installed apps from the PackageManager; an app whose icon cannot be had is left out.
                PackageManager pm = this.activity.getPackageManager();
                ArrayList list = new ArrayList();
                for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                    try {
                        String icon = MainActivity.drawableToBase64(pm.getApplicationIcon(ai));
                        list.add(MapUtils.mapOf(new NamedValue("package", ai.packageName),
                                new NamedValue("label", pm.getApplicationLabel(ai).toString()), new NamedValue("icon", icon)));
                    } catch (Exception ignored) {
                    }
                }
                return list;
            }
            default:
                // Any kind outside 0 to 6 lands here.
                throw new UnsupportedOperationException();
        }
    }

    /** The standard output of a command, once it has ended. */
    private static String output(String... command) throws Exception {
        Process process = new ProcessBuilder(command).start();
        // All of standard output is read before waitFor, so the result holds everything the
        // command printed.
        String out = new String(process.getInputStream().readAllBytes(), CharsetConstants.CHARSET);
        process.waitFor();
        return out;
    }
}
