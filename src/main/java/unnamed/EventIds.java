/*
 * Holds one static AtomicLong, starting at zero and shared by all threads.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class EventIds {
    public static final AtomicLong nextId = new AtomicLong();
}
