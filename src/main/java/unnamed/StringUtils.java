package unnamed;

public final class StringUtils {
    /** Index of sep in s from start, or -1. */
    public static int indexOf(int start, CharSequence s, String sep, boolean ignoreCase) {
        String text = s.toString();
        if (!ignoreCase) {
            return text.indexOf(sep, start);
        }
        for (int i = Math.max(start, 0); i + sep.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, sep, 0, sep.length())) {
                return i;
            }
        }
        return -1;
    }

    public static CharSequence trim(CharSequence s) {
        return s.toString().trim();
    }

    public static boolean startsWith(String s, String prefix) {
        return s.startsWith(prefix);
    }

    public static int lastIndexOf(String s, char c) {
        return s.lastIndexOf(c);
    }

    public static boolean contains(String s, String part) {
        return s.contains(part);
    }

    /** True for a lower-case file name that ends in ".apk". */
    public static boolean isApkName(String name) {
        return name.endsWith(".apk");
    }

    public static boolean isBlank(String s) {
        return s.isBlank();
    }

    /** Turns each separator into '_', e.g. arm64-v8a into arm64_v8a. */
    public static String normalize(String s, String separator) {
        return s.replace(separator, "_");
    }
}
