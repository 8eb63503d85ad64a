package com.pelvorio.kuaima.control;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopAppService;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.device.input.ScannerControl;
import com.pelvorio.comm.service.Log;
import com.pelvorio.comm.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Handles notification events from packages in listen_packages and, in background mode, key events
 * from input devices. Each instance publishes itself as KuaimaBaseApplication.theService.
 */
public class KuaimaService extends ShopAppService {

    MediaPlayer mediaPlayer = null;
    PowerManager.WakeLock wakeLock;

    public static final String CHANNEL_ID_STRING =  "kuaimashouyin";

    @Override
    public void onCreate() {
        super.onCreate();

        // Published first, so code reaching the service through KuaimaBaseApplication.theService
        // sees this instance before the rest of setup runs.
        KuaimaBaseApplication.theService = this;

        Logger.app_log("service start");

        if(NetApp.theOne.isForegroundService()) {
            setForeground(CHANNEL_ID_STRING);
        }

        // The partial wake lock keeps the CPU running with the screen off. It has no timeout and
        // is held until onDestroy releases it.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, KuaimaService.class.getName());
        wakeLock.acquire();

        // Player setup writes a temp file and prepares synchronously, so it runs off the main
        // thread. The spoken message follows whether or not the player started.
        Thread background = new Thread(new Runnable() {
            @Override
            public void run() {
                if(!createLoopPlayer()) {  //循环播放以保持后台运行
                    Logger.app_log("loop play failed!");
                }
                KuaimaBaseApplication.theOne.speak("后台收银已开启！");
            }
        });
        background.start();
    }

    /**
     * Builds and starts the looping player at most once, and returns true at once if one exists.
     * On any exception it returns false but leaves mediaPlayer set, so a later call returns true
     * without a new attempt.
     */
    boolean createLoopPlayer() {
        if(mediaPlayer != null) {
            return true;
        }
        mediaPlayer = new MediaPlayer();
        FileInputStream fis = null;
        try {
            String encodeContent;
            byte output[];
            encodeContent = "AAAAGGZ0eXBtcDQyAAAAAG1wNDFpc29tAAAAKHV1aWRcpwj7Mo5CBahhZQ7KCpWWAAAADDEwLjAuMTgzNjMuMAAAAG5tZGF0AAAAAAAAABAnDEMgBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBAIBDSX5AAAAAAAAB9Pp9Pp9Pp9Pp9Pp9Pp9Pp9Pp9Pp9Pp9Pp9AAAC/m1vb3YAAABsbXZoZAAAAADeilCc3opQnAAAu4AAAAIRAAEAAAEAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAMAAAHBdHJhawAAAFx0a2hkAAAAAd6KUJzeilCcAAAAAgAAAAAAAAIRAAAAAAAAAAAAAAAAAQAAAAABAAAAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAAQAAAAAAAAAAAAAAAAAABXW1kaWEAAAAgbWRoZAAAAADeilCc3opQnAAAu4AAAAIRVcQAAAAAAC1oZGxyAAAAAAAAAABzb3VuAAAAAAAAAAAAAAAAU291bmRIYW5kbGVyAAAAAQhtaW5mAAAAEHNtaGQAAAAAAAAAAAAAACRkaW5mAAAAHGRyZWYAAAAAAAAAAQAAAAx1cmwgAAAAAQAAAMxzdGJsAAAAZHN0c2QAAAAAAAAAAQAAAFRtcDRhAAAAAAAAAAEAAAAAAAAAAAACABAAAAAAu4AAAAAAADBlc2RzAAAAAAOAgIAfAAAABICAgBRAFQAGAAACM2gAAjNoBYCAgAIRkAYBAgAAABhzdHRzAAAAAAAAAAEAAAABAAACEQAAABxzdHNjAAAAAAAAAAEAAAABAAAAAQAAAAEAAAAYc3RzegAAAAAAAAAAAAAAAQAAAF4AAAAUc3RjbwAAAAAAAAABAAAAUAAAAMl1ZHRhAAAAkG1ldGEAAAAAAAAAIWhkbHIAAAAAAAAAAG1kaXIAAAAAAAAAAAAAAAAAAAAAY2lsc3QAAAAeqW5hbQAAABZkYXRhAAAAAQAAAADlvZXpn7MAAAAcqWRheQAAABRkYXRhAAAAAQAAAAAyMDIyAAAAIWFBUlQAAAAZZGF0YQAAAAEAAAAA5b2V6Z+z5py6AAAAMVh0cmEAAAApAAAAD1dNL0VuY29kaW5nVGltZQAAAAEAAAAOABUA2rD/dVfYAQ==";
            output = Base64.decode(encodeContent, Base64.DEFAULT);
            // The decoded bytes go to a temp file because the player is fed a file descriptor. The
            // file is removed only at process exit.
            File sound = File.createTempFile("sound", ".mp3");
            sound.deleteOnExit();
            FileOutputStream fileOutputStream = new FileOutputStream(sound);
            fileOutputStream.write(output);
            fileOutputStream.close();
            fis = new FileInputStream(sound);
            mediaPlayer.setDataSource(fis.getFD());
            // Looping is set before prepare and start, so playback never ends on its own.
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mediaPlayer != null) {
            mediaPlayer.stop();
            // Clearing the field lets a later createLoopPlayer build a new player.
            mediaPlayer = null;
        }

        if(wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        Logger.app_log("kuaima service destroy");
    }

    @Override
    protected void showNewMessages(Bundle bundle) {
    }

    @Override
    protected void onNotificationStateChanged(AccessibilityEvent event) {
        super.onNotificationStateChanged(event);

        // 通知 ---------------------- ---------------------- ---------------------- ----------------------
        if(KuaimaBaseApplication.theOne == null) {
            Logger.app_log("kuaima app has exit");
            stopSelf();
            return;
        }

        CharSequence chars = event.getPackageName();
        if(chars == null) {
            return;
        }

        String pkg_name = chars.toString();
        // Events from packages outside listen_packages are dropped without logging.
        if (!KuaimaBaseApplication.theOne.listen_packages.has(pkg_name)) {
            return; // not a target package
        }

        Notification notification;
        Parcelable parcelable = event.getParcelableData();
        if (parcelable instanceof Notification) {
            notification = (Notification) parcelable;
        } else {
            com.pelvorio.comm.service.Log.e("通知无数据：" + pkg_name);
            return;
        }

        List<CharSequence> strings = null;

        // On KitKat and later, every non-empty extras value is collected as text in key-set order,
        // including the toString of non-text values. On older releases the event text is used
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            strings = new ArrayList<>();
            Bundle bundle = notification.extras;
            if(bundle == null) return;
            Set<String> sets = bundle.keySet();
            for(String key : sets) {
                Object obj = bundle.get(key);
                if(obj != null && !obj.toString().isEmpty()) {
                    strings.add(obj.toString());
                }
            }

            // getChannelId needs Android O. A notification with no usable extras on a channel with
            // this prefix is not read. Its content intent is fired instead and handling ends.
            if (strings.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = notification.getChannelId();
                if (channelId.startsWith("com.huawei.android.pushagent")) {//华为云推送
                    PendingIntent pendingIntent = notification.contentIntent;
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        } else {
            strings = event.getText();
        }

        // Null or empty text is announced by voice and logged rather than forwarded.
        if (strings != null && !strings.isEmpty()) {
            KuaimaBaseApplication.theOne.onAppNotify(strings, pkg_name);
        } else {
            KuaimaBaseApplication.theOne.speak("通知读取失败：" + pkg_name);
            com.pelvorio.comm.service.Log.e("通知读取失败：" + pkg_name);
        }
    }

    InputDeviceListener inputListener = new InputDeviceListener() {
        @Override
        protected boolean onBarcodeScanned(ScannerControl sc, final String code) {
            // Each scan is handled on a new thread, so the key-event path returns at once. The
            // scan is always reported as consumed.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    KuaimaBaseApplication.theOne.onBarcodeScanned(sc, code);
                }
            };
            Thread theadUpload = new Thread(runnable);
            theadUpload.start();
            return true;
        }

        @Override
        protected boolean isDoubleClickEnable() {
            return KuaimaBaseApplication.theOne.isDoubleClickEnable();
        }

        @Override
        protected void onKeyboardCommand(final InputDeviceListener.KEYBOARD_CMD_TYPE type, final String code) {
            // Runs on a new thread for the same reason as scans; events may therefore be handled
            // out of order.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    KuaimaBaseApplication.theOne.onKeyboardCommand(type, code);
                }
            };
            Thread theadUpload = new Thread(runnable);
            theadUpload.start();
        }
    };

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Input devices are intercepted only in background mode. Unconsumed events fall through to
        // the superclass.
        if(ShopApplication.isInBackgroundMode()) {
            if(inputListener.doEvent(event)) {
                return true;
            }
        }
        return super.onKeyEvent(event);
    }
}
