/*
 * Reacts to the float-ball switch, for one of two owners chosen by mode: 0 means target is a
 * FloatBallController whose host is an Activity, and any other value means target is a
 * ProfileActivity. Switching on first saves the enabled flag. It then starts the ball if overlay
 * permission is granted, or else sends the user to the system overlay-permission screen. Switching
 * off saves the disabled flag and stops FloatBallService.
 */
package app.events;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.overlay.MiscUtil;
import app.settings.FloatBallController;
import com.zalreto.zalreto.floatball.FloatBallService;
import com.zalreto.zalreto.ui.ProfileActivity;

public final class OverlayToggleListener implements CompoundButton.OnCheckedChangeListener {

	public final int mode;
	/**
	 * Its runtime type must match mode, because each branch casts it without a check; a mismatch
	 * throws ClassCastException.
	 */
	public final Object target; // FloatBallController or ProfileActivity

	public OverlayToggleListener(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (mode) {
		case 0: {
			FloatBallController ctrl = (FloatBallController) target;
			// The flag is saved before the permission check, so it stays on even when the user is
			// sent to settings instead of the ball starting.
			if (isChecked) {
				MiscUtil.setFloatBallEnabled((Activity) ctrl.host, true);
				if (Settings.canDrawOverlays((Activity) ctrl.host)) {
					ctrl.startFloatBall();
				} else {
					try {
						// The package: URI opens this app's own entry. If no activity handles it,
						// the plain action is tried, and a toast appears only when both fail.
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + ((Activity) ctrl.host).getPackageName()));
						((Activity) ctrl.host).startActivity(intent);
					} catch (Exception e) {
						try {
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
							((Activity) ctrl.host).startActivity(intent);
						} catch (Exception ex) {
							Toast.makeText((Activity) ctrl.host, "无法打开悬浮窗权限设置", Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else {
				MiscUtil.setFloatBallEnabled((Activity) ctrl.host, false);
				((Activity) ctrl.host).stopService(new Intent((Activity) ctrl.host, FloatBallService.class));
			}
			break;
		}
		default: {
			ProfileActivity pa = (ProfileActivity) target;
			if (isChecked) {
				MiscUtil.setFloatBallEnabled(pa, true);
				if (android.provider.Settings.canDrawOverlays(pa)) {
					try {
						pa.startService(new Intent(pa, FloatBallService.class));
					} catch (Exception e) {
						Toast.makeText(pa, "悬浮球启动失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					try {
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + pa.getPackageName()));
						pa.startActivity(intent);
					} catch (Exception e) {
						try {
							Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
							pa.startActivity(intent);
						} catch (Exception ex) {
							Toast.makeText(pa, "无法打开悬浮窗权限设置", Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else {
				MiscUtil.setFloatBallEnabled(pa, false);
				pa.stopService(new Intent(pa, FloatBallService.class));
			}
			break;
		}
	}

}

}
