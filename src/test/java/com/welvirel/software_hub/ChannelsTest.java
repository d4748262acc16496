/*
 * Checks through AppTestBase that calls on each channel reach MainActivity's handlers, that
 * unknown methods answer not implemented, and that a tap reaches the engine as pointer packets.
 */
package com.welvirel.software_hub;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChannelsTest extends AppTestBase {
    @Test
    public void eachChannelReachesItsHandler() {
        assertEquals(false, files("canInstall"));
        // decryptSub given a blob argument replies with a reason instead of decrypting.
        assertEquals("不支持直接传入密文", ((Map) call("yzw/proxy", "decryptSub", "blob", "x")).get("reason"));
        assertEquals(3, ((List) ((Map) call("yzw/display", "info")).get("modes")).size());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        for (String channel : new String[] {"yzw/files", "yzw/proxy", "yzw/display"}) {
            // All three channels answer an unknown method with Start.NOT_IMPLEMENTED.
            assertEquals(Start.NOT_IMPLEMENTED, call(channel, "noSuchMethod"));
        }
    }

    @Test
    public void tapReachesEngineAsRecords() {
        Start.touch(activity, 10, 20);
        List<byte[]> packets = activity.engine.packets;
        assertEquals(2, packets.size());
        assertEquals(288, packets.get(0).length);
        assertEquals(576, packets.get(1).length);
    }

    @Test
    public void softwareRenderingAfterHardwareAccelerationOff() {
        assertEquals(List.of(), activity.engine.switches);
        // Turning hardware acceleration off carries over to later activities: the next
        // MainActivity starts its engine with the software rendering switch.
        files("setHardwareAcceleration", "on", false);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("--enable-software-rendering"), next.engine.switches);
    }
}
