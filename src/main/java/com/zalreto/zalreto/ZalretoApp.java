/*
 * Sets up process-wide state when the app starts. It stores the application context in a static
 * field that other classes read, including DataContract. It installs a crash handler and creates
 * the default notification channel on Android O and later. It then either defers to safe mode or
 * starts the floating-ball service.
 */
package com.zalreto.zalreto;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.zalreto.zalreto.floatball.FloatBallService;

import app.crash.CrashHandler;
import app.crash.DispatchRunnable;
import notification.NotificationChannels;
import app.overlay.MiscUtil;

public class ZalretoApp extends Application {

    /**
     * Null until onCreate runs; DataContract.load treats null as the signal to use its built-in
     * contract.
     */
    public static Context appContext;

    @Override
    public final void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is wrapped rather than discarded, and it is installed first
        // so exceptions from the rest of onCreate also reach it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(defaultHandler));

        // 应用启动时创建默认通知渠道
        // Channels exist only from API 26. Sound, lights and vibration must be set before
        // createNotificationChannel, because the app cannot change them once the channel is
        // registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                android.app.NotificationChannel channel = NotificationChannels.createDefaultChannel();
                NotificationChannels.applyDefaults(channel);
                channel.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                NotificationChannels.applyLights(channel);
                // [延迟 0, 震动 400ms, 暂停 200ms, 震动 400ms]
                channel.setVibrationPattern(new long[]{0, 400, 200, 400});
                nm.createNotificationChannel(channel);
            }
        }

        // 安全模式：跳过悬浮球自动启动
        if (CrashHandler.isSafeMode(appContext)) {
            android.util.Log.w("ZalretoApp", "检测到安全模式：本次跳过悬浮球自动启动，稳定运行 60 秒后自动解除");
            // Returning here skips the float ball for this launch; a DispatchRunnable is posted to
            // the main looper 60 000 ms later.
            new Handler(Looper.getMainLooper()).postDelayed(new DispatchRunnable(0, this), 60000);
            return;
        }

        // 启动悬浮球
        if (MiscUtil.isFloatBallEnabled(appContext) && Settings.canDrawOverlays(appContext)) {
            try {
                startService(new Intent(appContext, FloatBallService.class));
            } catch (Exception e) {
                android.util.Log.w("ZalretoApp", "悬浮球服务启动失败", e);
            }
        }
    }

    public static Context getContext() {
        return appContext;
    }
}
