package unnamed;

/**
 * The Shizuku service's binder protocol. Each transaction sends the interface token and one value
 * (its argument or null); the reply holds no exception and one value.
 */
public interface ShizukuService {
    String DESCRIPTOR = "shizuku.Service";
    /** The caller's permission: 0 granted, -1 not. */
    int CHECK_PERMISSION = 1;
    /** Whether a rationale is due before asking again. */
    int SHOULD_SHOW_RATIONALE = 2;
    /** Asks for the permission with a request code; the result comes through the app's provider. */
    int REQUEST_PERMISSION = 3;
    /** Runs a command for the caller and answers its standard output. */
    int RUN_COMMAND = 4;
}
