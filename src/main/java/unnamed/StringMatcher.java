/*
 * Compares two strings for equality; a null first string throws NullPointerException.
 */
package unnamed;

public final class StringMatcher {
    public static boolean matches(String a, String b) {
        return a.equals(b);
    }
}
