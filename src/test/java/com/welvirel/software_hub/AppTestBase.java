package com.welvirel.software_hub;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity on the start's device and calls its registered channels. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    MainActivity activity;

    @Before
    public void open() {
        Start.device();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls method with arguments given as key, value pairs. */
    Object call(String channel, String method, Object... keyValues) {
        Map args = new HashMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put(keyValues[i], keyValues[i + 1]);
        }
        return Start.call(activity, channel, method, args);
    }

    Object files(String method, Object... keyValues) {
        return call("yzw/files", method, keyValues);
    }
}
