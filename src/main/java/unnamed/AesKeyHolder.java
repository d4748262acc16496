package unnamed;

import javax.crypto.SecretKey;

public final class AesKeyHolder {
    public static final AesKeyHolder INSTANCE = new AesKeyHolder();
    public static Process process;

    public static SecretKey getKey() {
        throw new UnsupportedOperationException();
    }

    public final String readLog() {
        throw new UnsupportedOperationException();
    }
}
