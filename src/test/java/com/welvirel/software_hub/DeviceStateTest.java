/*
 * Checks the device-state methods of the yzw/files channel against Robolectric shadows: Wi-Fi and
 * VPN from ConnectivityManager, battery from a sticky battery broadcast, battery optimization and
 * power save from PowerManager, and the keep-alive foreground service with its notification and
 * wake lock.
 */
package com.welvirel.software_hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;

public class DeviceStateTest extends AppTestBase {
    ConnectivityManager cm() {
        return activity.getSystemService(ConnectivityManager.class);
    }

    void report(Network network, int transport) {
        // Each network gets capabilities with a single transport, so a test decides what kind of
        // network it is.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm()).setNetworkCapabilities(network, caps);
    }

    Map battery(Intent sticky) {
        // A sticky broadcast stays available, so powerState can read the latest battery intent
        // after it was sent.
        activity.sendStickyBroadcast(sticky.setAction(Intent.ACTION_BATTERY_CHANGED));
        return (Map) files("powerState");
    }

    @Test
    public void isWifiOnWifiAndNotWithoutActiveNetwork() {
        report(cm().getActiveNetwork(), NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(true, files("isWifi"));
        // Once no network is active, isWifi answers false even though the Wi-Fi capabilities
        // remain registered.
        shadowOf(cm()).setDefaultNetworkActive(false);
        assertEquals(false, files("isWifi"));
    }

    @Test
    public void isVpnActiveFindsVpnAmongSeveralNetworks() {
        Network[] all = cm().getAllNetworks();
        // The shadow starts with more than one network; the first is made cellular and only the
        // last a VPN, so isVpnActive must look through all of them.
        assertTrue(all.length > 1);
        report(all[0], NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals(false, files("isVpnActive"));
        report(all[all.length - 1], NetworkCapabilities.TRANSPORT_VPN);
        assertEquals(true, files("isVpnActive"));
    }

    @Test
    public void powerStateAsDeviceReportsIt() {
        shadowOf(activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        Map state = battery(new Intent().putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // The level is scaled to a percentage: 45 on a scale of 50 gives 90.
        assertEquals(Map.of("level", 90, "charging", true, "powerSave", true), state);
    }

    @Test
    public void powerStateWithUnknownScale() {
        // With no scale extra, the reply level is 100 even though the raw level is 45.
        assertEquals(100, battery(new Intent().putExtra(BatteryManager.EXTRA_LEVEL, 45)).get("level"));
    }

    @Test
    public void isIgnoringBattery() {
        assertEquals(false, files("isIgnoringBattery"));
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertEquals(true, files("isIgnoringBattery"));
    }

    @Test
    public void keepAliveThenStopKeepAlive() {
        files("keepAlive", "title", "A", "text", "t1");
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("yzw_download", n.getChannelId());
        assertEquals("A", n.extras.getString(Notification.EXTRA_TITLE));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // A second keepAlive without a title falls back to a default title and updates the text on
        // the same service.
        files("keepAlive", "text", "t2");
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("\u6b63\u5728\u4e0b\u8f7d", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("t2", n.extras.getString(Notification.EXTRA_TEXT));

        // stopKeepAlive replies true and stops DownloadService, and destroying the service
        // releases the wake lock it took.
        assertEquals(true, files("stopKeepAlive"));
        assertEquals(DownloadService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(lock.isHeld());
    }
}
