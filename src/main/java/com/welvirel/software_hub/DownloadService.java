/*
 * Keeps a download running as a foreground service. Each start command takes optional "title" and
 * "text" extras and posts an ongoing, silent notification on a low-importance channel. The first
 * start also acquires a partial CPU wake lock, which onDestroy releases. The service cannot be
 * bound, and START_NOT_STICKY means the system does not recreate it after killing it.
 */
package com.welvirel.software_hub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

public final class DownloadService extends Service {

	public static final int NONE = 0;

	/**
	 * Null until the first onStartCommand creates it, so later commands neither create nor
	 * re-acquire a lock; onDestroy nulls it again after release.
	 */
	public PowerManager.WakeLock wakeLock;

	/** 通知标题：可由启动 intent 的 "title" 覆盖。 */
	public String title = "正在下载";

	/** 通知正文：可由启动 intent 的 "text" 覆盖。 */
	public String text = "";

	public DownloadService() {
		// 创建主线程 Handler（实例未保存）
		new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		try {
			if (wakeLock != null) {
				wakeLock.release();
			}
		} catch (Exception e) {
		}
		wakeLock = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent or a missing extra keeps the previous value, so a later command can update
		// one string on its own.
		if (intent != null) {
			var title = intent.getStringExtra("title");
			if (title != null) {
				this.title = title;
			}
		}

		if (intent != null) {
			var text = intent.getStringExtra("text");
			if (text != null) {
				this.text = text;
			}
		}

		// Android 8+：必须先创建通知通道
		var nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm.getNotificationChannel("yzw_download") == null) {
			var ch = new NotificationChannel("yzw_download", "下载",
					NotificationManager.IMPORTANCE_LOW);
			ch.setShowBadge(false);
			nm.createNotificationChannel(ch);
		}

		// 点击通知：回到主界面（用于从后台回到 app）
		PendingIntent pi = null;
		Intent li = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (li != null) {
			pi = PendingIntent.getActivity(this, 0, li, PendingIntent.FLAG_IMMUTABLE
					| PendingIntent.FLAG_UPDATE_CURRENT);
		}
		var b = new Notification.Builder(this, "yzw_download")
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)              // 不可滑动清除
				.setOnlyAlertOnce(true)        // 更新通知：避免每次都响铃/振动（静默更新）
				.setShowWhen(false);
		if (pi != null) {
			b.setContentIntent(pi);
		}

		var n = b.build();

		// Every command posts under the same id, so the notification is replaced in place rather
		// than duplicated, and setOnlyAlertOnce keeps the replacement silent.
		startForeground(1001, n);

		// WakeLock：保持 CPU 不睡眠，最长 30 分钟
		try {
			if (wakeLock == null) {
				var pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// 只保留 CPU，避免把屏幕点亮导致耗电
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"yzw:download");
				wakeLock.setReferenceCounted(false);
				// 30 * 60 * 1000 = 1,800,000 ms, so the lock times out on its own after 30 minutes
				// even if onDestroy never runs. Because it is not reference-counted, a single
				// release frees it.
				wakeLock.acquire(30 * 60 * 1000L);
			}
		} catch (Exception e) {
		}

		// 返回 START_NOT_STICKY
		return START_NOT_STICKY;
	}
}
