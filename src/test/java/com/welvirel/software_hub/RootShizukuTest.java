package com.welvirel.software_hub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MethodResult;
import unnamed.PendingEventQueue;
import unnamed.ShizukuManager;

public class RootShizukuTest extends AppTestBase {
    /** Builds an APK of each package into the folder that pm lists. */
    @BeforeClass
    public static void apks() throws Exception {
        // PM_APK_DIR must be set; a missing variable makes new File(null) throw.
        File dir = new File(System.getenv("PM_APK_DIR"));
        dir.mkdirs();
        for (String pkg : new String[] {"com.example.one", "com.example.two"}) {
            File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
            // The manifest declares no label, so each app's label falls back to its package name.
            Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + pkg + "\"><application/></manifest>");
            new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/" + pkg + ".apk")
                    .inheritIO().start().waitFor();
        }
    }

    @Before
    public void freshApp() {
        ShizukuManager.rationaleRequired = false;
    }

    /**
     * Checks each entry's label and icon and collects the package names in list order.
     */
    static List<String> packages(Object list) {
        List<String> names = new ArrayList<>();
        for (Object m : (List) list) {
            // With no label in the manifest, the label equals the package name.
            assertEquals(((Map) m).get("package"), ((Map) m).get("label"));
            // The icon is checked only by length, as a non-trivial encoded string.
            assertEquals(true, ((String) ((Map) m).get("icon")).length() > 100);
            names.add((String) ((Map) m).get("package"));
        }
        return names;
    }

    @Test
    public void hasRoot() {
        assertEquals(true, files("hasRoot"));
    }

    @Test
    public void installedIconsRoot() {
        assertEquals(List.of("com.example.one", "com.example.two"), packages(files("installedIconsRoot")));
    }

    @Test
    public void pmLinesWithoutPackageAreSkipped() {
        String apk = System.getenv("PM_APK_DIR") + "/com.example.one.apk";
        // Of the three lines, only the one with a package name after "=" is kept; a bare path and
        // an empty name are skipped.
        String raw = "package:" + apk + "\npackage:" + apk + "=\npackage:" + apk + "=com.example.one\n";
        assertEquals(List.of("com.example.one"), packages(activity.parsePackageList(raw)));
    }

    @Test
    public void pmPathWithEqualsSignKeepsApp() throws Exception {
        // The folder name puts "=" signs inside the path, yet only the text after the final "=" is
        // read as the package.
        File apk = new File(Files.createTempDirectory("app-AbC==").toFile(), "base.apk");
        Files.copy(new File(System.getenv("PM_APK_DIR"), "com.example.two.apk").toPath(), apk.toPath());
        assertEquals(List.of("com.example.two"), packages(activity.parsePackageList("package:" + apk + "=com.example.two")));
    }

    @Test
    public void hasShizuku() {
        assertEquals(true, files("hasShizuku"));
    }

    @Test
    public void noShizukuService() {
        // With the binder and service gone, every Shizuku call answers false or an empty list.
        ShizukuManager.binder = null;
        ShizukuManager.service = null;
        assertEquals(false, files("hasShizuku"));
        assertEquals(false, files("requestShizuku"));
        assertEquals(List.of(), files("installedIconsShizuku"));
    }

    @Test
    public void requestShizukuGrantedThenListing() {
        // Nothing is listed before permission is granted.
        assertEquals(List.of(), files("installedIconsShizuku"));
        assertEquals(true, files("requestShizuku"));
        assertEquals(List.of("com.example.one", "com.example.two"), packages(files("installedIconsShizuku")));
        // Once granted, a later request returns true even with no answer set.
        Start.shizuku.answer(null);
        assertEquals(true, files("requestShizuku"));
    }

    @Test
    public void refusedThenRationaleDue() {
        Start.shizuku.answer(false);
        assertEquals(false, files("requestShizuku"));
        // After a refusal, a request fails even though the user would now grant it, and the
        // rationale flag is set.
        Start.shizuku.answer(true);
        assertEquals(false, files("requestShizuku"));
        assertEquals(true, ShizukuManager.rationaleRequired);
    }

    @Test
    public void resultForAnotherRequestCodeIsLeftAlone() {
        Object[] reply = new Object[1];
        // A null answer leaves the request waiting, so the reply can be watched.
        Start.shizuku.answer(null);
        activity.channels.get("yzw/files").onCall(new PendingEventQueue("requestShizuku", null), new MethodResult() {
            public void success(Object value) {
                reply[0] = value;
            }

            public void notImplemented() {
            }
        });
        Bundle other = new Bundle();
        // A result for a different request code must not complete the pending call.
        other.putInt("requestCode", activity.code + 1);
        activity.getContentResolver().call("com.welvirel.software_hub.shizuku", "permissionResult", null, other);
        // The main looper is drained so any reply it would post is delivered before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, reply[0]);
        // Only the matching answer completes the call, with true.
        Start.shizuku.answer(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, reply[0]);
    }
}
