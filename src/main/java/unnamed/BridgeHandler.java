/*
 * Answers method-channel calls with platform actions. These cover installing APKs, unzipping
 * archives, opening files, folders and the downloads view, and reading network, battery, power,
 * signing and display state. They also run a foreground download service, request Shizuku
 * permission and handle proxy subscription calls. One class serves three channels: the kind passed
 * to the constructor decides whether onCall sends a call to handleCall, to the proxy and
 * subscription branch, or to the display refresh-rate branch. Replies go out directly, through a
 * task passed to MainActivity.runAsync with the result, or through a listener kept for later. File
 * actions reply with a map holding ok and reason, plus extra keys on success.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.welvirel.software_hub.DownloadService;
import com.welvirel.software_hub.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Holds nothing but the two final fields, so one instance can serve every call on its channel. All
 * side effects go through the activity, shared preferences, the ShizukuManager statics and
 * AesKeyHolder.
 */
public final class BridgeHandler implements ChannelHandler {
  /**
   * Picks the dispatch in onCall: 0 runs handleCall, 1 runs the proxy calls, and any other value
   * runs the display refresh-rate calls.
   */
  public final int kind;
  /**
   * Supplies the context, preference file name and keys, installApk, selectRefreshRate and the
   * Shizuku request code that the branches rely on.
   */
  public final MainActivity activity;

  public BridgeHandler(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  /**
   * Switches on the method name's hashCode, then confirms the name with equals. A name whose hash
   * matches but whose text differs hits break and ends in notImplemented. Each matched case
   * replies once and returns. The file and map locals are scratch space that only the file cases
   * use.
   */
  private final void handleCall(PendingEventQueue call, MethodResult result) {
    MainActivity activity = this.activity;
    String str = call.method;
    // Set only when installApkFromZip writes an APK, and null otherwise. The null is how that case
    // detects an archive with no APK in it.
    File file = null;
    Map map;
    switch (str.hashCode()) {
      case -1978546240:
        if (str.equals("installedIcons")) {
          // The task and the result are handed together to MainActivity.runAsync, so this method
          // sends no reply itself. The number 6 picks the task variant.
          IconQueryTask task = new IconQueryTask(activity, 6);
          MainActivity.runAsync(result, task);
          return;
        }
        break;
      case -1775507384:
        if (str.equals("keepAlive")) {
          // A missing title or text falls back to a fixed title and an empty string, so the
          // service intent always carries both extras.
          String title = (String) call.argument("title");
          if (title == null) {
            title = "\u6b63\u5728\u4e0b\u8f7d";
          }
          String text = (String) call.argument("text");
          if (text == null) {
            text = "";
          }
          Intent serviceIntent = new Intent(activity, DownloadService.class).putExtra("title", title).putExtra("text", text);
          // A failure to start the foreground service is swallowed and the reply is still true.
          // The answer therefore does not tell the caller whether the service actually started.
          try {
            activity.startForegroundService(serviceIntent);
          }
          catch (Exception ignored) {
          }
          result.success(Boolean.valueOf(true));
          return;
        }
        break;
      case -1703055564:
        if (str.equals("openInstallSettings")) {
          try {
            // Opens the install-from-unknown-sources settings page for this package. If no
            // activity can be started, the reply is false rather than an error.
            activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
            result.success(Boolean.valueOf(true));
            return;
          }
          catch (Exception ignored) {
            result.success(Boolean.valueOf(false));
            return;
          }
        }
        break;
      case -1225002666:
        if (str.equals("installApkFromZip")) {
          String path = (String) call.argument("path");
          // An empty or missing path, a missing file, or a work directory that cannot be created
          // each give an ok false map with a reason, and the archive is never opened.
          if (path == null || path.length() == 0) {
            map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u6587\u4ef6\u8def\u5f84\u4e3a\u7a7a"));
          }
          else {
            File zipFile = new File(path);
            if (!zipFile.exists()) {
              map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u6587\u4ef6\u4e0d\u5b58\u5728\uff1a".concat(path)));
            }
            else {
              // Extraction always targets one fixed unzipped folder in the cache. FileOutputStream
              // overwrites by default, so a later APK with the same file name replaces an earlier
              // one.
              File dir = new File(activity.getCacheDir(), "unzipped");
              if (!dir.exists() && !dir.mkdirs()) {
                map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u65e0\u6cd5\u521b\u5efa\u89e3\u538b\u76ee\u5f55"));
              }
              else {
                try {
                  // The stream is closed by hand on both paths: Closeables.closeFinally with the
                  // cause on failure, and a plain close after the loop on success.
                  ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                  try {
                    // Walks entries in archive order and skips directory entries. Each name is
                    // lower-cased with Locale.ROOT before the check, so APP.APK and app.apk are
                    // tested alike.
                    for (ZipEntry nextEntry = zipStream.getNextEntry(); nextEntry != null; nextEntry = zipStream.getNextEntry()) {
                      String name = nextEntry.getName();
                      if (nextEntry.isDirectory()) {
                        continue;
                      }
                      String lowerCase = name.toLowerCase(Locale.ROOT);
                      // On a match only the last path segment of the entry name is kept, so an
                      // entry such as libs/x/app.apk is written straight into the unzipped folder
                      // as app.apk.
                      if (StringUtils.isApkName(lowerCase)) {
                        // only the first APK of the archive is extracted
                        file = new File(dir, new File(name).getName());
                        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                        try {
                          // Copies the current entry in 64 KiB chunks. ZipInputStream.read returns
                          // -1 at the end of the entry, so the loop stops there, not at the end of
                          // the archive.
                          byte[] buffer = new byte[65536];
                          while (true) {
                            int read = zipStream.read(buffer);
                            if (read <= 0) {
                              break;
                            }
                            output.write(buffer, 0, read);
                          }
                        }
                        catch (Throwable cause) {
                          // Closes the output and keeps the original throwable as the cause, then
                          // rethrows it so the outer catch turns it into a failure reply.
                          Closeables.closeFinally(output, cause);
                          throw cause;
                        }
                        output.close();
                        // Breaking here after the first write is what leaves file pointing at
                        // exactly one extracted APK.
                        break;
                      }
                    }
                  }
                  catch (Throwable cause) {
                    Closeables.closeFinally(zipStream, cause);
                    throw cause;
                  }
                  zipStream.close();
                }
                catch (Exception e) {
                  // Any I/O or zip error replies at once and skips the install step. The reason is
                  // built from the exception message, or from toString when the message is null.
                  NamedValue failed = new NamedValue("ok", false);
                  String message = e.getMessage();
                  if (message == null) {
                    message = e.toString();
                  }
                  map = MapUtils.mapOf(failed, new NamedValue("reason", Texts.concat("\u89e3\u538b\u5931\u8d25\uff1a", message)));
                  result.success(map);
                  return;
                }
                // file is still null here only when no entry passed the APK name check.
                if (file == null) {
                  map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u538b\u7f29\u5305\u91cc\u6ca1\u6709 apk \u6587\u4ef6"));
                }
                else {
                  // The reply is whatever map activity.installApk returns for the extracted file's
                  // absolute path.
                  map = activity.installApk(file.getAbsolutePath());
                }
              }
            }
          }
          result.success(map);
          return;
        }
        break;
      case -1180005537:
        if (str.equals("isWifi")) {
          // Starts true and is cleared when there is no active network, no capabilities for it, or
          // neither transport is present. Any exception also counts as false, so a wired Ethernet
          // link reports true here.
          boolean isWifi = true;
          try {
            Object systemService = activity.getSystemService("connectivity");
            ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
              NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
              if (networkCapabilities == null || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                isWifi = false;
              }
            }
            else {
              isWifi = false;
            }
          }
          catch (Exception e) {
            isWifi = false;
          }
          result.success(isWifi);
          return;
        }
        break;
      case -905847286:
        if (str.equals("setHardwareAcceleration")) {
          Boolean on = (Boolean) call.argument("on");
          // A missing on argument counts as true. This method only writes the preference through
          // apply and never reads it back.
          boolean enabled = on != null ? on.booleanValue() : true;
          activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE).edit().putBoolean(activity.hwRenderKey, enabled).apply();
          result.success(Boolean.valueOf(true));
          return;
        }
        break;
      case -798890774:
        if (str.equals("apkInfo")) {
          // The 0 variant of ApksInstallTask gets the raw path argument, which may be null,
          // whereas installApks below swaps null for an empty string.
          ApksInstallTask task = new ApksInstallTask(activity, (String) call.argument("path"), 0);
          MainActivity.runAsync(result, task);
          return;
        }
        break;
      case -505062682:
        if (str.equals("openFile")) {
          String path = (String) call.argument("path");
          String mimeType = "*/*";
          String mime = (String) call.argument("mime");
          if (mime != null) {
            mimeType = mime;
          }
          if (path != null && path.length() != 0) {
            File target = new File(path);
            if (!target.exists()) {
              map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u6587\u4ef6\u4e0d\u5b58\u5728\uff1a".concat(path)));
            }
            else {
              try {
                // The URI from FileProvider.getUriForFile for the package's .file_provider authority
                // becomes the intent data, paired with the chosen MIME type.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".file_provider", target);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If no activity can take the intent, the exception branch below reports ok false
                // with its message instead of throwing.
                activity.startActivity(intent);
                map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(true)), new NamedValue("reason", ""));
              }
              catch (Exception e) {
                NamedValue failed = new NamedValue("ok", false);
                String message = e.getMessage();
                if (message == null) {
                  message = e.toString();
                }
                map = MapUtils.mapOf(failed, new NamedValue("reason", message));
              }
            }
          }
          else {
            map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u6587\u4ef6\u8def\u5f84\u4e3a\u7a7a"));
          }
          result.success(map);
          return;
        }
        break;
      case -271137149:
        if (str.equals("unzipTo")) {
          String path = (String) call.argument("path");
          String into = (String) call.argument("into");
          if (path != null && path.length() != 0) {
            File zipFile = new File(path);
            if (!zipFile.exists()) {
              map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u6587\u4ef6\u4e0d\u5b58\u5728\uff1a".concat(path)));
            }
            else {
              // baseName drops only the last extension: for a.b.zip the last dot sits before zip,
              // so baseName is a.b. A name with no dot is kept whole.
              String name = zipFile.getName();
              String baseName = zipFile.getName();
              int dotIndex = StringUtils.lastIndexOf(name, '.');
              if (dotIndex != -1) {
                baseName = name.substring(0, dotIndex);
              }
              // With no into argument the archive unpacks next to itself: /sdcard/a.b.zip goes
              // into /sdcard/a.b.
              File targetDir = (into == null || into.length() == 0) ? new File(zipFile.getParentFile(), baseName) : new File(into);
              if (!targetDir.exists() && !targetDir.mkdirs()) {
                map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u65e0\u6cd5\u521b\u5efa\u89e3\u538b\u76ee\u5f55"));
              }
              else {
                String targetPrefix;
                try {
                  // The canonical target path plus a separator is the prefix every entry must
                  // start with. The trailing separator stops a sibling such as /sdcard/a.bc from
                  // matching /sdcard/a.b.
                  targetPrefix = targetDir.getCanonicalPath() + File.separator;
                }
                catch (IOException e) {
                  // A failure to canonicalize the target directory leaves the handler as an
                  // unchecked throw instead of an ok false reply.
                  throw sneakyThrow(e);
                }
                // Counts only regular files written. Directory entries never add to it.
                int fileCount = 0;
                try {
                  ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                  try {
                    ZipEntry nextEntry = zipStream.getNextEntry();
                    while (nextEntry != null) {
                      String entryName = nextEntry.getName();
                      // Backslashes become slashes before the entry is resolved, so names written
                      // with either separator create subfolders and go through the same canonical
                      // prefix check.
                      File target = new File(targetDir, Objects.requireNonNull(entryName.replace('\\', '/')));
                      String canonicalPath = target.getCanonicalPath();
                      // entries that would land outside the target directory are rejected
                      if (!StringUtils.startsWith(canonicalPath, targetPrefix)) {
                        // The exception reaches the outer catch, so the whole call reports
                        // failure. Files written before the rejected entry stay on disk.
                        throw new IllegalStateException("\u538b\u7f29\u5305\u91cc\u6709\u975e\u6cd5\u8def\u5f84\uff1a" + nextEntry.getName());
                      }
                      if (nextEntry.isDirectory()) {
                        // Directory entries only create folders. mkdirs on an existing folder is
                        // harmless.
                        target.mkdirs();
                      }
                      else {
                        // Parent folders are created for every file, because an archive need not
                        // list a folder's entry before the files inside it.
                        File parentFile = target.getParentFile();
                        if (parentFile != null) {
                          parentFile.mkdirs();
                        }
                        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(target));
                        try {
                          byte[] buffer = new byte[65536];
                          while (true) {
                            int read = zipStream.read(buffer);
                            if (read <= 0) {
                              break;
                            }
                            output.write(buffer, 0, read);
                          }
                        }
                        catch (Throwable cause) {
                          Closeables.closeFinally(output, cause);
                          throw cause;
                        }
                        output.close();
                        // Incremented only after the output is closed, so a file whose copy threw
                        // is not counted.
                        fileCount++;
                      }
                      nextEntry = zipStream.getNextEntry();
                    }
                  }
                  catch (Throwable cause) {
                    Closeables.closeFinally(zipStream, cause);
                    throw cause;
                  }
                  zipStream.close();
                }
                catch (Exception e) {
                  NamedValue failed = new NamedValue("ok", false);
                  String message = e.getMessage();
                  if (message == null) {
                    message = e.toString();
                  }
                  map = MapUtils.mapOf(failed, new NamedValue("reason", Texts.concat("\u89e3\u538b\u5931\u8d25\uff1a", message)));
                  result.success(map);
                  return;
                }
                // An archive made only of directory entries, or an empty archive, ends here as a
                // failure, even though its folders may have been created.
                if (fileCount == 0) {
                  map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u538b\u7f29\u5305\u91cc\u6ca1\u6709\u6587\u4ef6"));
                }
                else {
                  // Success reports the target folder's absolute path and the number of files
                  // written, for example files 3 for an archive with three files and two folders.
                  map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(true)), new NamedValue("reason", ""), new NamedValue("path", targetDir.getAbsolutePath()), new NamedValue("files", Integer.valueOf(fileCount)));
                }
              }
            }
          }
          else {
            map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u6587\u4ef6\u8def\u5f84\u4e3a\u7a7a"));
          }
          result.success(map);
          return;
        }
        break;
      case -200720225:
        if (str.equals("hasShizuku")) {
          // As with the other IconQueryTask cases, the reply is left to MainActivity.runAsync,
          // this time with variant 2.
          IconQueryTask task = new IconQueryTask(activity, 2);
          MainActivity.runAsync(result, task);
          return;
        }
        break;
      case -190081652:
        if (str.equals("requestIgnoreBattery")) {
          try {
            // Tries the prompt aimed at this package first, then falls back to the general battery
            // optimisation list. The reply is false only when neither screen can be opened.
            Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            result.success(Boolean.valueOf(true));
            return;
          }
          catch (Exception ignored) {
            try {
              activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
              result.success(Boolean.valueOf(true));
              return;
            }
            catch (Exception ignoredAgain) {
              result.success(Boolean.valueOf(false));
              return;
            }
          }
        }
        break;
      case -28389544:
        if (str.equals("openFolder")) {
          String path = (String) call.argument("path");
          if (path == null || path.length() == 0) {
            map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u8def\u5f84\u4e3a\u7a7a"));
          }
          else {
            File folder = new File(path);
            if (!folder.exists()) {
              map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(false)), new NamedValue("reason", "\u76ee\u5f55\u4e0d\u5b58\u5728\uff1a".concat(path)));
            }
            else {
              try {
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".file_provider", folder);
                Intent intent = new Intent("android.intent.action.VIEW");
                // Sends the fixed resource/folder type, unlike openFile, which lets the caller
                // choose the MIME type.
                intent.setDataAndType(uri, "resource/folder");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                map = MapUtils.mapOf(new NamedValue("ok", Boolean.valueOf(true)), new NamedValue("reason", ""));
              }
              catch (Exception e) {
                NamedValue failed = new NamedValue("ok", false);
                String message = e.getMessage();
                if (message == null) {
                  message = e.toString();
                }
                // The reason holds the exception message, or its toString when the message is
                // null, so it is never null.
                map = MapUtils.mapOf(failed, new NamedValue("reason", message));
              }
            }
          }
          result.success(map);
          return;
        }
        break;
      case 28316857:
        if (str.equals("installedIconsShizuku")) {
          // Variant 1 of the same task type, with the reply sent from MainActivity.runAsync.
          IconQueryTask task = new IconQueryTask(activity, 1);
          MainActivity.runAsync(result, task);
          return;
        }
        break;
      case 189867679:
        if (str.equals("signingFingerprint")) {
          // Stays empty when there is no signing info, no certificate history, no first entry, or
          // any exception, so callers get an empty string rather than an error.
          String fingerprint = "";
          try {
            byte[] certificate = null;
            SigningInfo signingInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            if (signingInfo != null) {
              Signature[] signatureArr = signingInfo.getSigningCertificateHistory();
              if (signatureArr != null) {
                // Only the first entry of the signing certificate history is hashed. An empty
                // array leaves certificate null.
                Signature signature = signatureArr.length == 0 ? null : signatureArr[0];
                if (signature != null) {
                  certificate = signature.toByteArray();
                }
              }
            }
            if (certificate != null) {
              byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
              // The 32-byte SHA-256 digest is turned into text by HexUtils.joinToString. The
              // separator and case depend on the HexFormatter built from 1.
              fingerprint = HexUtils.joinToString(digest, new HexFormatter(1));
            }
          }
          catch (Exception unused) {
          }
          result.success(fingerprint);
          return;
        }
        break;
      case 205714186:
        if (str.equals("requestShizuku")) {
          try {
            // Goes on only when ShizukuManager is not flagged unavailable and its binder answers a
            // ping. Every other case falls to the false reply after the block.
            if (!ShizukuManager.unavailable) {
              IBinder binder = ShizukuManager.binder;
              if (binder != null && binder.pingBinder()) {
                // A checkPermission result of 0 is taken as already granted, so the reply is true
                // and no request is made.
                if (ShizukuManager.checkPermission() == 0) {
                  result.success(Boolean.valueOf(true));
                  return;
                }
                // Whether to show a rationale is settled once. skipRationale forces false.
                // Otherwise, while rationaleRequired is false, the service is asked and its answer
                // is cached into that field. A cached true is reused without asking again.
                boolean showRationale = true;
                if (ShizukuManager.skipRationale) {
                  showRationale = false;
                }
                else if (!ShizukuManager.rationaleRequired) {
                  try {
                    ShizukuService service = ShizukuManager.service;
                    if (service == null) {
                      throw new IllegalStateException("binder haven't been received");
                    }
                    showRationale = ((ShizukuServiceProxy) service).shouldShowRationale();
                    ShizukuManager.rationaleRequired = showRationale;
                  }
                  catch (RemoteException e) {
                    // The wrapped RemoteException is caught by the outer catch, which replies
                    // false.
                    throw new RuntimeException(e);
                  }
                }
                // When a rationale is due the reply is false and no permission request is sent.
                if (showRationale) {
                  result.success(Boolean.valueOf(false));
                  return;
                }
                // The result goes into a listener, which is added under listenerLock before the
                // request is sent. This path returns without replying, so the reply is left to
                // that listener.
                PendingEventQueue listener = new PendingEventQueue(24, activity, result);
                synchronized (ShizukuManager.listenerLock) {
                  ShizukuManager.listeners.add(new ShizukuCallbackWrapper(listener));
                }
                // The activity's code field is the request code sent with the permission request.
                int requestCode = activity.code;
                try {
                  ShizukuService service = ShizukuManager.service;
                  if (service == null) {
                    throw new IllegalStateException("binder haven't been received");
                  }
                  ((ShizukuServiceProxy) service).requestPermission(requestCode);
                  return;
                }
                catch (RemoteException e) {
                  throw new RuntimeException(e);
                }
              }
            }
            result.success(Boolean.valueOf(false));
            return;
          }
          catch (Exception ignored) {
            // Any failure, including a missing service or a wrapped remote error, is answered with
            // false rather than raised.
            result.success(Boolean.valueOf(false));
            return;
          }
        }
        break;
      case 214280820:
        if (str.equals("isIgnoringBattery")) {
          Object systemService = activity.getSystemService("power");
          // Asks PowerManager whether this package is exempt from battery optimisation. A missing
          // power service would throw out of the handler.
          result.success(Boolean.valueOf(((PowerManager) systemService).isIgnoringBatteryOptimizations(activity.getPackageName())));
          return;
        }
        break;
      case 412015810:
        if (str.equals("installedIconsRoot")) {
          IconQueryTask task = new IconQueryTask(activity, 0);
          MainActivity.runAsync(result, task);
          return;
        }
        break;
      case 429860492:
        if (str.equals("powerState")) {
          Object systemService = activity.getSystemService("power");
          PowerManager pm = (PowerManager) systemService;
          // Registering a null receiver for the sticky battery broadcast only returns the last
          // battery intent, without subscribing to later ones.
          Intent batteryStatus = activity.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
          int level = batteryStatus != null ? batteryStatus.getIntExtra("level", -1) : -1;
          int scale = batteryStatus != null ? batteryStatus.getIntExtra("scale", -1) : -1;
          // percent stays 100 when level or scale is unknown. Otherwise level 45 with scale 50
          // gives 4500 / 50 = 90.
          int percent = 100;
          if (level >= 0 && scale > 0) {
            percent = (level * 100) / scale;
          }
          int status = batteryStatus != null ? batteryStatus.getIntExtra("status", -1) : -1;
          boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
          NamedValue[] entries = new NamedValue[3];
          entries[0] = new NamedValue("level", Integer.valueOf(percent));
          entries[1] = new NamedValue("charging", Boolean.valueOf(charging));
          // powerSave reports whether the device is currently in battery saver mode.
          entries[2] = new NamedValue("powerSave", Boolean.valueOf(pm.isPowerSaveMode()));
          result.success(MapUtils.mapOf(entries));
          return;
        }
        break;
      case 478324076:
        if (str.equals("pkgVersion")) {
          // A missing package name and a package that is not installed both reply with an empty
          // string, as does a null versionName.
          String packageName = (String) call.argument("package");
          if (packageName == null) {
            packageName = "";
          }
          String version = "";
          if (packageName.length() != 0) {
            try {
              String versionName = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
              if (versionName != null) {
                version = versionName;
              }
            }
            catch (Exception ignored) {
            }
          }
          result.success(version);
          return;
        }
        break;
      case 507765350:
        if (str.equals("stopKeepAlive")) {
          try {
            // Stopping is best effort, and the reply is always true whether or not the service was
            // running.
            activity.stopService(new Intent(activity, DownloadService.class));
          }
          catch (Exception ignored) {
          }
          result.success(Boolean.valueOf(true));
          return;
        }
        break;
      case 553440171:
        if (str.equals("canInstall")) {
          // Reports whether this app may currently request package installs.
          result.success(activity.getPackageManager().canRequestPackageInstalls());
          return;
        }
        break;
      case 696887964:
        if (str.equals("hasRoot")) {
          IconQueryTask task = new IconQueryTask(activity, 3);
          MainActivity.runAsync(result, task);
          return;
        }
        break;
      case 900412033:
        if (str.equals("installApk")) {
          // The map from activity.installApk is returned unchanged, and a null path is passed
          // straight through.
          result.success(activity.installApk((String) call.argument("path")));
          return;
        }
        break;
      case 1070460688:
        if (str.equals("isVpnActive")) {
          // Scans all networks, not just the active one, and stops at the first with VPN
          // transport. Errors leave the answer false.
          boolean vpnActive = false;
          try {
            Object systemService = activity.getSystemService("connectivity");
            ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
            Network[] allNetworks = connectivityManager.getAllNetworks();
            for (Network network : allNetworks) {
              NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
              if (networkCapabilities != null ? networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) : false) {
                vpnActive = true;
                break;
              }
            }
          }
          catch (Exception ignored) {
          }
          result.success(vpnActive);
          return;
        }
        break;
      case 1140962753:
        if (str.equals("openDownloads")) {
          boolean opened = true;
          try {
            // Opens the system downloads view as a new task. The reply is false only when starting
            // it throws.
            Intent intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
          }
          catch (Exception ignored) {
            opened = false;
          }
          result.success(opened);
          return;
        }
        break;
      case 2142969362:
        if (str.equals("installApks")) {
          // A missing path becomes an empty string before reaching the 2 variant of
          // ApksInstallTask.
          String path = (String) call.argument("path");
          if (path == null) {
            path = "";
          }
          ApksInstallTask task = new ApksInstallTask(activity, path, 2);
          MainActivity.runAsync(result, task);
          return;
        }
        break;
    }
    // Reached when no case matched, including a hash match whose equals test failed.
    result.notImplemented();
  }

  /**
   * Entry point for every call on the channel. The kind fixed at construction decides which set of
   * method names is understood.
   */
  @Override
  public final void onCall(PendingEventQueue call, MethodResult result) {
    switch (this.kind) {
      case 0:
        handleCall(call, result);
        return;
      case 1: {
        MainActivity activity = this.activity;
        switch (call.method) {
          case "log":
            // log replies at once with the text read by AesKeyHolder.INSTANCE.readLog.
            result.success(AesKeyHolder.INSTANCE.readLog());
            return;
          case "stop": {
            // stop needs no activity. The ProxyStopTask and the result go together to
            // MainActivity.runAsync.
            ProxyStopTask task = new ProxyStopTask(2);
            MainActivity.runAsync(result, task);
            return;
          }
          case "start": {
            // A missing config becomes empty, workDir defaults to the cache directory's absolute
            // path and port to 7891 before the start task runs.
            String config = (String) call.argument("config");
            if (config == null) {
              config = "";
            }
            String workDir = (String) call.argument("workDir");
            if (workDir == null) {
              workDir = activity.getCacheDir().getAbsolutePath();
            }
            Integer port = (Integer) call.argument("port");
            int portNumber = port != null ? port.intValue() : 7891;
            ProxyStartTask task = new ProxyStartTask(activity, config, workDir, portNumber);
            MainActivity.runAsync(result, task);
            return;
          }
          case "version": {
            // version and clearSub below reuse IconQueryTask with variants 5 and 4, and the
            // replies come from MainActivity.runAsync.
            IconQueryTask task = new IconQueryTask(activity, 5);
            MainActivity.runAsync(result, task);
            return;
          }
          case "clearSub": {
            IconQueryTask task = new IconQueryTask(activity, 4);
            MainActivity.runAsync(result, task);
            return;
          }
          case "isRunning": {
            boolean running = false;
            // Reads AesKeyHolder.process while holding the AesKeyHolder.INSTANCE monitor. running
            // is true only for a non-null process that is still alive.
            synchronized (AesKeyHolder.INSTANCE) {
              Process process = AesKeyHolder.process;
              if (process != null && process.isAlive()) {
                running = true;
              }
            }
            result.success(running);
            return;
          }
          case "saveSub": {
            String url = (String) call.argument("url");
            if (url == null) {
              url = "";
            }
            // saveSub reuses ApksInstallTask with variant 1 and passes the url, which is empty
            // when the argument is absent.
            ApksInstallTask task = new ApksInstallTask(activity, url, 1);
            MainActivity.runAsync(result, task);
            return;
          }
          case "decryptSub": {
            String blob = (String) call.argument("blob");
            String url = null;
            Map map;
            // A non-empty blob argument is refused with ok false. Only the copy stored on the
            // device is ever decrypted.
            if (blob != null && blob.length() != 0) {
              NamedValue failed = new NamedValue("ok", false);
              NamedValue reason = new NamedValue("reason", "不支持直接传入密文");
              map = MapUtils.mapOf(failed, reason);
            }
            else {
              try {
                // Reads sub_v2 from the yzw_proxy_store preferences, Base64-decodes it, splits off
                // the nonce and decrypts the rest with AES-GCM under AesKeyHolder.getKey.
                String stored = activity.getSharedPreferences("yzw_proxy_store", Context.MODE_PRIVATE).getString("sub_v2", null);
                if (stored != null && stored.length() != 0) {
                  byte[] decode = Base64.decode(stored, Base64.DEFAULT);
                  // the first 12 bytes are the GCM nonce, the rest is the ciphertext
                  ArrayChecks.checkRange(12, decode.length);
                  byte[] nonce = Arrays.copyOfRange(decode, 0, 12);
                  int length = decode.length;
                  ArrayChecks.checkRange(length, decode.length);
                  byte[] cipherText = Arrays.copyOfRange(decode, 12, length);
                  Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                  // With a 128-bit tag, a changed blob or a wrong key makes doFinal throw instead
                  // of returning garbage.
                  cipher.init(Cipher.DECRYPT_MODE, AesKeyHolder.getKey(), new GCMParameterSpec(128, nonce));
                  byte[] plainText = cipher.doFinal(cipherText);
                  String decrypted = new String(plainText, CharsetConstants.DEFAULT_CHARSET);
                  // A blank plaintext is treated the same as having no stored subscription.
                  if (!StringUtils.isBlank(decrypted)) {
                    url = decrypted;
                  }
                }
              }
              catch (Exception ignored) {
              }
              // Any decode or decryption error leaves url null, so the call reports ok false with
              // a reason rather than raising.
              if (url != null) {
                NamedValue ok = new NamedValue("ok", true);
                NamedValue urlEntry = new NamedValue("url", url);
                NamedValue source = new NamedValue("source", "device");
                map = MapUtils.mapOf(ok, urlEntry, source);
              }
              else {
                NamedValue failed = new NamedValue("ok", false);
                NamedValue reason = new NamedValue("reason", "本机没有订阅");
                map = MapUtils.mapOf(failed, reason);
              }
            }
            result.success(map);
            return;
          }
          default:
            break;
        }
        result.notImplemented();
        return;
      }
      default: {
        // Any kind other than 0 or 1 serves display calls: info, setHz and chooseMax.
        MainActivity activity = this.activity;
        String method = call.method;
        int hashCode = method.hashCode();
        // Each hash test is paired with an equals check on the name it guards, so only the exact
        // names run. Everything else falls to notImplemented.
        if (hashCode != 3237038) {
          if (hashCode != 109327636) {
            if (hashCode == 1035103181 && method.equals("chooseMax")) {
              // chooseMax saves 0 as the refresh-rate preference and passes 0.0f to
              // selectRefreshRate. The reply is whatever that call returns.
              activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE).edit().putInt(activity.refreshRateKey, 0).apply();
              result.success(activity.selectRefreshRate(0.0f));
              return;
            }
          }
          else if (method.equals("setHz")) {
            Double hz = (Double) call.argument("hz");
            // A missing hz argument counts as 60. The double is narrowed to float.
            float floatValue = (float) (hz != null ? hz.doubleValue() : 60.0);
            SharedPreferences.Editor editor = activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE).edit();
            String refreshRateKey = activity.refreshRateKey;
            if (!Float.isNaN(floatValue)) {
              // The preference keeps the rounded rate, so 90.4 is saved as 90, while
              // selectRefreshRate receives the unrounded 90.4f.
              editor.putInt(refreshRateKey, Math.round(floatValue)).apply();
              result.success(activity.selectRefreshRate(floatValue));
              return;
            }
            // NaN cannot be rounded to an int, so instead of saving, this path calls
            // ErrorUtils.fail with a message.
            ErrorUtils.fail("Cannot round NaN value.");
            return;
          }
        }
        else if (method.equals("info")) {
          Display display = null;
          try {
            // Any failure to get the window service leaves display null, and the call then replies
            // null.
            Object systemService = activity.getSystemService("window");
            display = ((WindowManager) systemService).getDefaultDisplay();
          }
          catch (Exception unused) {
          }
          if (display == null) {
            result.success(null);
            return;
          }
          // current is the display's present refresh rate, widened to a double.
          NamedValue current = new NamedValue("current", Double.valueOf(display.getRefreshRate()));
          Display.Mode[] supportedModes = display.getSupportedModes();
          // Each supported mode becomes a map of id, physical width, physical height and refresh
          // rate. For example, a 1080 by 2400 mode at 120 Hz gives width 1080, height 2400 and hz
          // 120.0.
          ArrayList arrayList = new ArrayList(supportedModes.length);
          for (Display.Mode mode : supportedModes) {
            NamedValue[] entries = new NamedValue[4];
            entries[0] = new NamedValue("id", Integer.valueOf(mode.getModeId()));
            entries[1] = new NamedValue("width", Integer.valueOf(mode.getPhysicalWidth()));
            entries[2] = new NamedValue("height", Integer.valueOf(mode.getPhysicalHeight()));
            entries[3] = new NamedValue("hz", Double.valueOf(mode.getRefreshRate()));
            arrayList.add(MapUtils.mapOf(entries));
          }
          NamedValue modes = new NamedValue("modes", arrayList);
          // The reply pairs the current rate with the list of modes, in the order
          // getSupportedModes returned them.
          result.success(MapUtils.mapOf(current, modes));
          return;
        }
        result.notImplemented();
        return;
      }
    }
  }

  // Rethrows a checked exception without declaring or wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original throwable leaves unchanged. The
    // RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }
}
