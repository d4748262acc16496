/*
 * Joins two strings; a null argument is added as the text "null".
 */
package unnamed;

public final class Texts {
    public static String concat(String a, String b) {
        return a + b;
    }
}
