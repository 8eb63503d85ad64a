/*
 * Downloads an update APK into the external downloads folder and installs it, either through the
 * system package installer or, on rooted devices when asked, silently through a root shell.
 * requestUpgrade sets needUpgrade and builds an UPGRADE_INFO. It then posts confirmUpgrade to the
 * current activity's main thread. The dialog's yes path checks storage permission and calls
 * doDownloadAndInstall, which calls upgrade. upgrade downloads in the background through Async and
 * passes the file to installApk or installApkSilently. Static state is shared: needUpgrade, and
 * alertingDlg, which keeps a single confirmation dialog open at a time.
 */
package com.pelvorio.comm.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.connection.HttpHelper;
import com.pelvorio.comm.sync.Async;
import com.pelvorio.comm.sync.IReturnInMain;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.IProgress;
import com.pelvorio.comm.utils.IProgressRunnable;
import com.pelvorio.comm.utils.Param;

import java.io.File;
import java.util.Date;

public class AppHelper
{
    /**
     * Texts for the confirmation dialog. A nonzero *_id field overrides the matching *_str field
     * when confirmUpgrade resolves them. exitWhenNo closes all activities if the user declines.
     */
    static class UPGRADE_INFO
    {
        int title_id = 0;
        String title_str = "";
        int message_id = 0;
        String message_str = "";
        int btn_ok_id = 0;
        String btn_ok_str = "";
        int btn_cancel_id = 0;
        String btn_cancel_str = "";
        String url = "";
        boolean exitWhenNo = false;
    }

    /**
     * Set to true by requestUpgrade even when no activity is there to show the dialog. In this
     * class only setNeedUpgrade clears it.
     */
    private static boolean needUpgrade = false;

    public static void setNeedUpgrade(boolean need)
    {
        needUpgrade = need;
    }

    public static boolean isNeedUpgrade()
    {
        return needUpgrade;
    }

    /**
     * Returning true only means the download was started, not that installing succeeded. A missing
     * storage card or write permission is reported through iof.failed and gives false at once.
     * Download failure is reported later through iof on the main-thread callback.
     */
    public static boolean upgrade(final Context ctx, final String url, final IOKFAILED iof, boolean silently_when_rooted)
    {
        final String sddir = Api.getSDDownloadsPath();
        if(sddir == null)
        {
            iof.failed("本设备无存储卡，升级失败！");
            return false;
        }
        if(!NetApp.theOne.checkExternalStorageGranted())
        {
            iof.failed("无权写存储卡，升级失败！");
            return false;
        }
        // The target is <real package name>.update.apk inside the downloads directory.
        final String fname = Api.joinPath(sddir, String.format("%s.update.apk", Api.getRealPackageName(ctx)));
        String fname_tmp = fname;
        final File f = new File(fname_tmp);
        // A leftover file from an earlier run is deleted first. If it cannot be deleted, a name
        // with the current seconds since the epoch inserted before .apk is used instead, so the
        // old file is not overwritten.
        if(f.exists())
        {
            if(!f.delete())
            {
                fname_tmp = Api.joinPath(sddir, String.format("%s.update.%d.apk", Api.getRealPackageName(ctx), (int) (new Date().getTime() / 1000)));
            }
        }
        final String download_to = fname_tmp;
        // Async receives the context only when not installing silently; in the silent case it
        // receives null.
        Async.async(new IProgressRunnable<File>()
        {
            @Override
            public File run(IProgress progress)
            {
                try
                {
                    return HttpHelper.getFileFromServer(url, download_to, progress);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                // Any exception during download yields null, which onReturn reports as a download
                // failure.
                return null;
            }

            @Override
            public String getName()
            {
                return "正在下载更新";
            }
        }, new IReturnInMain<File>()
        {
            @Override
            public void onReturn(File f)
            {
                if(f == null)
                {
                    if(iof != null) { iof.failed("下载失败！"); }
                    return;
                }
                // In the silent path iof.ok is called before installing starts. The root install
                // then runs on its own thread, so the blocking shell call stays off the thread
                // running onReturn.
                if(silently_when_rooted && SupperUser.hasRooted(null))
                {
                    if(iof != null) { iof.ok(); }
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            installApkSilently(ctx, f);
                        }
                    };
                    new Thread(runnable).start();
                }
                else
                    installApk(ctx, f);
            }
        }, silently_when_rooted ? null : ctx);
        return true;
    }

    /**
     * Runs "pm install -r" and then "reboot" in a single root shell through Root.sudo. A
     * PACKAGE_REPLACED broadcast is sent only when the shell returns 0. The result is true
     * whenever sudo did not throw, whatever its exit code.
     */
    public static boolean installApkSilently(Context cxt, File file)
    {
        try{
            Param<String> res = new Param<String>("");
            if(Root.sudo(String.format("pm install -r %s\nreboot", file), res) == 0)
            {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.PACKAGE_REPLACED");
                cxt.sendBroadcast(intent);
            }
            return true;
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On API 24 and above a FileProvider content URI with a read grant replaces the plain file
     * URI. A BaseActivity context hands the intent to requestInstallApk; any other context starts
     * the installer directly. Exceptions are shown in a toast and give false.
     */
    static boolean installApk(Context cxt, File file)
    {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            Uri fuu = null;
            if (Build.VERSION.SDK_INT >= 24) { //判读版本是否在7.0以上
                fuu = FileProvider.getUriForFile(cxt, Api.getAuthFileProvider(cxt), file);
                // setFlags replaces any earlier flags, so the read grant must be added after it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                fuu = Uri.fromFile(file);
            }
            i.setDataAndType(fuu, "application/vnd.android.package-archive");
            if (cxt instanceof BaseActivity)
            {
                ((BaseActivity) cxt).requestInstallApk(i);
            }
            else
                cxt.startActivity(i);
            return true;
        } catch(Exception e) {
            Toast.makeText(cxt, e.toString(), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * The confirmation dialog currently shown, or null. Both buttons clear it so that a later
     * confirmUpgrade can open a new one.
     */
    public static Dialog alertingDlg = null;
    /**
     * Resolves the resource ids to strings right away and never requests a silent install.
     */
    public static boolean requestUpgrade(Context ctx, int title_id, int msg_id, int btn_ok_id, int btn_cancel_id, String url, boolean exitWhenNo)
    {
        return requestUpgrade(ctx.getString(title_id), ctx.getString(msg_id), ctx.getString(btn_ok_id), ctx.getString(btn_cancel_id), url, exitWhenNo, false);
    }

    /**
     * Returns false when there is no current activity, yet needUpgrade has already been set to
     * true by then.
     */
    public static boolean requestUpgrade(String title_str, String message_str, String btn_ok_str, String btn_cancel_str, String url, boolean exitWhenNo, boolean silently_when_rooted)
    {
        final UPGRADE_INFO upgradeInfo = new UPGRADE_INFO();
        upgradeInfo.title_str = title_str;
        upgradeInfo.message_str = message_str;
        upgradeInfo.btn_ok_str = btn_ok_str;
        upgradeInfo.btn_cancel_str = btn_cancel_str;
        upgradeInfo.url = url;
        upgradeInfo.exitWhenNo = exitWhenNo;
        needUpgrade = true;
        final BaseActivity activity = BaseActivity.getTheCurrentActivity();
        if(activity != null)
        {
            // The dialog is built on the activity's main thread, whatever thread called
            // requestUpgrade.
            MainThread.run(activity, new Runnable() {
                @Override
                public void run() {
                    confirmUpgrade(activity, upgradeInfo, silently_when_rooted);
                }
            });
            return true;
        }
        return false;
    }

    public static Dialog confirmUpgrade(final BaseActivity ctx, final UPGRADE_INFO upgradeInfo, boolean silently_when_rooted)
    {
        String title_str    = upgradeInfo.title_str;
        String message_str  = upgradeInfo.message_str;
        String btn_ok_str   = upgradeInfo.btn_ok_str;
        String btn_cancel_str = upgradeInfo.btn_cancel_str;

        if(upgradeInfo.title_id != 0) { title_str = ctx.getString(upgradeInfo.title_id); }
        if(upgradeInfo.message_id != 0) { message_str = ctx.getString(upgradeInfo.message_id); }
        if(upgradeInfo.btn_ok_id != 0) { btn_ok_str = ctx.getString(upgradeInfo.btn_ok_id); }
        if(upgradeInfo.btn_cancel_id != 0) { btn_cancel_str = ctx.getString(upgradeInfo.btn_cancel_id); }

        // While a dialog is already shown, it is returned as is and the new upgradeInfo is
        // ignored.
        if(alertingDlg != null)
        {
            return alertingDlg;
        }
        alertingDlg = MyDialog.confirm(ctx, title_str, message_str, new String[] { btn_ok_str, btn_cancel_str }, new MyDialog.IYESNO()
        {
            @Override
            public void yes() {
                // Cleared first so the next upgrade request can show its own dialog.
                alertingDlg = null;
                if(!NetApp.theOne.checkExternalStorageGranted())
                {
                    if (ctx instanceof BaseActivity) {
                        // Downloading continues only after the permission is granted; a refusal
                        // shows the error message in a toast.
                        ctx.requestExtendStorageWritePermission(new IOKFAILED() {
                            @Override
                            public void ok() {
                                doDownloadAndInstall(ctx, upgradeInfo.url, silently_when_rooted, upgradeInfo.exitWhenNo);
                            }

                            @Override
                            public void failed(String errmsg) {
                                Toast.makeText(ctx, errmsg, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        ActivityCompat.requestPermissions(ctx, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                    return;
                }
                doDownloadAndInstall(ctx, upgradeInfo.url, silently_when_rooted, upgradeInfo.exitWhenNo);
            }

            @Override
            public void no() {
                alertingDlg = null;
                // Declining a mandatory upgrade closes every activity.
                if(upgradeInfo.exitWhenNo)
                {
                    BaseActivity.finishAll(true);
                }
            }
        });
        return alertingDlg;
    }

    /**
     * upgrade is given the current activity rather than ctx; ctx is only used to show the error
     * alert. Success needs no action here because installing continues inside upgrade. On failure,
     * if exitWhenFailed is set, all activities are closed once the user presses OK.
     */
    static void doDownloadAndInstall(final Context ctx, final String url, boolean silently_when_rooted, final boolean exitWhenFailed)
    {
        AppHelper.upgrade(BaseActivity.getTheCurrentActivity(), url, new IOKFAILED() {
            @Override
            public void ok() {
            }

            @Override
            public void failed(String errmsg) {
                MyDialog.alert(ctx, errmsg, "确定", new MyDialog.IOK()
                {
                    @Override
                    public void ok()
                    {
                        if(exitWhenFailed)
                        {
                            BaseActivity.finishAll(true);
                        }
                    }
                });
            }
        }, silently_when_rooted);
    }

    public static Dialog confirmUpgrade(final BaseActivity activity, boolean silently_when_rooted)
    {
        return null;
    }
}
