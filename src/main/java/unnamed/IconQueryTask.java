package unnamed;

import com.welvirel.software_hub.MainActivity;

/** Package listings and checks, chosen by kind; the value is the channel reply. */
public final class IconQueryTask implements Task {
    public final MainActivity activity;
    public final int kind;

    public IconQueryTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object get() {
        throw new UnsupportedOperationException();
    }
}
