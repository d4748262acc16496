/*
 * Checks the yzw/display channel against the screen modes Start.device() sets up: ids 1, 2 and 3
 * at 60, 90 and 120 Hz. Each test calls a method, then reads the mode id the window asks for and
 * the rate stored in the app's preferences.
 */
package com.welvirel.software_hub;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DisplayTest extends AppTestBase {
    Object display(String method, Object... keyValues) {
        return call("yzw/display", method, keyValues);
    }

    int asked(MainActivity a) {
        return a.getWindow().getAttributes().preferredDisplayModeId;
    }

    /**
     * Reads the stored rate, where -1 means nothing was stored.
     */
    int saved() {
        return activity.getSharedPreferences(activity.prefsName, 0).getInt(activity.refreshRateKey, -1);
    }

    @Test
    public void infoGivesCurrentRateAndModes() {
        Map info = (Map) display("info");
        assertEquals(60.0, info.get("current"));
        assertEquals(Map.of("id", 3, "width", 1080, "height", 2400, "hz", 120.0), ((List) info.get("modes")).get(2));
    }

    @Test
    public void setHzAsksHighestModeNotAboveIt() {
        // 90.4 Hz maps to mode 2 (90 Hz), the highest mode not above it, and the rate is stored as
        // the whole number 90.
        assertEquals(90.0, display("setHz", "hz", 90.4));
        assertEquals(2, asked(activity));
        assertEquals(90, saved());
    }

    @Test
    public void setHzBelowEveryModeAndWithoutHz() {
        // 50 Hz is below every mode, so the lowest one, mode 1 at 60 Hz, is asked for, while 50
        // itself is still stored.
        assertEquals(60.0, display("setHz", "hz", 50.0));
        assertEquals(1, asked(activity));
        assertEquals(50, saved());
        display("chooseMax");
        // With no hz given, the reply, the asked mode and the stored rate all fall to 60.
        assertEquals(60.0, display("setHz"));
        assertEquals(1, asked(activity));
        assertEquals(60, saved());
    }

    @Test
    public void chooseMaxSavesZeroAndAsksHighest() {
        display("setHz", "hz", 90.0);
        assertEquals(120.0, display("chooseMax"));
        assertEquals(3, asked(activity));
        // chooseMax stores 0 instead of a rate.
        assertEquals(0, saved());
    }

    @Test
    public void savedRateAppliedAtNextStart() {
        display("setHz", "hz", 90.0);
        // A newly built activity asks for mode 2 from the stored 90 before any call is made.
        assertEquals(2, asked(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
