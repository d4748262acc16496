package unnamed;

public final class Closeables {
    /** Closes c after cause was thrown, keeping a failure to close as suppressed by cause. */
    public static void closeFinally(AutoCloseable c, Throwable cause) {
        try {
            c.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
