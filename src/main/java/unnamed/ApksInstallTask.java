/*
 * Runs one of three jobs chosen by mode and returns its outcome from get(). Mode 0 returns the
 * activity's getApkInfo result for path. Mode 1 encrypts the path text with AES-GCM and saves it
 * in the app's private preferences. Any other mode installs the .apk entries of the zip archive at
 * path through a PackageInstaller session. Modes 1 and above return maps with an "ok" flag, plus a
 * "reason" text on failure and on a submitted install. The install path reads the archive twice:
 * once to list and filter entries by device ABI, then again to stream the kept entries into the
 * session before committing it.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Base64;

import com.welvirel.software_hub.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;

/**
 * Callers obtain the outcome through get(); the object returned is whatever the chosen branch
 * builds.
 */
public final class ApksInstallTask implements ResultSupplier {
    /**
     * Selects the branch in get(): 0, 1, or any other value for the install path.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * An archive path for the install branch and mode 0, but the plain text to encrypt for mode 1.
     */
    public final String path;

    public ApksInstallTask(MainActivity mainActivity, String path, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.path = path;
    }

    @Override // unnamed.ResultSupplier
    public final Object get() {
        switch (this.mode) {
            case 0: {
                return this.activity.getApkInfo(this.path);
            }
            case 1: {
                String savedUrl = this.path;
                MainActivity mainActivity = this.activity;
                Map result;
                try {
                    // In ENCRYPT_MODE with no supplied parameters, GCM generates a fresh IV at
                    // init, which getIV then returns; doFinal appends the authentication tag to
                    // the ciphertext.
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, AesKeyHolder.getKey());
                    final byte[] iv = cipher.getIV();
                    final String trimmedUrl = StringUtils.trim(savedUrl).toString();
                    final byte[] inputBytes = trimmedUrl.getBytes(CharsetConstants.CHARSET);
                    final byte[] encryptedBytes = cipher.doFinal(inputBytes);
                    final int ivSize = iv.length;
                    final int encryptedSize = encryptedBytes.length;
                    // Stored value is the IV followed by the ciphertext, Base64 encoded
                    byte[] combined = Arrays.copyOf(iv, ivSize + encryptedSize);
                    // For example, a 12-byte IV and 40 bytes of ciphertext give a 52-byte array,
                    // with the IV at 0..11 and the ciphertext from 12 on; a reader must split at
                    // the IV length to decrypt.
                    System.arraycopy(encryptedBytes, 0, combined, ivSize, encryptedSize);
                    // NO_WRAP keeps the stored string on one line.
                    final String encryptedBase64 = Base64.encodeToString(combined, Base64.NO_WRAP);
                    SharedPreferences prefs = mainActivity.getSharedPreferences("yzw_proxy_store", Context.MODE_PRIVATE);
                    // apply() writes asynchronously, so success is reported before the value
                    // reaches disk; each call overwrites the previous value under the same key.
                    prefs.edit().putString("sub_v2", encryptedBase64).apply();
                    result = Collections.singletonMap("ok", Boolean.TRUE);
                } catch (Exception errorException) {
                    NamedValue okPair = new NamedValue("ok", Boolean.FALSE);
                    String message = errorException.getMessage();
                    if (message == null) {
                        message = errorException.toString();
                    }
                    String reasonText = Texts.concat("保存失败: ", message);
                    NamedValue reasonPair = new NamedValue("reason", reasonText);
                    result = MapUtils.mapOf(okPair, reasonPair);
                }
                return result;
            }
            default: {
                String path = this.path;
                MainActivity mainActivity = this.activity;
                // A missing file is reported before any zip work, as ok false with the path
                // appended to the reason.
                final File file = new File(path);
                if (!file.exists()) {
                    NamedValue okPair = new NamedValue("ok", Boolean.FALSE);
                    NamedValue reasonPair = new NamedValue("reason", "文件不存在：".concat(path));
                    return MapUtils.mapOf(okPair, reasonPair);
                }
                // This first pass opens the archive only to collect entry names ending in .apk.
                // Names are compared case-insensitively but stored with their original case and
                // directory path.
                List<String> apkEntries = new ArrayList<>();
                try {
                    final ZipFile archive = new ZipFile(file);
                    try {
                        Enumeration<? extends ZipEntry> entries = archive.entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            // Locale.ROOT keeps the lowercasing independent of the device
                            // language, so "BASE.APK" matches on any locale.
                            String lowerName = name.toLowerCase(Locale.ROOT);
                            if (lowerName.endsWith(".apk")) {
                                apkEntries.add(name);
                            }
                        }
                    } catch (Throwable t) {
                        Closeables.closeFinally(archive, t);
                        throw t;
                    }
                    archive.close();
                } catch (Exception errorException) {
                    NamedValue okPair = new NamedValue("ok", Boolean.FALSE);
                    String message = errorException.getMessage();
                    if (message == null) {
                        message = "";
                    }
                    String reasonText = "这个文件不是有效的 apks：".concat(message);
                    NamedValue reasonPair = new NamedValue("reason", reasonText);
                    return MapUtils.mapOf(okPair, reasonPair);
                }
                // A zip with no .apk entries stops here, before any install session is created.
                if (apkEntries.isEmpty()) {
                    NamedValue okPair = new NamedValue("ok", Boolean.FALSE);
                    NamedValue reasonPair = new NamedValue("reason", "apks 里没有 apk");
                    return MapUtils.mapOf(okPair, reasonPair);
                }
                // Device ABIs are lowercased and normalized once, before the loop, so every entry
                // is matched against the same list.
                final String[] deviceAbis = Build.SUPPORTED_ABIS;
                final List<String> normalizedAbis = new ArrayList<>(deviceAbis.length);
                for (String deviceAbi : deviceAbis) {
                    String lowerCaseAbi = deviceAbi.toLowerCase(Locale.ROOT);
                    normalizedAbis.add(StringUtils.normalize(lowerCaseAbi, "-"));
                }
                // Tags are checked in this order and the first one contained in the name wins. For
                // example, "split_config.armeabi_v7a.apk" is tagged armeabi_v7a, not armeabi,
                // because armeabi_v7a comes first; likewise x86_64 comes before x86.
                final Iterable<String> supportedAbiSet = ArrayUtils.toIterable(new String[]{"arm64_v8a", "armeabi_v7a", "armeabi", "x86_64", "x86"});
                List<String> filteredApks = new ArrayList<>();
                for (String entryName : apkEntries) {
                    String normalizedName = entryName;
                    // Only the part after the last '/' is inspected, so a folder name that
                    // contains "split" or an ABI tag does not affect the decision.
                    int lastSlashIndex = StringUtils.lastIndexOf(normalizedName, '/');
                    if (lastSlashIndex != -1) {
                        normalizedName = normalizedName.substring(lastSlashIndex + 1, normalizedName.length());
                    }
                    String normalizedEntryName = normalizedName.toLowerCase(Locale.ROOT);
                    // Entries whose file name lacks "split" skip the ABI check and are always
                    // kept.
                    boolean isSplitApk = StringUtils.contains(normalizedEntryName, "split");
                    // Split APKs built for an ABI the device does not support are skipped
                    if (isSplitApk) {
                        String entryAbi = null;
                        for (String abi : supportedAbiSet) {
                            boolean containsAbi = StringUtils.contains(normalizedEntryName, abi);
                            if (containsAbi) {
                                entryAbi = abi;
                                break;
                            }
                        }

                        // A split whose name has none of the tags is kept. A tagged split is
                        // dropped when the device lists no ABIs, or when none of them matches the
                        // tag via StringMatcher.
                        if (entryAbi != null) {
                            if (normalizedAbis.isEmpty()) {
                                continue;
                            }
                            boolean matchesAbi = false;
                            for (String deviceAbi : normalizedAbis) {
                                if (StringMatcher.matches(deviceAbi, entryAbi)) {
                                    matchesAbi = true;
                                    break;
                                }
                            }

                            if (!matchesAbi) {
                                continue;
                            }
                        }
                    }
                    // Kept entries keep their full path in the archive, which is used below
                    // for lookup; the session file name is that path with '/' as '_'.
                    filteredApks.add(entryName);
                }

                try {
                    // A full install, so the kept APKs form one complete app install.
                    PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    PackageInstaller packageInstaller = mainActivity.getPackageManager().getPackageInstaller();
                    // createSession returns an id and openSession gives the writable session. Its
                    // lifetime is bounded by the try below: any failure abandons it, while success
                    // commits it and then closes it.
                    final int sessionId = packageInstaller.createSession(sessionParams);
                    final PackageInstaller.Session currentSession = packageInstaller.openSession(sessionId);
                    try {
                        // The archive is reopened for streaming because the first pass closed it;
                        // kept entries are looked up by their full archive path.
                        final ZipFile archive = new ZipFile(file);
                        try {
                            for (String zipEntryName : filteredApks) {
                                final ZipEntry zipEntry = archive.getEntry(zipEntryName);
                                if (zipEntry != null) {
                                    // Each APK is staged under its entry name, '/' made '_' as a
                                    // session name must be a file name, with the entry's declared
                                    // size. An entry that getEntry cannot find is skipped silently.
                                    final OutputStream outputStream = currentSession.openWrite(zipEntryName.replace('/', '_'), 0L, zipEntry.getSize());
                                    try {
                                        final InputStream zipInputStream = archive.getInputStream(zipEntry);
                                        try {
                                            // Copies in 8 KB chunks until read returns -1; a
                                            // zero-length read just repeats the loop.
                                            final byte[] buffer = new byte[8192];
                                            for (int bytesRead = zipInputStream.read(buffer); bytesRead >= 0; bytesRead = zipInputStream.read(buffer)) {
                                                outputStream.write(buffer, 0, bytesRead);
                                            }
                                        } catch (Throwable t) {
                                            Closeables.closeFinally(zipInputStream, t);
                                            throw t;
                                        }
                                        zipInputStream.close();
                                        // fsync runs after the entry's input is closed and before
                                        // the output stream is closed, so this APK's staged bytes
                                        // are flushed to storage.
                                        currentSession.fsync(outputStream);
                                    } catch (Throwable t) {
                                        Closeables.closeFinally(outputStream, t);
                                        throw t;
                                    }
                                    outputStream.close();
                                }
                            }
                        } catch (Throwable t) {
                            Closeables.closeFinally(archive, t);
                            throw t;
                        }

                        archive.close();
                        Intent installResultIntent = new Intent("com.welvirel.software_hub.INSTALL_RESULT").setPackage(mainActivity.getPackageName());
                        // Using the session id as request code keeps the PendingIntents of
                        // different sessions distinct. The install outcome arrives later as an
                        // INSTALL_RESULT broadcast to this package; the intent is mutable so the
                        // installer can fill in its status extras.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(mainActivity, sessionId, installResultIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        // commit hands the session to the system and returns at once, so success
                        // here means the session was submitted, not that the app was installed.
                        currentSession.commit(pendingIntent.getIntentSender());
                    } catch (Throwable t) {
                        // Any throwable from copying or committing abandons the session,
                        // discarding its staged files, then closes the session and rethrows to the
                        // catch below.
                        currentSession.abandon();
                        Closeables.closeFinally(currentSession, t);
                        throw t;
                    }

                    currentSession.close();
                    NamedValue okPair = new NamedValue("ok", Boolean.TRUE);
                    // The count is the number of entries kept after ABI filtering. For example,
                    // one unsplit APK plus one matching ABI split gives 2, even if getEntry later
                    // failed to find one of them.
                    String successMessage = "已提交 " + filteredApks.size() + " 个安装包";
                    NamedValue reasonPair = new NamedValue("reason", successMessage);
                    return MapUtils.mapOf(okPair, reasonPair);
                } catch (Exception errorException) {
                    NamedValue okPair = new NamedValue("ok", Boolean.FALSE);
                    String message = errorException.getMessage();
                    if (message == null) {
                        message = errorException.toString();
                    }
                    String reasonText = Texts.concat("装载失败：", message);
                    NamedValue reasonPair = new NamedValue("reason", reasonText);
                    return MapUtils.mapOf(okPair, reasonPair);
                }
            }
        }
    }
}
