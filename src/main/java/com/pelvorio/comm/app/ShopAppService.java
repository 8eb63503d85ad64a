package com.pelvorio.comm.app;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.pelvorio.comm.service.Constants;

/**
 * Background service of the app. It is also the accessibility service that gets notification
 * events and, when enabled, key events. Started with "new_message", it shows the new messages.
 * Its end lets the app end its process (NetApp.onServiceDestroy).
 */
public abstract class ShopAppService extends AccessibilityService {
    private static final int FOREGROUND_ID = 1000;

    protected abstract void showNewMessages(Bundle bundle);

    protected void onNotificationStateChanged(AccessibilityEvent event) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Constants.ACTION_NEW_MESSAGE.equals(intent.getAction()))
            showNewMessages(intent.getExtras());
        return START_STICKY;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED)
            onNotificationStateChanged(event);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (NetApp.theOne != null)
            NetApp.theOne.onServiceDestroy();
    }

    /**
     * Runs the service in the foreground with a notification on the given channel.
     */
    protected void setForeground(String channelId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, channelId);
        } else
            builder = new Notification.Builder(this);
        builder.setSmallIcon(((ShopApplication) NetApp.theOne).getNotifyIcon())
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(true);
        startForeground(FOREGROUND_ID, builder.build());
    }

    /**
     * True when accessibility is on and cls is among the enabled accessibility services.
     */
    public static boolean isAccessibilitySettingsOn(Context context, Class<?> cls) {
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1)
            return false;
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null)
            return false;
        ComponentName name = new ComponentName(context, cls);
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        for (String service : splitter) {
            if (service.equalsIgnoreCase(name.flattenToString()) || service.equalsIgnoreCase(name.flattenToShortString()))
                return true;
        }
        return false;
    }
}
