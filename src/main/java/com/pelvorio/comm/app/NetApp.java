/*
 * Base Application that stores itself in the static theOne when it is constructed, so static
 * helpers such as toast, getApplication and isApkDebugable can reach the running instance. It
 * starts a service chosen by the subclass once and stops it on exit. The process ends one second
 * after exit() when no service was started, or in onServiceDestroy once theService is null.
 * onCreate sets up CrashHandler and its log uploads before logging the start. Subclasses supply
 * the app name, the service class and whether that service runs in the foreground.
 */
package com.pelvorio.comm.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.service.NotificationIdFactory;
import com.pelvorio.comm.session.connection.WebSocketSessionConnection;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.CrashHandler;
import com.pelvorio.comm.utils.Logger;

import java.lang.reflect.Method;
import java.util.List;

public abstract class NetApp extends Application {
    /**
     * Set by the constructor and cleared just before System.exit; toast falls back to reflection
     * while it is null.
     */
    public static NetApp theOne = null;
    /**
     * Gates debug_toast; it starts false and nothing in this class sets it.
     */
    static boolean debug = false;
    private static String theServer = "server.example" /* WEIKE_SERVER */;
    /**
     * With the default host this loads "server.example:8090s" into si.
     */
    public static void getWeikeServer(ServerInfo si) {
		si.loadByString(String.format("%s:8090s", theServer));
	}
    /**
     * theServer is static, so a value set through any instance changes what getWeikeServer
     * formats.
     */
    public void setServer(String server) {
		theServer = server;
	}
    public String getServer() {
		return theServer;
	}
	/**
	 * Reads FLAG_DEBUGGABLE; any exception, including the one thrown while theOne is still null,
	 * gives false.
	 */
	public static boolean isApkDebugable() {
        try {
            ApplicationInfo info= theOne.getApplicationInfo();
            return ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) !=0);
        } catch (Exception e) {

        }
        return false;
    }
	// Disables and re-enables the component so that the system binds it again.
	public void toggleNotificationListenerService(Context context, Class c) {
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(context, c), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(new ComponentName(context, c), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}
	protected abstract String getAppName();
	/**
	 * Finds this app's process by package name and returns true only when its importance is
	 * exactly IMPORTANCE_BACKGROUND; a null list or no matching process gives false.
	 */
	public boolean isBackground() {
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.processName.equals(getPackageName())) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
			}
		}
		return false;
	}
	/**
	 * con is not consulted: keep-alive is wanted whenever the app is not in the background.
	 */
	public boolean isNeedKeepAlive(WebSocketSessionConnection con) {
		return !isBackground();
	}
	protected abstract Class<?> getServiceClass();
	/**
	 * Starts the service at most once, because theService stays set until exit() clears it; a null
	 * service class starts nothing.
	 */
	public void startService() {
		if (theService == null) {
			Class<?> cls = getServiceClass();
			if (cls != null) {
				theService = new Intent(this, cls);
				theService.setAction("start");
				// startForegroundService exists only from API 26 (O); below that, or for a
				// non-foreground service, a plain start is used.
				if (isForegroundService() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(theService);
				} else {
					startService(theService);
				}
			}
		}
	}
	private Intent theService = null;
	public abstract boolean isForegroundService();
	/**
	 * Posts an auto-cancelling notification with default sound and vibration; tapping it starts
	 * ShopAppService with action new_message and loaction as the worker_id extra, and each call
	 * takes a fresh id from NotificationIdFactory.
	 */
	public void addNewNotification(String text, int loaction) {
		Notification notification = new Notification();
		notification.icon = ((ShopApplication) ShopApplication.getApplication()).getNotifyIcon();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		Intent intent = new Intent(this, ShopAppService.class);
		intent.setAction("new_message");
		intent.putExtra("worker_id", loaction);
		PendingIntent activeBlinkEventsIntent = PendingIntent.getService(this, 0, intent, 0);
		notification = Api.setLatestEventInfo(notification, this, getAppName(), text, activeBlinkEventsIntent);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NotificationIdFactory.create(), notification);
	}
	/**
	 * With a service running, this only stops it and clears theService, leaving the process end to
	 * onServiceDestroy; with none, the process exits 1000 ms later on the main looper.
	 */
	public void exit() {
		if (theService != null) {
			stopService(theService);
			theService = null;
		} else {
			new Handler(getMainLooper()).postDelayed(new Runnable() {

				@Override
				public void run() {
					Logger.app_log("exit");
					theOne = null;
					System.exit(0);				
				}
			}, 1000);
		}
	}
	/**
	 * Ends the process only when theService is null, as after exit(); while theService is still
	 * set, the process keeps running.
	 */
	protected void onServiceDestroy() {
		if (theService == null) {
			Logger.app_log("exit");
			theOne = null;
			System.exit(0);
		}
	}
	public NetApp() {
		theOne = this;
	}
    @Override
	public void onCreate() {
    	super.onCreate();
    	CrashHandler crashHandler = CrashHandler.getInstance();
    	crashHandler.init(this);
    	crashHandler.uploadLogs();
    	crashHandler.uploadAppLog();
    	Logger.app_log("\napp start...");
    }
    @Override
	public void onTerminate() {
    	
		super.onTerminate();
		onExit();
    }
	protected void onExit(){
    	close();
    }
	public static NetApp getApplication() {
		return theOne;
	}
	@SuppressWarnings("unchecked")
    public static<T> T getApplication(Class<T> cls) {
		return (T) theOne;
	}
    private boolean startSession() {
    	return false;
    }
    /**
     * Closes the session held by ShopApplication.theOne with argument 0, if there is one.
     */
    public void close() {
    	if(ShopApplication.theOne.session!=null){
    		ShopApplication.theOne.session.close(0);
    	}
	}

	public boolean speak(String content) {
    	return speak(content, 0);
    }

    public boolean speak(String content, int priority) {
    	return false;
	}

	public static void debug_toast(String msg) {
		if (!debug)
			return;
		toast(msg);
	}
	@SuppressLint("PrivateApi")
	static Application getAppContext() {
		try {
			Class<?> activityThread = Class.forName("android.app.ActivityThread");
			Method method = activityThread.getMethod("currentApplication");
			Application application =  (Application)method.invoke(null, (Object[])null);
			return application;
		} catch (Exception e) {
		}
		
		try {
			Class<?> AppGlobals = Class.forName("android.app.AppGlobals");
			Method method = AppGlobals.getMethod("getInitialApplication");
			Application application =  (Application)method.invoke(null, (Object[])null);
			return application;
		} catch (Exception e) {
		}
		return null;
	}
	/**
	 * Messages Api.isNullOrEmpty flags are dropped. On the main thread the toast uses context, or
	 * theOne or the reflected application when context is null; from other threads the same call
	 * is reposted through MainThread.run.
	 */
	public static void toast(final String msg, final Context context) {
		if (Api.isNullOrEmpty(msg))
			return;
		// toast need a handle to create, so it's unable to be postponed.
		if (Api.isMainThread()) {
			if (context == null)
				Toast.makeText(theOne == null ? getAppContext() : theOne, msg, Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} else {
			MainThread.run(theOne == null ? getAppContext() : theOne, new Runnable() {

				@Override
				public void run() {
					toast(msg, context);
				}
			});
		}
	}
	public static void toast(String msg) {
		toast(msg, theOne);
	}
	/**
	 * With no context given, the current BaseActivity is used; if there is none, the application
	 * starts the activity with FLAG_ACTIVITY_NEW_TASK, which Android requires outside an activity
	 * context.
	 */
	public void startActivity(Class<?> cls, Context context) {
		Intent intent = new Intent();
		if (context == null) {
			context = BaseActivity.getTheCurrentActivity();
			if (context == null) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context = this;
			}
		}
		intent.setClass(context, cls);
		context.startActivity(intent);
	}
	public boolean checkExternalStorageGranted(){
        // From API 33 both media read permissions are required in place of the storage write
        // permission.
        if (Build.VERSION.SDK_INT >= 33)
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        // Below API 33 only WRITE_EXTERNAL_STORAGE is checked.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
