package com.welvirel.software_hub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.hardware.display.DisplayManagerGlobal;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import shizuku.ShizukuServer;
import keystore.AndroidKeyStoreProvider;

import unnamed.MethodResult;
import unnamed.PendingEventQueue;
import unnamed.ProxyStartTask;
import unnamed.ProxyStopTask;

/**
 * The app's start: runs MainActivity under Robolectric as Android would, plays the device, and
 * reads lines from standard input: "<channel> <method> [JSON object]" sends a call as the Dart side
 * would, "touch <x> <y>" taps the Flutter surface, "restart" opens the app anew, "allowInstall" lets
 * the app install packages (as the settings screen would), "installer <status> [message]" reports
 * the last install session's outcome, "shizuku grant|deny" sets the Shizuku user's answer, and
 * "network", "battery", "powerSave" and "ignoreBattery" set the device's state. The APKs that the pm
 * stand-in lists are installed from the start, and the display follows the mode the window asks for.
 * After each line it prints what the system did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The reply of a call answered with notImplemented. */
    public static final Object NOT_IMPLEMENTED = new Object();

    public ActivityController<MainActivity> controller;
    public ServiceController<DownloadService> service;
    public int packetsSeen;
    public int toastsSeen;
    /** The Shizuku server, which device() starts. */
    public static ShizukuServer shizuku;
    /** Transports by the start's names, each with the legacy network type whose number names its network. */
    static final Map<String, int[]> TRANSPORTS = Map.of(
            "mobile", new int[] {NetworkCapabilities.TRANSPORT_CELLULAR, ConnectivityManager.TYPE_MOBILE},
            "wifi", new int[] {NetworkCapabilities.TRANSPORT_WIFI, ConnectivityManager.TYPE_WIFI},
            "ethernet", new int[] {NetworkCapabilities.TRANSPORT_ETHERNET, ConnectivityManager.TYPE_ETHERNET},
            "vpn", new int[] {NetworkCapabilities.TRANSPORT_VPN, ConnectivityManager.TYPE_VPN});

    /**
     * Plays the device: a 1080x2400 screen with 60, 90 and 120 Hz modes, a running Shizuku server
     * that makes itself known to the app, the Android key store, and the proxy core (Debian's v2ray)
     * among the app's native libraries as the APK install puts it.
     */
    public static void device() {
        DisplayInfo info = new DisplayInfo(DisplayManagerGlobal.getInstance().getDisplayInfo(0));
        info.supportedModes = new Display.Mode[] {new Display.Mode(1, 1080, 2400, 60f),
                new Display.Mode(2, 1080, 2400, 90f), new Display.Mode(3, 1080, 2400, 120f)};
        info.appsSupportedModes = info.supportedModes;
        info.modeId = 1;
        info.defaultModeId = 1;
        changeDisplay(info);
        shizuku = new ShizukuServer(RuntimeEnvironment.getApplication(), "com.welvirel.software_hub.shizuku");
        shizuku.announce();
        AndroidKeyStoreProvider.install();
        ApplicationInfo app = RuntimeEnvironment.getApplication().getApplicationInfo();
        app.nativeLibraryDir = app.dataDir + "/lib";
        try {
            Files.createDirectories(Path.of(app.nativeLibraryDir));
            Files.deleteIfExists(Path.of(app.nativeLibraryDir, ProxyStartTask.CORE));
            Files.createSymbolicLink(Path.of(app.nativeLibraryDir, ProxyStartTask.CORE), Path.of("/usr/bin/v2ray"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The installed app's signing certificate, as its APK's install sets it.
        Application application = RuntimeEnvironment.getApplication();
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature(certificate())});
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signingInfo = signing;
    }

    /** Hands the display's new state to the display system, which tells the app's displays. */
    static void changeDisplay(DisplayInfo info) {
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ClassParameter.from(int.class, 0), ClassParameter.from(DisplayInfo.class, info));
    }

    /** The display system switches to the mode that the window asks for (none: the default mode). */
    static void followWindow(MainActivity activity) {
        DisplayInfo info = new DisplayInfo(DisplayManagerGlobal.getInstance().getDisplayInfo(0));
        int asked = activity.getWindow().getAttributes().preferredDisplayModeId;
        info.modeId = asked != 0 ? asked : info.defaultModeId;
        changeDisplay(info);
    }

    /** Installs each APK of the folder that the pm stand-in lists beside the app, as its archive describes it. */
    static void installApks() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String dir = System.getenv("PM_APK_DIR");
        File[] apks = new File(dir != null ? dir : "apks").listFiles((folder, name) -> name.endsWith(".apk"));
        for (File apk : apks != null ? apks : new File[0]) {
            PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (info != null) {
                info.applicationInfo.sourceDir = apk.getAbsolutePath();
                info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
                // A label that is one of the archive's resources is read from the archive's own table.
                if (info.applicationInfo.labelRes != 0) {
                    AssetManager assets = new AssetManager();
                    assets.addAssetPath(apk.getAbsolutePath());
                    info.applicationInfo.nonLocalizedLabel =
                            new Resources(assets, null, null).getText(info.applicationInfo.labelRes);
                }
                shadowOf(pm).installPackage(info);
            }
        }
    }

    /** The device's networks: the active one has the transport (none: no active network), and a VPN beside it. */
    static void network(String active, boolean vpn) {
        ShadowConnectivityManager networks = shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        networks.setActiveNetworkInfo(null);
        networks.clearAllNetworks();
        if (TRANSPORTS.containsKey(active)) {
            networks.setActiveNetworkInfo(addNetwork(networks, TRANSPORTS.get(active)));
        }
        if (vpn) {
            addNetwork(networks, TRANSPORTS.get("vpn"));
        }
    }

    /** Adds a connected network with the transport, and gives its report. */
    static NetworkInfo addNetwork(ShadowConnectivityManager networks, int[] transport) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, transport[1], 0, true,
                NetworkInfo.State.CONNECTED);
        Network network = ShadowNetwork.newInstance(transport[1]);
        networks.addNetwork(network, info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport[0]);
        networks.setNetworkCapabilities(network, capabilities);
        return info;
    }

    /** The app's signing certificate (DER), as its APK carries it: made once with keytool into target/. */
    static byte[] certificate() {
        try {
            File store = new File("target/signing.p12");
            if (!store.exists()) {
                new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                        store.getPath(), "-storepass", "android", "-alias", "app", "-keyalg", "EC", "-dname",
                        "CN=Software Hub", "-validity", "10000").redirectErrorStream(true).start().waitFor();
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, "android".toCharArray());
            }
            return keys.getCertificate("app").getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a call as the Dart side would and waits for its reply, which may come from a worker. */
    public static Object call(MainActivity activity, String channel, String method, Map args) {
        Object[] reply = new Object[1];
        boolean[] done = new boolean[1];
        activity.channels.get(channel).onCall(new PendingEventQueue(method, args), new MethodResult() {
            @Override
            public void success(Object value) {
                reply[0] = value;
                done[0] = true;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
                done[0] = true;
            }
        });
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done[0] && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        if (!done[0]) {
            throw new IllegalStateException("no reply in 30 s");
        }
        return reply[0];
    }

    /** A finger tap on the Flutter surface: down, then up. */
    public static void touch(MainActivity activity, float x, float y) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {pp},
                    new MotionEvent.PointerCoords[] {pc}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            content.getChildAt(0).dispatchTouchEvent(event);
        }
    }

    /** The system reports the last install session's outcome to the intent the app committed. */
    public static void installer(int status, String message) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        int sessionId = sessions.get(sessions.size() - 1).getSessionId();
        Intent sameIntent = new Intent("com.welvirel.software_hub.INSTALL_RESULT").setPackage(app.getPackageName());
        Intent extras = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            extras.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        }
        PendingIntent.getBroadcast(app, sessionId, sameIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE)
                .send(app, 0, extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        device();
        installApks();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        followWindow(controller.get());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            Application app = RuntimeEnvironment.getApplication();
            try {
                if (words[0].isEmpty()) {
                    continue;
                } else if (words[0].equals("touch")) {
                    touch(controller.get(), Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                } else if (words[0].equals("restart")) {
                    controller.pause().stop().destroy();
                    controller = Robolectric.buildActivity(MainActivity.class).setup();
                    packetsSeen = 0;
                    MainActivity next = controller.get();
                    System.out.println("window: mode " + next.getWindow().getAttributes().preferredDisplayModeId
                            + ", engine: " + next.engine.switches);
                } else if (words[0].equals("allowInstall")) {
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                } else if (words[0].equals("installer")) {
                    installer(Integer.parseInt(words[1]), words.length > 2 ? words[2] : null);
                } else if (words[0].equals("shizuku")) {
                    shizuku.answer(words[1].equals("grant"));
                } else if (words[0].equals("network")) {
                    network(words[1], words.length > 2 && words[2].equals("vpn"));
                } else if (words[0].equals("battery")) {
                    String[] report = line.trim().split("\\s+");
                    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                            .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(report[1]))
                            .putExtra(BatteryManager.EXTRA_SCALE, Integer.parseInt(report[2]))
                            .putExtra(BatteryManager.EXTRA_STATUS, Integer.parseInt(report[3])));
                } else if (words[0].equals("powerSave")) {
                    shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(words[1].equals("on"));
                } else if (words[0].equals("ignoreBattery")) {
                    shadowOf(app.getSystemService(PowerManager.class))
                            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
                } else {
                    Map args = words.length > 2 ? toJava(new JSONObject(words[2])) : null;
                    Object reply = call(controller.get(), words[0], words[1], args);
                    System.out.println(words[1] + " -> " + (reply == NOT_IMPLEMENTED ? "notImplemented" : toJson(reply)));
                }
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
            followWindow(controller.get());
            report();
        }
        // The app's end ends its processes, the proxy core among them.
        new ProxyStopTask(2).get();
    }

    /** Prints what the system did: screens opened, services run, toasts and engine packets. */
    public void report() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity: " + it.getAction() + " " + it.getData() + " " + it.getType());
        }
        for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, it).create();
            }
            service.withIntent(it).startCommand(0, 1);
            Notification n = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("service: " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " | wake lock held: "
                    + service.get().wakeLock.isHeld());
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            PowerManager.WakeLock lock = service.get().wakeLock;
            service.destroy();
            service = null;
            System.out.println("service: stopped | wake lock held: " + lock.isHeld());
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<byte[]> packets = controller.get().engine.packets;
        for (; packetsSeen < packets.size(); packetsSeen++) {
            System.out.println("engine: " + packets.get(packetsSeen).length / 288 + " records");
        }
    }

    static Map toJava(JSONObject o) throws Exception {
        Map map = new LinkedHashMap();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object v = o.get(key);
            map.put(key, v instanceof JSONObject ? toJava((JSONObject) v) : v == JSONObject.NULL ? null : v);
        }
        return map;
    }

    /** The value as JSON, leaving '/' unescaped for reading. */
    static String toJson(Object v) {
        String json = v instanceof String ? JSONObject.quote((String) v) : String.valueOf(JSONObject.wrap(v));
        return json.replace("\\/", "/");
    }
}
