/*
 * Reacts to PackageInstaller status broadcasts that carry the INSTALL_RESULT action. A
 * pending-confirmation status opens the system confirmation screen from the supplied intent,
 * success shows a toast, and every other status shows a failure toast.
 */
package com.welvirel.software_hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class InstallResultReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!("com.welvirel.software_hub.INSTALL_RESULT".equals(intent.getAction())))
			return;

		// 缺省值 -1 与 STATUS_PENDING_USER_ACTION 相同
		int status = intent.getIntExtra("android.content.pm.extra.STATUS",
				PackageInstaller.STATUS_PENDING_USER_ACTION);
		var msg = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
		var m = (msg != null) ? msg : "";

		switch (status) {
		case PackageInstaller.STATUS_PENDING_USER_ACTION:
			// 需要用户确认：拉起系统安装确认页
			var ui = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (ui != null) {
				// A receiver's context is not an activity, so starting an activity from it needs a
				// new task.
				ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(ui);
				} catch (Exception e) {
				}
			}
			break;

		case PackageInstaller.STATUS_SUCCESS:
			Toast.makeText(context, "安装完成", Toast.LENGTH_LONG).show();
			break;

		default:
			// With no message, status 4 becomes "安装失败：状态码 4".
			var text = "安装失败：" + (m.length() != 0 ? m : ("状态码 " + status));
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			break;
		}
	}
}
