package unnamed;

/** Work that MainActivity.runAsync runs off the main thread; its value is the reply. */
public interface Task {
    Object get();
}
