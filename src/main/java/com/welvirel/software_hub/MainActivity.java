/*
 * Hosts three bridge channels and supplies helpers for APK metadata and icon extraction,
 * package-list parsing, refresh-rate selection and APK installation through a FileProvider URI.
 * parsePackageList calls getApkInfo for each line, and getApkInfo calls drawableToBase64 for the
 * icon, so one unreadable APK drops only its own entry. onCreate reads the render preferences
 * before super.onCreate, then applies the saved refresh-rate cap.
 */
package com.welvirel.software_hub;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import unnamed.BaseActivity;
import unnamed.BridgeHandler;
import unnamed.Checks;
import unnamed.MapUtils;
import unnamed.MethodResult;
import unnamed.NamedValue;
import unnamed.StringUtils;
import unnamed.Task;
import unnamed.TaskRunnable;

public final class MainActivity extends BaseActivity {

	public final String filesPath = "yzw/files";
	public final String proxyPath = "yzw/proxy";

	public final String prefsName = "yzw_render";
	public final int code = 0x1075;

	public final String hwRenderKey = "hw";

	public final String displayPath = "yzw/display";

	public final String refreshRateKey = "hz";

	/**
	 * Bitmap drawables supply their bitmap directly. Other drawables are drawn into a new
	 * ARGB_8888 bitmap at their intrinsic size, which is -1 for drawables without one; hence the
	 * clamp to 1, so such a drawable renders at 1x1 and is then scaled up.
	 */
	public static String drawableToBase64(Drawable d) {
		Bitmap src;

		if ((d instanceof BitmapDrawable) && (((BitmapDrawable) d).getBitmap() != null)) {
			src = ((BitmapDrawable) d).getBitmap();
		} else {
			int w;
			if (d.getIntrinsicWidth() < 1) {
				w = 1;
			} else {
				w = d.getIntrinsicWidth();
			}
			int h;
			if (d.getIntrinsicHeight() < 1) {
				h = 1;
			} else {
				h = d.getIntrinsicHeight();
			}
			var bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			var canvas = new Canvas(bmp);
			d.setBounds(0, 0, w, h);
			d.draw(canvas);

			src = bmp;
		}

		// -----------------------------
		// 缩放到 128x128
		// -----------------------------
		Bitmap outBmp;

		// Aspect ratio is not kept, so a 96x48 bitmap is stretched to 128x128.
		outBmp = Bitmap.createScaledBitmap(src, 128, 128, true);

		// -----------------------------
		// 输出 PNG，保证透明通道（JPEG 没有 alpha）
		// -----------------------------
		var bos = new java.io.ByteArrayOutputStream();
		outBmp.compress(Bitmap.CompressFormat.PNG, 100, bos);

		// -----------------------------
		// 转 Base64（不带换行）
		// -----------------------------
		var b = bos.toByteArray();
		var s = android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP);

		return s;
	}

	@Override
	public void configureChannels() {
		// The three handlers share this activity and differ only in their integer argument, one
		// per path.
		channels.put(filesPath, new BridgeHandler(this, 0));
		channels.put(proxyPath, new BridgeHandler(this, 1));
		channels.put(displayPath, new BridgeHandler(this, 2));
	}

	/**
	 * There is no pool or queue: each call gets its own new thread, so concurrent calls run in
	 * parallel.
	 */
	public static void runAsync(MethodResult r, Task b) {
		new Thread(new TaskRunnable(11, b, r)).start();
	}

	/**
	 * Returns null for a null or empty path, a missing file, an archive the package manager cannot
	 * parse, or one without application info. Otherwise it returns packageName, versionName,
	 * versionCode as a long, and icon only when loading the icon did not throw.
	 */
	public HashMap getApkInfo(String apkPath) {
		if (apkPath != null && (apkPath.length() != 0)) {
		} else {
			return null;
		}

		if ((!(new java.io.File(apkPath)).exists())) {
			return null;
		}
		var pm = getPackageManager();
		PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
		if (pi == null) {
			return null;
		}

		var ai = pi.applicationInfo;

		if (ai == null) {
			return null;
		} else {
			// APK 未安装：补齐 APK 路径，getApplicationIcon 才能读取其资源
			ai.sourceDir = apkPath;
			ai.publicSourceDir = apkPath;
		}

		// --- 信息 ---
		var resultMap = new HashMap();

		resultMap.put("packageName", pi.packageName);

		resultMap.put("versionName", pi.versionName);

		// The long version code holds versionCodeMajor in its upper 32 bits and versionCode in the
		// lower 32.
		resultMap.put("versionCode", pi.getLongVersionCode());

		// --- 图标 base64（128x128 PNG）---
		try {
			resultMap.put("icon",
					drawableToBase64(pm.getApplicationIcon(ai)));
		} catch (Exception f) {
		}

		return resultMap;
	}

	/**
	 * Considers only supported modes at the current physical resolution, so the resolution never
	 * changes. With same-size modes of 60, 90 and 120 Hz, maxHz 0 picks 120 and maxHz 90 picks 90.
	 * maxHz 30 finds no candidate and falls back to the lowest, 60. The choice becomes the
	 * window's preferred mode id and its rate is returned; 0.0 means no display was available.
	 */
	public double selectRefreshRate(float maxHz) {

		Display d = null;
		try {
			d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		} catch (Exception f) {
		}
		if (d == null) {
			return 0.0;
		}

		var curMode = d.getMode();

		var all = d.getSupportedModes();

		var sameResModes = new ArrayList<Display.Mode>();
		for (var m : all) {
			if ((m.getPhysicalWidth() == curMode.getPhysicalWidth())
					&& (m.getPhysicalHeight() == curMode.getPhysicalHeight())) {
				sameResModes.add(m);
			}
		}

		double refreshRate;
		if (sameResModes.isEmpty()) {
			// 未找到同分辨率候选：仅输出当前刷新率
			refreshRate = d.getRefreshRate();
		} else {

			Display.Mode selected = null;

			if (maxHz <= 0.0F) {
				// maxHz<=0：选择“同分辨率下最高刷新率”
				var best = sameResModes.iterator().next();
				for (var m : sameResModes) {
					if (best.getRefreshRate() < m.getRefreshRate()) {
						best = m;
					}
				}
				selected = best;
			} else {
				// maxHz>0：选择“同分辨率下 <= maxHz 的最高刷新率”
				var candidates = new ArrayList<Display.Mode>();
				for (var m : sameResModes) {
					// The 0.5 Hz slack admits modes reported slightly above the cap, such as 60.4
					// Hz for a cap of 60.
					if (m.getRefreshRate() <= maxHz+0.5F) {
						candidates.add(m);
					}
				}
				var best = candidates.isEmpty() ? null : candidates.iterator().next();
				if (best != null) {
					for (var m : candidates) {
						if (best.getRefreshRate() < m.getRefreshRate()) {
							best = m;
						}
					}
				}
				// 若没有任何 <= maxHz 的模式：选择“同分辨率下最低刷新率”
				if (best == null) {
					var worst = sameResModes.iterator().next();
					for (var m : sameResModes) {
						if (worst.getRefreshRate() > m.getRefreshRate()) {
							worst = m;
						}
					}
					best = worst;
				}
				selected = best;
			}

			if (selected != null) {
				try {
					var lp = getWindow().getAttributes();
					lp.preferredDisplayModeId = selected.getModeId();
					getWindow().setAttributes(lp);
					refreshRate = selected.getRefreshRate();
				} catch (Exception f) {
					// 任何异常兜底：输出当前刷新率
					refreshRate = d.getRefreshRate();
				}
			} else {
				// 若 selected 为空：兜底输出当前刷新率
				refreshRate = d.getRefreshRate();
			}
		}

		return refreshRate;
	}

	/**
	 * Returns, in input order, one map per distinct package whose line names a readable APK with
	 * an icon; the label is set to the package name itself.
	 */
	public ArrayList parsePackageList(String raw) {

		var result = new ArrayList();// ArrayList<Map<String,Object>> resultList
		var seen = new HashSet();// HashSet<String> seen

		// 按 "\n" 拆分为行
		String sep = "\n";
		List<String> lines;
		int idx = StringUtils.indexOf(0, raw, sep, false);
		if (idx != -1) {
			var parts = new ArrayList<String>(10);
			int start = 0;
			do {
				// Splitting "a\nb\n" yields "a", "b" and an empty last piece.
				parts.add(raw.subSequence(start, idx).toString());
				start = sep.length() + idx;
				idx = raw.indexOf(sep, start);
			} while (idx != -1);
			parts.add(raw.subSequence(start, raw.length()).toString());
			lines = parts;
		} else {
			lines = Checks.singletonList(raw);
		}

		for (String t : lines) {
			var line = StringUtils.trim(t).toString();
			if ((!(StringUtils.startsWith(line, "package:"))) || ((line.indexOf('=') >= 0) != true)) {
				continue;
			}

			// 格式：package:<apk 路径>=<包名>
			var content = line.substring(8);
			// Splits at the last '=': the path may hold '=', a package name never does.
			var eq = StringUtils.lastIndexOf(content, '=');
			var apkPath = content.substring(0, eq);
			var pkg = content.substring(eq + 1);

			if (pkg.length() == 0) {
				continue;
			}

			// seen.add(pkg)：已存在则 add 返回 false；true 才继续 add Info
			if ((!(seen.add(pkg)))) {
				continue;
			}

			try {
				var info = getApkInfo(apkPath);

				if (info == null) {
					continue;
				} else if ((info.get("icon") == null)) {
					continue;
				}

				result.add(MapUtils.mapOf(new NamedValue("package", pkg),
						new NamedValue("label", pkg),
						new NamedValue("icon", info.get("icon"))));
			} catch (Exception f) {
			}
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// SharedPreferences：保存渲染模式与刷新率偏好
		var prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		// ---- 软件渲染/硬件加速：默认硬件加速 ----
		if ((!(prefs.getBoolean(hwRenderKey, true)))) {
			// 通过 intent 参数启用软件渲染
			getIntent().putExtra("enable-software-rendering", true);
		}

		// Runs after the extra is added, so the intent already carries it when the superclass's
		// onCreate executes; the saved cap, widened from int to float, is applied only after this.
		super.onCreate(savedInstanceState);

		// ---- 屏幕刷新率：支持上限（默认 0=最高；>0 则 <=Hz）----
		selectRefreshRate(prefs.getInt(refreshRateKey, 0));
	}

	/**
	 * Returns a map of ok and reason; ok true means only that the installer screen was started,
	 * not that installation finished.
	 */
	public Map installApk(String path) {

		// path 为 null 或空串时返回失败
		if (path != null && (path.length() != 0)) {
		} else {
			return MapUtils.mapOf(new NamedValue("ok", false),
					new NamedValue("reason", "文件路径为空"));
		}

		var f = new java.io.File(path);
		if (!(f.exists())) {
			return MapUtils.mapOf(new NamedValue("ok", false),
					new NamedValue("reason", "文件不存在：" + path));
		}

		// 安装未知应用权限：未允许则只返回失败，不唤起设置页
		var pm = getPackageManager();
		// This is false unless the app declares REQUEST_INSTALL_PACKAGES and the user has allowed
		// it to install unknown apps.
		var canInstall = pm.canRequestPackageInstalls();
		if ((!(canInstall))) {
			return MapUtils.mapOf(new NamedValue("ok", false),
					new NamedValue("reason", "还没允许本应用「安装未知应用」"));
		}

		try {
			// getUriForFile throws if the file lies outside the provider's configured paths. That
			// failure, like any launch failure, returns ok false with the exception message.
			var uri = androidx.core.content.FileProvider.getUriForFile(this,
					getPackageName() + ".file_provider", f); // authority = 包名 + ".file_provider"

			var it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(uri, "application/vnd.android.package-archive");
			// Without this grant the installer could not read the content URI.
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(it);
			return MapUtils.mapOf(new NamedValue("ok", true), new NamedValue("reason", ""));
		} catch (Exception e) {
			var m = e.getMessage();

			return MapUtils.mapOf(new NamedValue("ok", false),
					new NamedValue("reason", (m != null) ? m : e.toString()));
		}
	}
}
