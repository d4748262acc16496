package unnamed;

/** The reply to one method call: a value, or word that the method is unknown. */
public interface MethodResult {
    void success(Object value);

    void notImplemented();
}
