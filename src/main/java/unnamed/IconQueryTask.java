package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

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
                throw new UnsupportedOperationException();
        }
    }
}
