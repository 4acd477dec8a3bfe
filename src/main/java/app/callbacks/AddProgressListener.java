package app.callbacks;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zalreto.zalreto.net.Models;
import com.zalreto.zalreto.ui.HomeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AddProgressListener implements View.OnClickListener { public final HomeActivity activity; public final AlertDialog dialog; public final EditText input; public final Models.TodoItem todo; public AddProgressListener(HomeActivity activity, AlertDialog dialog, EditText input, Models.TodoItem todo) { this.activity = activity; this.dialog = dialog; this.input = input; this.todo = todo; } public void onClick(View v) { String newContent = input.getText().toString().trim(); if (TextUtils.isEmpty(newContent)) { dialog.dismiss(); return; } String now = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)).format(new Date()); String current = todo.progress != null ? todo.progress : ""; String updated = TextUtils.isEmpty(current) ? (newContent + " " + now) : current + "\n" + newContent + " " + now; dialog.dismiss(); (new Thread(new TodoProgressUpdateTask(activity, todo, updated, input))).start(); } }
