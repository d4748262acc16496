/*
 * Converts Android MotionEvents into one packed binary packet of pointer records and passes it to
 * the Flutter renderer through its JNI bridge. dispatchEvent decides which pointers of an event
 * get records and allocates a little-endian direct buffer. writePointer maps the action and tool
 * type to numeric codes and appends one fixed 288-byte record per call. lastPositions carries a
 * pan/zoom gesture's start point across events, so later records for that device report against
 * it. When recordEvents is set, each record's id keys a copy of the event kept in the shared
 * PendingEventQueue.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public final class PointerPacketEncoder {
    public static final Matrix identityMatrix = new Matrix();
    /**
     * The static PendingEventQueue instance is created by the first encoder constructed and shared
     * by every later one.
     */
    public final PendingEventQueue eventQueue;
    /**
     * When false, records carry event id 0 and no event copies are kept.
     */
    public final boolean recordEvents;
    public final FlutterRenderer renderer;
    /**
     * Keyed by the packed device value. It holds the start point of an active pan/zoom gesture,
     * added on a button-less mouse-source down and removed when that gesture ends.
     */
    public final HashMap lastPositions = new HashMap();

    public PointerPacketEncoder(FlutterRenderer renderer, boolean recordEvents) {
        this.renderer = renderer;
        if (PendingEventQueue.instance == null) {
            PendingEventQueue.instance = new PendingEventQueue(28);
        }
        this.eventQueue = PendingEventQueue.instance;
        this.recordEvents = recordEvents;
    }

    /**
     * Maps a masked Android action to a packet action code: DOWN and POINTER_DOWN give 4, UP and
     * POINTER_UP give 6, MOVE gives 5, HOVER_MOVE and SCROLL give 3, CANCEL gives 0, and anything
     * else gives -1, for which writePointer writes nothing.
     */
    public static int mapAction(int actionMasked) {
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                    return 4;
                }
                if (actionMasked != MotionEvent.ACTION_POINTER_UP) {
                    if (actionMasked == MotionEvent.ACTION_MOVE) {
                        return 5;
                    }
                    if (actionMasked != MotionEvent.ACTION_HOVER_MOVE) {
                        if (actionMasked == MotionEvent.ACTION_CANCEL) {
                            return 0;
                        }
                        if (actionMasked != MotionEvent.ACTION_SCROLL) {
                            return -1;
                        }
                    }
                    return 3;
                }
            }
            return 6;
        }
        return 4;
    }

    /**
     * Appends one record of 36 eight-byte fields (288 bytes) at the buffer's position. It writes
     * nothing when mappedAction is -1, or when a device in a gesture gets an action with no
     * pan/zoom code. The caller sizes the packet for every record it asks for.
     */
    public final void writePointer(MotionEvent androidEvent, int pointerIndex, int mappedAction, int motionEventDetails, Matrix inverseTransform, ByteBuffer packet, Context context) {
        if (mappedAction != -1) {
            int id = androidEvent.getPointerId(pointerIndex);
            // Packs the pointer id and raw tool type into one device value. For example, id 2 with
            // TOOL_TYPE_STYLUS (2) gives (2<<3)|2 = 18; the & 7 keeps the tool in the low three
            // bits, so the id bits stay distinct.
            int device = (id << 3) | (androidEvent.getToolType(pointerIndex) & 7);
            int toolType = androidEvent.getToolType(pointerIndex);
            // Android tool types become packet kinds: finger 0, mouse 1, stylus 2, eraser 3,
            // anything else 5.
            if (toolType != MotionEvent.TOOL_TYPE_FINGER) {
                if (toolType != MotionEvent.TOOL_TYPE_STYLUS) {
                    if (toolType != MotionEvent.TOOL_TYPE_MOUSE) {
                        toolType = toolType != MotionEvent.TOOL_TYPE_ERASER ? 5 : 3;
                    } else {
                        toolType = 1;
                    }
                } else {
                    toolType = 2;
                }
            } else {
                toolType = 0;
            }
            float[] point2d = {androidEvent.getX(pointerIndex), androidEvent.getY(pointerIndex)};
            // The point is moved from view coordinates by the supplied inverse matrix before it is
            // stored or written.
            inverseTransform.mapPoints(point2d);
            HashMap hashMap = this.lastPositions;
            long buttonState = 0;
            if (toolType == 1) {
                // A mouse keeps the low five button-state bits, while a stylus keeps bits 4 to 7
                // shifted down; for example, a stylus state of 0x20 becomes 2. Other tools report
                // 0.
                buttonState = androidEvent.getButtonState() & 31;
                // A button-less touchpad movement starts a pan/zoom gesture
                if (buttonState == 0 && androidEvent.getSource() == InputDevice.SOURCE_MOUSE && mappedAction == 4) {
                    hashMap.put(device, point2d);
                }
            } else if (toolType == 2) {
                buttonState = (androidEvent.getButtonState() >> 4) & 15;
            }
            int panZoomChange = -1;
            // Once a device has a stored start point, its down, move and up/cancel become gesture
            // start (7), update (8) and end (9). Other actions, such as hover or scroll (3),
            // return early without writing anything.
            boolean contains = hashMap.containsKey(device);
            if (contains) {
                if (mappedAction == 4) {
                    panZoomChange = 7;
                } else if (mappedAction == 5) {
                    panZoomChange = 8;
                } else if (mappedAction == 6 || mappedAction == 0) {
                    panZoomChange = 9;
                }
                if (panZoomChange == -1) {
                  return;
                }
            }
            long eventId = 0;
            if (this.recordEvents) {
                PendingEventQueue pendingEventQueue = this.eventQueue;
                // Ids come from a counter shared by all encoders. The event is copied with obtain
                // because the stored object must outlive the event passed in.
                eventId = EventIds.nextId.incrementAndGet();
                MotionEvent obtain = MotionEvent.obtain(androidEvent);
                pendingEventQueue.pendingEvents.put(eventId, obtain);
                pendingEventQueue.pendingIds.add(eventId);
            }
            boolean isScroll = (androidEvent.getActionMasked() == MotionEvent.ACTION_SCROLL);
            // Android event time is in milliseconds; multiplying by 1000 gives microseconds, so
            // 1500 ms becomes 1,500,000.
            long eventTimeMicros = androidEvent.getEventTime() * 1000;
            packet.putLong(eventId);
            packet.putLong(eventTimeMicros);
            // Gesture records replace the action with the pan/zoom code and write kind 4 in place
            // of the tool kind.
            if (contains) {
                packet.putLong(panZoomChange);
                packet.putLong(4);
            } else {
                packet.putLong(mappedAction);
                packet.putLong(toolType);
            }
            // Scroll is flagged from the raw action, since the mapped code 3 is shared with hover.
            packet.putLong(isScroll ? 1 : 0);
            packet.putLong(device);
            packet.putLong(0);
            if (contains) {
                // Gesture records give the gesture's start point as their position; the current
                // point appears further on as the pan offset.
                float[] array = (float[]) hashMap.get(device);
                packet.putDouble(array[0]);
                packet.putDouble(array[1]);
            } else {
                packet.putDouble(point2d[0]);
                packet.putDouble(point2d[1]);
            }
            packet.putDouble(0);
            packet.putDouble(0);
            packet.putLong(buttonState);
            packet.putLong(0);
            packet.putLong(0);
            packet.putDouble(androidEvent.getPressure(pointerIndex));
            double min = 0.0;
            double max = 1;
            if (androidEvent.getDevice() != null) {
                // Without a device or a range, the pressure bounds default to 0 and 1.
                InputDevice.MotionRange motionRange = androidEvent.getDevice().getMotionRange(MotionEvent.AXIS_PRESSURE);
                if (motionRange != null) {
                    min = motionRange.getMin();
                    max = motionRange.getMax();
                }
            }
            packet.putDouble(min);
            packet.putDouble(max);
            if (toolType == 2) {
                // The distance is only written for a stylus.
                packet.putDouble(androidEvent.getAxisValue(MotionEvent.AXIS_DISTANCE, pointerIndex));
                packet.putDouble(0);
            } else {
                packet.putDouble(0);
                packet.putDouble(0);
            }
            packet.putDouble(androidEvent.getSize(pointerIndex));
            packet.putDouble(androidEvent.getToolMajor(pointerIndex));
            packet.putDouble(androidEvent.getToolMinor(pointerIndex));
            packet.putDouble(0);
            packet.putDouble(0);
            // The tilt below is only written for a stylus.
            packet.putDouble(androidEvent.getAxisValue(MotionEvent.AXIS_ORIENTATION, pointerIndex));
            if (toolType == 2) {
                packet.putDouble(androidEvent.getAxisValue(MotionEvent.AXIS_TILT, pointerIndex));
            } else {
                packet.putDouble(0);
            }
            packet.putLong(motionEventDetails);
            // Scroll deltas are the negated axis values times the scaled scroll factor. With no
            // context the factor stays 48, so a VSCROLL of 1.0 writes -48.0.
            if (isScroll) {
                double horizontalScrollFactor = 48.0;
                double verticalScrollFactor = 48.0;
                if (context != null) {
                    horizontalScrollFactor = ViewConfiguration.get(context).getScaledHorizontalScrollFactor();
                    verticalScrollFactor = ViewConfiguration.get(context).getScaledVerticalScrollFactor();
                }
                double value = -androidEvent.getAxisValue(MotionEvent.AXIS_HSCROLL, pointerIndex);
                packet.putDouble(value * horizontalScrollFactor);
                double value2 = -androidEvent.getAxisValue(MotionEvent.AXIS_VSCROLL, pointerIndex);
                packet.putDouble(value2 * verticalScrollFactor);
            } else {
                packet.putDouble(0);
                packet.putDouble(0);
            }
            // The pan offset is the current point minus the start. For example, a start of
            // (100,200) and a current point of (130,180) give (30,-20); on the gesture's down
            // record the offset is (0,0), because the stored array is that same point.
            if (contains) {
                float[] array = (float[]) hashMap.get(device);
                packet.putDouble(point2d[0] - array[0]);
                packet.putDouble(point2d[1] - array[1]);
            } else {
                packet.putDouble(0);
                packet.putDouble(0);
            }
            packet.putDouble(0);
            packet.putDouble(0);
            packet.putDouble(1);
            packet.putDouble(0);
            packet.putLong(0);
            // The start point is removed only after the end record has used it, so the next
            // qualifying down starts a fresh gesture.
            if (contains && panZoomChange == 9) {
                hashMap.remove(device);
            }
        }
    }

    /**
     * Builds one packet per Android event and sends it along with the number of bytes actually
     * written.
     */
    public final void dispatchEvent(MotionEvent androidEvent, Matrix inverseTransform) {
        int actionMasked = androidEvent.getActionMasked();
        int mappedAction = mapAction(actionMasked);
        boolean isDown = actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN;
        boolean extraUpRecord = false;
        boolean isUp = !isDown && (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP);
        int toolType = androidEvent.getToolType(androidEvent.getActionIndex());
        // Uses the same tool-type mapping as writePointer, but for the action pointer only; 0
        // means a finger.
        int motionEventDetails = toolType != MotionEvent.TOOL_TYPE_FINGER ? toolType != MotionEvent.TOOL_TYPE_STYLUS ? toolType != MotionEvent.TOOL_TYPE_MOUSE ? toolType != MotionEvent.TOOL_TYPE_ERASER ? 5 : 3 : 1 : 2 : 0;
        // A lifted touch pointer gets an extra record, so reserve room for it
        if (isUp && motionEventDetails == 0) {
            extraUpRecord = true;
        }
        // For example, three pointers with a finger lifted reserve (3 + 1) * 288 = 1152 bytes.
        // Fewer bytes may be written when pointers are skipped.
        int pointerCount = androidEvent.getPointerCount();
        // Each pointer record takes 288 bytes
        ByteBuffer allocateDirect = ByteBuffer.allocateDirect((pointerCount + (extraUpRecord ? 1 : 0)) * 288);
        allocateDirect.order(ByteOrder.LITTLE_ENDIAN);
        // A down writes only the pointer going down, with details 0.
        if (isDown) {
            writePointer(androidEvent, androidEvent.getActionIndex(), mappedAction, 0, inverseTransform, allocateDirect, null);
        } else {
            if (isUp) {
                // On an up, every other finger pointer is first written as a move (5) with details
                // 1. The lifted pointer follows with its up code, and for a finger one more record
                // with action 2 is added.
                for (int i = 0; i < pointerCount; i++) {
                    if (i != androidEvent.getActionIndex() && androidEvent.getToolType(i) == MotionEvent.TOOL_TYPE_FINGER) {
                        writePointer(androidEvent, i, 5, 1, inverseTransform, allocateDirect, null);
                    }
                }
                writePointer(androidEvent, androidEvent.getActionIndex(), mappedAction, 0, inverseTransform, allocateDirect, null);
                if (extraUpRecord) {
                    writePointer(androidEvent, androidEvent.getActionIndex(), 2, 0, inverseTransform, allocateDirect, null);
                }
            } else {
                for (int i = 0; i < pointerCount; i++) {
                    // Other actions write every pointer, with details holding the pointer count
                    // shifted left by 8, OR'd with 2; two pointers give (2<<8)|2 = 514.
                    writePointer(androidEvent, i, mappedAction, (pointerCount << 8) | 2, inverseTransform, allocateDirect, null);
                }
            }
        }
        // Each writePointer call adds either 0 or 288 bytes, so any other position means a record
        // was only partly written.
        if (allocateDirect.position() % 288 != 0) {
            throw new AssertionError("Packet position is not on field boundary");
        }
        int position = allocateDirect.position();
        // The position is passed as the length, because the buffer can be larger than what was
        // filled.
        this.renderer.flutterJNI.dispatchPointerDataPacket(allocateDirect, position);
    }
}
