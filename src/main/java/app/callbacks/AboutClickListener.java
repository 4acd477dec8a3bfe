/*
 * Handles the about screen's buttons: action 0 closes it, and any other action opens a mail
 * composer addressed to the email from resources.
 */
package app.callbacks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.AboutActivity;

/**
 * 关于页面的返回与发送邮件点击监听类
 */
public final class AboutClickListener implements View.OnClickListener {
	public final int action;
	public final AboutActivity activity;
	public AboutClickListener(AboutActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}
	@Override
	public final void onClick(View view) {
		switch (action) {
		case 0:
			activity.finish();
			return;
		default:
			String email = activity.getString(R.string.profile_about_email_text);
			try {
				// SENDTO with a mailto URI reaches only apps that handle mailto links. When none
				// is installed, ActivityNotFoundException is caught and a short toast is shown
				// instead.
				Intent intent = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("mailto:" + email));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, R.string.profile_about_no_mail_app,
						Toast.LENGTH_SHORT).show();
			}
			return;
		}
	}
}
