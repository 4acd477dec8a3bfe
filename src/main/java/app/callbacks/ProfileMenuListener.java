/*
 * One click listener shared by the profile screen's menu entries; the int given to the constructor
 * picks the branch, and each branch calls back into the owning ProfileActivity. Most values just
 * open another screen. Others compose a mail, request image access before opening the picker, or
 * log out. Any value without its own case opens the admin or the regular feedback screen,
 * depending on SessionManager.isAdmin().
 */
package app.callbacks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.floatball.FloatBallService;
import com.zalreto.zalreto.net.ZalretoClient;
import com.zalreto.zalreto.ui.AccountManageActivity;
import com.zalreto.zalreto.ui.AdminFeedbackActivity;
import com.zalreto.zalreto.ui.FeedbackActivity;
import com.zalreto.zalreto.ui.GeneralSettingsActivity;
import com.zalreto.zalreto.ui.MainActivity;
import com.zalreto.zalreto.ui.NoticesActivity;
import com.zalreto.zalreto.ui.ProfileActivity;
import com.zalreto.zalreto.ui.PublishNoticeActivity;
import com.zalreto.zalreto.ui.RecycleActivity;
import com.zalreto.zalreto.ui.ResetPasswordActivity;
import com.zalreto.zalreto.ui.ThemePickerActivity;
import app.overlay.MiscUtil;
import app.theme.SessionManager;

public final class ProfileMenuListener implements View.OnClickListener { public final int action; public final ProfileActivity activity; public ProfileMenuListener(ProfileActivity activity, int action) { this.action = action; this.activity = activity; } public void onClick(View v) { switch(action) {
    case 0: activity.startActivity(new Intent(activity, RecycleActivity.class)); break;
    case 1: activity.startActivity(new Intent(activity, AccountManageActivity.class)); break;
    case 2:
        // The address comes from a string resource and goes into a mailto URI with ACTION_SENDTO,
        // so only apps that handle mailto links are offered.
        String email = activity.getString(R.string.profile_about_email_text);
        try
        {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no installed app can handle the intent, startActivity throws
            // ActivityNotFoundException and the catch shows a short toast instead of crashing.
            activity.startActivity(emailIntent);
        }
        catch (ActivityNotFoundException e) { Toast.makeText(activity, R.string.profile_about_no_mail_app, Toast.LENGTH_SHORT).show(); }
        break;
    // From API 33 image access is checked through READ_MEDIA_IMAGES; older versions check
    // READ_EXTERNAL_STORAGE. A result other than 0 (PERMISSION_GRANTED) requests the permission
    // with code 2001 and breaks, so the picker opens here only when the permission is already
    // held.
    case 3: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { if (activity.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) { activity.requestPermissions(new String[] { android.Manifest.permission.READ_MEDIA_IMAGES }, 2001); break; } }
        else if (activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { activity.requestPermissions(new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, 2001); break; } activity.launchGallery(); break;
    case 4: activity.finish(); break;
    case 5: activity.startActivity(new Intent(activity, NoticesActivity.class)); break;
    case 6: activity.startActivity(new Intent(activity, PublishNoticeActivity.class)); break;
    case 7: activity.startActivity(new Intent(activity, GeneralSettingsActivity.class)); break;
    case 8: activity.startActivity(new Intent(activity, ThemePickerActivity.class)); break;
    case 9: activity.startActivity(new Intent(activity, ResetPasswordActivity.class)); break;
    // Logout steps: stop the floating ball service, clear the avatar and the encrypted session,
    // set the client token to an empty string, then start MainActivity with NEW_TASK and
    // CLEAR_TASK so the old back stack is dropped and Back cannot return to signed-in screens.
    case 10: activity.stopService(new Intent(activity, FloatBallService.class)); MiscUtil.clearAvatar(); SessionManager.clearEncryptedSession(); ZalretoClient.getInstance().setToken(""); Intent intent = new Intent(activity, MainActivity.class); intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); activity.startActivity(intent); activity.finish(); break;
    // Reached by every action value without its own case, including negative ones.
    default: if (SessionManager.isAdmin()) activity.startActivity(new Intent(activity, AdminFeedbackActivity.class));
    else activity.startActivity(new Intent(activity, FeedbackActivity.class));
} } }
