/*
 * Supplies admin feedback rows to a list. items holds MessageItem objects filled elsewhere, and
 * getView binds one item into a reused or newly inflated row. Each row shows the user, status,
 * contact, content, an optional reply and the time. Every bind gives the row a new rounded card
 * background in the current theme's colors.
 */
package app.callbacks;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalreto.zalreto.util.ThemeManager;
import graphics.DrawableFactory;
import com.zalreto.zalreto.R;
import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.AdminFeedbackActivity;

import java.util.ArrayList;

/**
 * 管理端反馈列表的 BaseAdapter 类
 */
public final class AdminFeedbackAdapter extends BaseAdapter {
	public final AdminFeedbackActivity activity;
	/**
	 * Raw list whose elements are all cast to MessageItem, so only that type may be added.
	 */
	public final ArrayList items = new ArrayList();

	public AdminFeedbackAdapter(AdminFeedbackActivity activity) { this.activity = activity; }

	@Override
	public final int getCount() { return items.size(); }
	@Override
	public final Object getItem(int p) { return (Models.MessageItem) items.get(p); }
	@Override
	public final long getItemId(int p) { return ((Models.MessageItem) items.get(p)).id; }

	@Override
	public final View getView(int p, View v, ViewGroup par) {
		AdminFeedbackActivity a = activity;
		// Convert views are reused when given. Every field below is reset on each bind, so a
		// reused row keeps no values from an earlier item.
		if (v == null) {
			v = a.getLayoutInflater().inflate(R.layout.item_admin_feedback, par, false);
		}
		Models.MessageItem msg = (Models.MessageItem) items.get(p);
		TextView tvFbUsername = (TextView) v.findViewById(R.id.tvFbUsername);
		TextView tvFbStatus = (TextView) v.findViewById(R.id.tvFbStatus);
		TextView tvFbContact = (TextView) v.findViewById(R.id.tvFbContact);
		TextView tvFbContent = (TextView) v.findViewById(R.id.tvFbContent);
		TextView tvFbReply = (TextView) v.findViewById(R.id.tvFbReply);
		TextView tvFbTime = (TextView) v.findViewById(R.id.tvFbTime);
		tvFbUsername.setText(TextUtils.isEmpty(msg.username) ? "-" : msg.username);

		// Compares the status with two fixed literals. Any other value, including null, gets the
		// pending text and red color.
		if ("\u5df2\u5904\u7406".equals(msg.status)) {
			tvFbStatus.setText(a.getString(R.string.feedback_status_processed));
			tvFbStatus.setTextColor(a.getColor(R.color.gray));
		} else if ("\u5904\u7406\u4e2d".equals(msg.status)) {
			tvFbStatus.setText(a.getString(R.string.admin_feedback_status_processing));
			// The middle status uses a fixed integer color rather than a color resource.
			tvFbStatus.setTextColor(-1662404);
		} else {
			tvFbStatus.setText(a.getString(R.string.feedback_status_pending));
			tvFbStatus.setTextColor(a.getColor(R.color.red));
		}

		// Joins contact name and contact with a separator literal when both exist. Only one shows
		// it alone, and neither gives a dash.
		StringBuilder contactBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(msg.contactName)) contactBuilder.append(msg.contactName);
		if (!TextUtils.isEmpty(msg.contact)) {
			if (contactBuilder.length() > 0) contactBuilder.append(" \u00b7 ");
			contactBuilder.append(msg.contact);
		}
		tvFbContact.setText(contactBuilder.length() > 0 ? contactBuilder.toString() : "-");

		tvFbContent.setText(TextUtils.isEmpty(msg.content) ? "-" : msg.content);
		// The reply view is hidden when there is no reply, so a reused row from a replied item
		// does not keep it visible.
		if (!TextUtils.isEmpty(msg.reply)) {
			tvFbReply.setText(a.getString(R.string.feedback_reply_prefix) + msg.reply);
			tvFbReply.setVisibility(View.VISIBLE);
		} else {
			tvFbReply.setVisibility(View.GONE);
		}
		tvFbTime.setText(TextUtils.isEmpty(msg.createdAt) ? "" : msg.createdAt);
		tvFbReply.setTextColor(ThemeManager.getTheme().accent);

		// 按主题边框色绘制白色圆角卡片背景
		ThemeManager.Theme colors = ThemeManager.getTheme();
		GradientDrawable bg = DrawableFactory.createGradient(GradientDrawable.RECTANGLE);
		// Radius 22 and stroke 1 are scaled by screen density, e.g. density 2.0 gives a 44 px
		// radius and a 2 px stroke.
		bg.setCornerRadius(Math.round(a.getResources().getDisplayMetrics().density * 22));
		bg.setColor(-1);
		bg.setStroke(Math.round(a.getResources().getDisplayMetrics().density * 1), colors.primaryBorder);
		v.setBackground(bg);
		return v;
	}
}
