/*
 * Finishes a registration attempt on the UI thread: mode 0 reports success and returns to login,
 * and any other mode puts the form back into an editable state.
 */
package app.callbacks;

import android.content.Intent;
import android.widget.Toast;

import com.zalreto.zalreto.R;
import com.zalreto.zalreto.ui.MainActivity;
import com.zalreto.zalreto.ui.RegisterActivity;

/** ApiCallTask register result — mode 0 = success, otherwise cleanup */
public final class RegisterResultTask implements Runnable {
    public final int mode;
    public final ApiCallTask task;
    public RegisterResultTask(ApiCallTask task, int mode) { this.task = task; this.mode = mode; }
    public void run() {
        switch (mode) {
            case 0:
                ApiCallTask t = task;
                Toast.makeText((RegisterActivity)t.activity, "注册成功，请登录", Toast.LENGTH_SHORT).show();
                Intent i = new Intent((RegisterActivity)t.activity, MainActivity.class);
                // The registered username travels as the "username" extra. CLEAR_TOP with
                // SINGLE_TOP reuses an existing MainActivity and removes screens above it, and the
                // registration screen then finishes itself.
                i.putExtra("username", t.primary); i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ((RegisterActivity)t.activity).startActivity(i); ((RegisterActivity)t.activity).finish();
                break;
            // Resetting submitting and the button lets the user send the form again. The label is
            // restored from the register_button resource.
            default:
                ((RegisterActivity) task.activity).submitting = false;
                ((RegisterActivity) task.activity).registerButton.setEnabled(true);
                RegisterActivity activity = (RegisterActivity) task.activity;
                activity.registerButton.setText(activity.getString(R.string.register_button));
                break;
        }
    }
}
