/*
 * Gives an array as an Iterable through Arrays.asList, backed by that array.
 */
package unnamed;

import java.util.Arrays;

public final class ArrayUtils {
    public static <T> Iterable<T> toIterable(T[] array) {
        return Arrays.asList(array);
    }
}
