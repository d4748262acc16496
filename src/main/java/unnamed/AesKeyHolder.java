package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The app's AES key in the Android key store, and the proxy core's process with the output it
 * printed. The process is read and replaced while holding INSTANCE's monitor.
 */
public final class AesKeyHolder {
    public static final AesKeyHolder INSTANCE = new AesKeyHolder();
    public static Process process;
    /** The core's output is cut from the front past this many characters. */
    static final int LOG_LIMIT = 64 * 1024;
    static final String KEY_ALIAS = "yzw_sub_key";
    final StringBuilder log = new StringBuilder();

    /** The key for AES/GCM/NoPadding, made in the key store on first use. */
    public static synchronized SecretKey getKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            return (SecretKey) store.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /** What the core printed since it was last started. */
    public final String readLog() {
        synchronized (log) {
            return log.toString();
        }
    }

    /** Empties the log, for a new core. */
    final void clearLog() {
        synchronized (log) {
            log.setLength(0);
        }
    }

    /** Adds one line the core printed, dropping the oldest text past LOG_LIMIT. */
    final void addLog(String line) {
        synchronized (log) {
            log.append(line).append('\n');
            if (log.length() > LOG_LIMIT) {
                log.delete(0, log.length() - LOG_LIMIT);
            }
        }
    }
}
