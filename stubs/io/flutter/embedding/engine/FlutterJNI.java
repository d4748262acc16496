/*
 * Stand-in for the Flutter engine, which is not rebuilt here. It keeps the switches it was started
 * with and every pointer data packet it is sent, so that a run can read them.
 */
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class FlutterJNI {
    public final List<String> switches;
    public final List<byte[]> packets = new ArrayList<>();

    public FlutterJNI(List<String> switches) {
        this.switches = switches;
    }

    /** Keeps the first position bytes of the packet. */
    public void dispatchPointerDataPacket(ByteBuffer buffer, int position) {
        byte[] packet = new byte[position];
        buffer.duplicate().position(0).get(packet);
        packets.add(packet);
    }
}
