/*
 * Process-wide crash handler. Each uncaught exception is written, with app and device details, to
 * a timestamped file in the cache's crash_log directory, then posted to the server before the app
 * exits. uploadLogToServer deletes nothing itself; callers delete a file only after the server
 * answers OK, so failed logs stay on disk for uploadLogs to resend later. init must run before the
 * other methods, since it sets the context used to find the cache directory.
 */
package com.pelvorio.comm.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.session.connection.HttpHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    public static final boolean DEBUG = true;
    private static CrashHandler sInstance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    private Context mContext;
    /**
     * Written into each crash dump; empty until other code sets it.
     */
    public static String account = "";

    public static CrashHandler getInstance() {
        return sInstance;
    }

    /**
     * 初始化方法
     */
    public void init(Context context) {
        // A stored previous handler marks init as done, so later calls keep the first context.
        if (mDefaultCrashHandler != null) {
            return;
        }
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The application context avoids holding on to whatever Activity was passed in.
        mContext = context.getApplicationContext();
    }

    /**
     * Lock the main-thread crash path uses to wait for its upload thread.
     */
    Object busy = new Object();
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        //打印异常信息，保存并上传日志后退出应用
        ex.printStackTrace();
        File logFile = null;
        try {
            logFile = dumpExceptionToCacheDir(ex);
            // Network I/O is disallowed on the main thread by default. A main-thread crash
            // therefore uploads from a helper thread while the crashing thread waits at most 5
            // seconds; other threads upload inline.
            if(Looper.getMainLooper().getThread().getId() == thread.getId()) {
                final File dumpedLogFile = logFile;
                //主线程中在新线程提交日志，主线程等待提交完成后再退出
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadLogToServer(dumpedLogFile, LOG_TYPE.CRASH)) {
                            if (dumpedLogFile != null)
                                dumpedLogFile.delete();
                        }
                        synchronized (busy){
                            busy.notify();
                        }
                    }
                }).start();
                synchronized (busy){
                    try {
                        busy.wait(5000);//最多等待5s
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
            else{
                if (uploadLogToServer(logFile, LOG_TYPE.CRASH)) {
                    if (logFile != null)
                        logFile.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after the dump and upload attempts, whether or not they succeeded.
        NetApp.theOne.exit();
    }

    private File dumpExceptionToCacheDir(Throwable ex) throws IOException {
        //先在应用目录下创建一个目录，用于存放错误日志文件
        File dir = new File(String.format("%s/crash_log", mContext.getCacheDir().getAbsolutePath()));
        // If the directory cannot be created, no file is written and null is returned, so the
        // upload step receives null.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "mkdirs failed, skip dump exception");
            return null;
        }
        //把当前的异常信息写入文件中
        //文件以当前的时间命名
        long current = System.currentTimeMillis();
        String dataStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
        // Named by local time to the second, so a second crash within the same second overwrites
        // the file.
        File file = new File(String.format("%s/crash_%s.log", dir, dataStr));
        try {
            PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            writer.println(dataStr);
            dumpPhoneInfo(writer);
            writer.println();
            ex.printStackTrace(writer);
            writer.close();
            return file;
        } catch (Exception e) {
            Log.e(TAG, "dump crash info failed");
        }
        return null;
    }

    //通过PrintWriter 把应用和设备信息写入到文件中
    private void dumpPhoneInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        pw.print("App Version: ");
        pw.print(pi.versionName);
        pw.print("_");
        pw.println(pi.versionCode);

        pw.print("OS Version: ");
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT);

        pw.print("Vendor: ");
        pw.println(Build.MANUFACTURER);
        pw.print("Model: ");
        pw.println(Build.MODEL);
        pw.print("CPU ABI: ");
        // SUPPORTED_ABIS exists from API 21; older devices report the single CPU_ABI.
        if (Build.VERSION.SDK_INT >= 21) {
            pw.println(Api.join(Build.SUPPORTED_ABIS, ","));
        } else {
            pw.println(Build.CPU_ABI);
        }
        pw.print("ID: ");
        pw.println(Api.getDeviceIdentify(mContext));
        pw.print("Account: ");
        pw.println(account);
    }

    /**
     * The ordinal is sent as the "key" field, so reordering the constants changes what the server
     * receives; CRASH is 4 and APP is 2.
     */
    public enum LOG_TYPE{
        NONE,
        DEBUG,
        APP,
        CRITICAL,
        CRASH,
    }

    private boolean uploadLogToServer(File file, LOG_TYPE t) {
        try {
            // Without a live application session nothing is sent and the file is kept.
            if (ShopApplication.theOne == null || ShopApplication.theOne.session == null)
                return false;
            String command = String.format("http://%s/admin/setJson.aspx", Config.SERVER_PORT);
            final int MAX_SIZE = 1024 * 1024;
            byte[] data = Api.readFile(file);
            if (data == null) {
                return false;
            }
            // Files over 1 MiB (1,048,576 bytes) are cut to their first 1,044,480 bytes, 1 MiB
            // less 4 KiB. E.g. a 2,000,000-byte log sends only its first 1,044,480 bytes.
            if (data.length > MAX_SIZE) {
                byte[] tmp_data = new byte[MAX_SIZE - 4 * 1024];
                System.arraycopy(data, 0, tmp_data, 0, tmp_data.length);
                data = tmp_data;
            }
            // The log bytes are decoded with the platform default charset and sent as the "obj"
            // field, next to a fixed "type" value.
            String rep = HttpHelper.http_request(command, null,
                    new String[]{"type", "63", "key", String.format("%d", t.ordinal()), "obj", new String(data)});
            if (rep == null)
                return false;
            // Only an exact OK reply counts as success.
            if (!rep.equals("OK"))
                return false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resends every file left in crash_log on a background thread, deleting each one the server
     * accepts.
     */
    public void uploadLogs(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                File [] logs = getExceptionLogs();
                for(File file:logs){
                    if (uploadLogToServer(file, LOG_TYPE.CRASH)) {
                        file.delete();
                    }
                }
            }
        }).start();
    }

    public void uploadAppLog() {
        // Checked on the calling thread; when app_log is missing, no thread is started.
        final File log_file = new File(String.format("%s/app_log", mContext.getCacheDir().getAbsolutePath()));
        if (!log_file.isFile())
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (uploadLogToServer(log_file, LOG_TYPE.APP)) {
                    log_file.delete();
                }
            }
        }).start();
    }

    private File[] getExceptionLogs() {
        File dir = new File(String.format("%s/crash_log", mContext.getCacheDir().getAbsolutePath()));
        // A missing directory yields an empty array, so the upload loop runs zero times.
        if (!dir.exists()) {
            return new File[0];
        }
        return dir.listFiles();
    }
}
