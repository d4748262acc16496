package unnamed;

public final class ArrayChecks {
    /** Throws when end lies past size. */
    public static void checkRange(int end, int size) {
        if (end > size) {
            throw new IndexOutOfBoundsException("toIndex (" + end + ") is greater than size (" + size + ").");
        }
    }
}
