/*
 * Drives the install, archive and open jobs of the yzw/files channel and checks their replies and
 * the screens they start. made() builds every fixture lazily in one shared temp folder: a small
 * APK packed by aapt from a generated manifest and icon, zips around it, and an .apks set.
 * opened() reads the next started activity from Robolectric's queue, so each job that opens a
 * screen must be followed by exactly one opened() call. mistakesGiveReasons covers the refusal
 * texts for empty, missing, non-archive and apk-less inputs.
 */
package com.welvirel.software_hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Install, archive and file jobs of yzw/files, on an APK built by aapt and archives made of it. */
public class FilesJobsTest extends AppTestBase {
    /**
     * Shared by every test in the class; it stays null until the first made() call builds the
     * fixtures.
     */
    static File dir;

    /** A file in the temp folder, made once: tiny.apk (com.example.tiny 1.2, code 7), AndroidManifest.xml, zips, app.apks. */
    static String made(String name) throws Exception {
        // The build runs only once per class, so a file added here is visible to every test that
        // asks for it.
        if (dir == null) {
            dir = Files.createTempDirectory("files-jobs").toFile();
            new File(dir, "res/drawable").mkdirs();
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "res/drawable/icon.png"));
            Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"com.example.tiny\" android:versionCode=\"7\" android:versionName=\"1.2\">"
                    + "<application android:icon=\"@drawable/icon\"/></manifest>");
            // Needs aapt on the PATH and the framework-res.apk at that fixed path; waitFor() makes
            // sure tiny.apk exists before it is read back.
            new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-S", dir + "/res", "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/tiny.apk").inheritIO().start().waitFor();
            byte[] apk = Files.readAllBytes(new File(dir, "tiny.apk").toPath());
            // The APK entry sits in a subfolder with an upper-case extension, so the zip job has
            // to match .APK regardless of case.
            zip("app.zip", "readme.txt", new byte[1], "libs/Tiny.APK", apk);
            zip("noapk.zip", "readme.txt", new byte[1]);
            // The entry name climbs out of the target folder, which unzipTo must refuse.
            zip("evil.zip", "../evil.txt", new byte[1]);
            // Robolectric's device supports armeabi-v7a only.
            zip("app.apks", "base.apk", apk, "split_config.armeabi_v7a.apk", apk, "split_config.x86_64.apk", apk);
        }
        return dir + "/" + name;
    }

    /**
     * Entries come as name/bytes pairs, so an odd count fails on the missing bytes.
     */
    static void zip(String name, Object... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
    }

    /** The next screen the app opened, as the start prints it. */
    static String opened() {
        // Yields null if no screen was started, and the dereference on the next line then fails
        // the test.
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return it.getAction() + " " + it.getData() + " " + it.getType();
    }

    /**
     * Decodes a base64 PNG reply and returns its pixel width.
     */
    static int pngWidth(Object base64) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode((String) base64))).getWidth();
    }

    Object reason(String method, String path) {
        return ((Map) files(method, "path", path)).get("reason");
    }

    @Test
    public void installApkOpensInstallerOnceAllowed() throws Exception {
        // Without the unknown-sources permission the job refuses with a reason instead of opening
        // the installer.
        assertEquals("还没允许本应用「安装未知应用」", reason("installApk", made("tiny.apk")));
        assertEquals(false, files("canInstall"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, files("canInstall"));
        assertEquals(Map.of("ok", true, "reason", ""), files("installApk", "path", made("tiny.apk")));
        String[] seen = opened().split(" ");
        assertEquals("android.intent.action.VIEW application/vnd.android.package-archive", seen[0] + " " + seen[2]);
        // The APK is shared through the app's file provider as "/root" followed by its absolute
        // path.
        assertEquals("content://com.welvirel.software_hub.file_provider/root" + made("tiny.apk"), seen[1]);
        // Reading the URI through the content resolver proves the provider serves the whole file.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(seen[1]))) {
            assertEquals(new File(made("tiny.apk")).length(), in.readAllBytes().length);
        }
    }

    @Test
    public void installApkFromZipInstallsItsApk() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, ((Map) files("installApkFromZip", "path", made("app.zip"))).get("ok"));
        // The zip's subfolder is dropped: the APK lands directly in cache/unzipped under its own
        // name.
        File apk = new File(activity.getCacheDir(), "unzipped/Tiny.APK");
        assertEquals(new File(made("tiny.apk")).length(), apk.length());
        // Compared by canonical path, which is the form the provider URI carries.
        assertTrue(opened().contains("/root" + apk.getCanonicalPath() + " "));
    }

    @Test
    public void installApksCommitsAndEachOutcomeReachesReceiver() throws Exception {
        // Three APKs in the set, yet only 2 are submitted, because the x86_64 split does not fit
        // the device's ABI.
        assertEquals(Map.of("ok", true, "reason", "已提交 2 个安装包"), files("installApks", "path", made("app.apks")));
        // Status -1 (pending user action) makes the app open the confirmation screen carried in
        // the result.
        Start.installer(-1, null);
        assertEquals("android.content.pm.action.CONFIRM_INSTALL null null", opened());
        Start.installer(0, null);
        assertEquals("安装完成", ShadowToast.getTextOfLatestToast());
        // A failure message from the system is shown after the failure prefix.
        Start.installer(3, "INSTALL_FAILED_ABORTED");
        assertEquals("安装失败：INSTALL_FAILED_ABORTED", ShadowToast.getTextOfLatestToast());
        // With no message, the toast falls back to the numeric status, here 4.
        Start.installer(4, null);
        assertEquals("安装失败：状态码 4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apkInfoReadsArchive() throws Exception {
        Map info = (Map) files("apkInfo", "path", made("tiny.apk"));
        assertEquals(List.of("com.example.tiny", "1.2", 7L),
                List.of(info.get("packageName"), info.get("versionName"), info.get("versionCode")));
        // The 16-pixel source icon comes back rendered 128 pixels wide.
        assertEquals(128, pngWidth(info.get("icon")));
    }

    @Test
    public void unzipToWritesFilesAndRefusesEntryOutside() throws Exception {
        // "out" is only a path; unzipTo creates the folder.
        String into = made("out");
        // The reply echoes the target folder and counts two files, readme.txt and libs/Tiny.APK.
        assertEquals(Map.of("ok", true, "reason", "", "path", into, "files", 2),
                files("unzipTo", "path", made("app.zip"), "into", into));
        // The refusal quotes the offending entry name.
        assertEquals("解压失败：压缩包里有非法路径：../evil.txt",
                ((Map) files("unzipTo", "path", made("evil.zip"), "into", into)).get("reason"));
    }

    @Test
    public void openJobsOpenTheirScreens() throws Exception {
        // Both opened paths share this provider prefix over the temp folder.
        String uri = "android.intent.action.VIEW content://com.welvirel.software_hub.file_provider/root" + dir;
        assertEquals(true, ((Map) files("openFile", "path", made("AndroidManifest.xml"), "mime", "text/xml")).get("ok"));
        assertEquals(uri + "/AndroidManifest.xml text/xml", opened());
        assertEquals(true, ((Map) files("openFolder", "path", dir.getPath())).get("ok"));
        // A folder is opened with the MIME type resource/folder.
        assertEquals(uri + " resource/folder", opened());
        assertEquals(true, files("openDownloads"));
        assertEquals("android.intent.action.VIEW_DOWNLOADS null null", opened());
        assertEquals(true, files("openInstallSettings"));
        // Settings screens are addressed with a package: URI naming this app.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.welvirel.software_hub null", opened());
        assertEquals(true, files("requestIgnoreBattery"));
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:com.welvirel.software_hub null", opened());
    }

    @Test
    public void packageVersionAndSigningFingerprint() throws Exception {
        PackageInfo tiny = new PackageInfo();
        tiny.packageName = "com.example.tiny";
        tiny.versionName = "1.2";
        tiny.applicationInfo = new ApplicationInfo();
        tiny.applicationInfo.packageName = tiny.packageName;
        shadowOf(activity.getPackageManager()).installPackage(tiny);
        assertEquals("1.2", files("pkgVersion", "package", "com.example.tiny"));
        // The expected fingerprint is the SHA-256 of the DER certificate, as upper-case hex pairs
        // joined by colons; for example, bytes 0A FF become "0A:FF".
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Start.certificate());
        assertEquals(HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest), files("signingFingerprint"));
    }

    @Test
    public void installedIconsListsInstalledApps() throws Exception {
        // The first entry listed is the app itself, with its label and a 128-pixel icon.
        Map app = (Map) ((List) files("installedIcons")).get(0);
        assertEquals("com.welvirel.software_hub Software Hub", app.get("package") + " " + app.get("label"));
        assertEquals(128, pngWidth(app.get("icon")));
    }

    @Test
    public void mistakesGiveReasons() throws Exception {
        // made() only yields a path here; no such file is ever written.
        String missing = made("missing.zip");
        assertEquals("文件路径为空", reason("installApk", ""));
        assertNull(files("apkInfo", "path", ""));
        assertEquals("文件不存在：" + missing, reason("installApkFromZip", missing));
        assertEquals("文件不存在：" + missing, reason("installApks", missing));
        // A plain XML file is not an APK, so apkInfo returns null instead of a map.
        assertNull(files("apkInfo", "path", made("AndroidManifest.xml")));
        // Only the prefix is checked, since the rest of the reason depends on the archive error.
        assertTrue(((String) reason("installApks", made("AndroidManifest.xml"))).startsWith("这个文件不是有效的 apks："));
        assertEquals("压缩包里没有 apk 文件", reason("installApkFromZip", made("noapk.zip")));
        // The same apk-less zip gets a different reason from each of the two jobs.
        assertEquals("apks 里没有 apk", reason("installApks", made("noapk.zip")));
    }
}
