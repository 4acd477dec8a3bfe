/*
 * Shows the About screen. The back button closes it, the app description is filled with a fixed
 * version string, tapping the email line opens a mail composer, and the website text responds to
 * link taps.
 */
package com.zalreto.zalreto.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalreto.zalreto.R;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.tvAboutApp)).setText(
                getString(R.string.profile_about_app, "2.2.87"));

        findViewById(R.id.tvAboutEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMailClient();
            }
        });

        TextView tvWebsite = findViewById(R.id.tvAboutWebsite);
        // LinkMovementMethod makes the link spans in the website text clickable.
        tvWebsite.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens a mail app through a mailto SENDTO intent addressed to the email in the string
     * resource. If no app can handle it, a short toast says so instead of crashing.
     */
    private void openMailClient() {
        String mailto = getString(R.string.profile_about_email_text);
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailto));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.profile_about_no_mail_app, Toast.LENGTH_SHORT).show();
        }
    }
}
