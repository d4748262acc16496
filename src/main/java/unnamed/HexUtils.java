/*
 * Joins bytes, each written by a HexFormatter, into one string.
 */
package unnamed;

public final class HexUtils {
    /** Formats each byte and joins them with ':'. */
    public static String joinToString(byte[] bytes, HexFormatter formatter) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The colon goes before every byte but the first, e.g. 0x0A, 0xFF with kind 1 give
            // "0A:FF"; an empty array gives "".
            if (sb.length() != 0) {
                sb.append(':');
            }
            sb.append(formatter.format(b));
        }
        return sb.toString();
    }
}
