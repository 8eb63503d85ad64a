/*
 * Base activity that the app's screens extend. It keeps a static pointer to the screen most
 * recently created, started or resumed, plus a newest-first list of live instances, so static
 * helpers such as s_alert, s_confirm, s_showProgress, refreshCurrentActivity and finishAll can
 * reach the foreground screen from any code. Permission requests store one IOKFAILED callback in
 * ofRequest, which onRequestPermissionsResult consumes once, keyed by request code. A camera grant
 * resumes the scan with the saved dim_to_scan, and the scanner result returns through
 * onActivityResult to the onScanned hook. Lifecycle overrides apply the orientation, layout and
 * full-screen hooks, and on start they reconnect or check the shared session.
 */
package com.pelvorio.comm.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelvorio.comm.app.AppHelper;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.app.ui;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.session.ISession;
import com.pelvorio.comm.session.Session;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IHandler;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Subclasses customize behaviour by overriding the empty or default hooks, such as
 * getActivityLayout, the isForce methods, onDataChanged, onScanned, onWillBack, onSessionOut and
 * onRefreshImage.
 */
public class BaseActivity extends Activity {

	/**
	 * Used both as the startActivityForResult code in requestInstallApk and as a permission code
	 * in onRequestPermissionsResult, so both handlers must keep checking it.
	 */
	static final int REQUEST_INSTALL_PACKAGES = 1937863583;
	/**
	 * Shared by requestReadExternalPermission and requestExtendStorageWritePermission; after a
	 * grant, onRequestPermissionsResult returns as soon as the callback has run.
	 */
	static final int REQUEST_WRITE_EXT_STORAGE_PERMISSION = 2;
	static final int REQUEST_READ_WRITE_MEDIA_PERMISSION = 3;
	static final int REQUEST_TAKE_PHOTO_PERMISSION = 1;
	/**
	 * Saved by checkCameraPermission while a camera request is pending, so the grant handler can
	 * call scan with the same mode; 1 selects one-dimensional formats and any other value selects
	 * all formats.
	 */
	static int dim_to_scan;
	/**
	 * Assigned in onCreate, onStart and onResume; cleared in finish and onDestroy, but only when
	 * it still points at that instance, so a newer screen is never unset by an older one.
	 */
	private static BaseActivity theCurrentActivity;
	/**
	 * Holds each tracked instance once, newest at index 0, because every add checks contains first
	 * and inserts at the front.
	 */
	private static List<BaseActivity> _activities = new ArrayList<BaseActivity>();
	/**
	 * Created lazily by showProgress and reused on every later call, so only one progress dialog
	 * exists per activity.
	 */
	private ProgressDialog dlg;
	/**
	 * Recorded by openOptionsMenu(Object) just before the menu opens, and kept until the next call
	 * replaces it.
	 */
	public Object options_tag;
	/**
	 * Requested in place of the storage permissions on API 33 (TIRAMISU) and later.
	 */
	String[] MEDIA_PMS= new String[] {
			android.Manifest.permission.READ_MEDIA_IMAGES,android.Manifest.permission.READ_MEDIA_VIDEO  };
	String[] STORAGE_READ_PMS = new String[] {
			android.Manifest.permission.READ_EXTERNAL_STORAGE };
	/**
	 * Index 1, the write permission, is the one checked for a rationale in
	 * requestExtendStorageWritePermission.
	 */
	String[] STORAGE_PMS = new String[] {
			android.Manifest.permission.READ_EXTERNAL_STORAGE,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * Time in milliseconds of the back press that last showed the exit toast; 0 means no toast has
	 * been shown yet.
	 */
	long lastBackTime = 0;
	
	/**
	 * Does nothing when no activity is current, so callers off any screen need no null check.
	 */
	public static void s_showProgress(String msg){
		if(theCurrentActivity==null)
			return;
		
		theCurrentActivity.showProgress(msg);
	}
	
	public static void s_dismissProgress(){
		if(theCurrentActivity==null)
			return;
		theCurrentActivity.dismissProgress();
	}
	
	protected void requestFocus(View v) {
		if (v == null)
			return;
		v.requestFocus();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		theCurrentActivity = this;

		// Portrait wins when both hooks return true because of the else-if, and the comparison
		// skips a request when the current orientation already matches.
		if (isForcePortrait()
				&& getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (isForceLandscape()
				&& getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		super.onCreate(savedInstanceState);

		// A layout of 0 means the subclass sets its own content view.
		int layout = getActivityLayout();
		if (layout != 0) {
			setContentView(layout);
		}

		if (this.isForceFullScreen()) {
			Api.fullScreen(this);
		}
		// Runs on the creation of every subclass, so the upgrade prompt shows on each new screen
		// for as long as AppHelper reports one is needed.
		if (AppHelper.isNeedUpgrade()) {
			AppHelper.confirmUpgrade(this, false);
		}
	}

	public static BaseActivity getTheCurrentActivity() {
		return theCurrentActivity;
	}

	public void stopScan() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// onCreate applies full screen once only, so it is applied again each time the window
		// regains focus.
		if (hasFocus && this.isForceFullScreen()) {
			Api.fullScreen(this);
		}
	}

	/**
	 * Returns true only when the camera can already be used; otherwise it starts the request and
	 * returns false, and the scan resumes from onRequestPermissionsResult if the user grants
	 * access.
	 */
	public boolean checkCameraPermission(boolean requestPermission,
			int dim_to_scan) {
		if (BaseActivity.cameraIsCanUse(this) == true) {
			return true;
		}
		if (requestPermission == false)
			return false;

		// Saved before the request so the asynchronous grant callback knows which scan mode to
		// start.
		BaseActivity.dim_to_scan = dim_to_scan;

		// 进行相机的权限处理
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA);
			// 没有得到授权，申请授权
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CAMERA },
					REQUEST_TAKE_PHOTO_PERMISSION);
			// 返回值：
			// true 表示之前拒绝过授权，以及勾选了不再提示，显示一些再次申请授权的说明
			// false 1. 如果之前没有拒绝授权的话，是首次申请授权，也不需要显示 2.
			// 如果是勾选了不再提示点拒绝，也不需要显示
		} else {
			// Below API 23 permissions cannot be requested at runtime, so the user only sees an
			// alert.
			s_alert("当前相机不可用，请先开启权限");
		}
		return false;
	}

	/**
	 * Only one pending callback exists: a new request overwrites any earlier one, and it is set to
	 * null once ok or failed has been called.
	 */
	IOKFAILED ofRequest = null;
	

	/**
	 * On API 23 and later, when a rationale is due, only a toast is shown and no request is made,
	 * so the stored callback stays pending until a later result arrives.
	 */
	public void requestMediaPermission(IOKFAILED ofRequest) {
		this.ofRequest = ofRequest;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			boolean showExplaination = this
					.shouldShowRequestPermissionRationale(MEDIA_PMS[0]);
			if (showExplaination) {
				toast("请先授权扩展存储写功能。");
			} else {
				requestPermissions(MEDIA_PMS,
						REQUEST_READ_WRITE_MEDIA_PERMISSION);
			}
		} else {
			ActivityCompat.requestPermissions(this, MEDIA_PMS,
					REQUEST_READ_WRITE_MEDIA_PERMISSION);
		}
	}
	@TargetApi(23)
	protected void requestReadExternalPermission() {
		// On API 33 and later the media permissions replace the storage read permission. Unlike
		// the two other requesters, this method does not set ofRequest, so the result goes to any
		// callback still stored, or else to a toast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requestPermissions(MEDIA_PMS, 2);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(STORAGE_READ_PMS[0]) != PackageManager.PERMISSION_GRANTED) {
			boolean showExplaination = this
					.shouldShowRequestPermissionRationale(STORAGE_READ_PMS[0]);
			if (showExplaination) {
				toast("请先授权扩展存储读功能。");
			} else {
				requestPermissions(STORAGE_READ_PMS,
						REQUEST_WRITE_EXT_STORAGE_PERMISSION);
			}
		} else {
			ActivityCompat.requestPermissions(this, STORAGE_READ_PMS,
					REQUEST_WRITE_EXT_STORAGE_PERMISSION);
		}
	}
	
	// 请求扩展存储写权限
	public void requestExtendStorageWritePermission(IOKFAILED ofRequest) {
		this.ofRequest = ofRequest;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requestPermissions(MEDIA_PMS, REQUEST_WRITE_EXT_STORAGE_PERMISSION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			boolean showExplaination = this
					.shouldShowRequestPermissionRationale(STORAGE_PMS[1]);
			if (showExplaination) {
				toast("请先授权扩展存储写功能。");
			} else {
				requestPermissions(STORAGE_PMS,
						REQUEST_WRITE_EXT_STORAGE_PERMISSION);
			}
		} else {
			ActivityCompat.requestPermissions(this, STORAGE_PMS,
					REQUEST_WRITE_EXT_STORAGE_PERMISSION);
		}
	}

	/**
	 * 刷新当前窗口
	 */
	public static void refreshCurrentActivity() {
		// With no current activity there is nothing to refresh, so the call is dropped.
		if (theCurrentActivity == null)
			return;

		// On the main thread the hook runs at once; from other threads it is passed to
		// MainThread.run, and the null check is repeated inside because the activity may be gone
		// before the runnable runs.
		if (Api.isMainThread()) {
			theCurrentActivity.onDataChanged();
		} else {
			MainThread.run(theCurrentActivity, new Runnable() {
				public void run() {
					if (theCurrentActivity != null) {
						theCurrentActivity.onDataChanged();
					}
				}
			});
		}
	}

	protected void onDataChanged() {
	}

	/**
	 * Searches the whole activity, and returns false when the id is missing or the view type is
	 * not handled by set(View, Object).
	 */
	public boolean set(int id, Object value) {
		View o = this.findViewById(id);
		if (o == null)
			return false;
		return set(o, value);
	}

	/**
	 * Walks up the parent chain by identity and stops with false at the first parent that is not a
	 * View, such as the view root.
	 */
	protected boolean isChildOf(View o, ViewGroup v) {
		ViewParent p = o.getParent();
		if (p == null)
			return false;
		if (p == v)
			return true;
		if (!(p instanceof View))
			return false;
		return isChildOf((View) p, v);
	}

	/**
	 * Returns false when group_id is not found or is not a ViewGroup.
	 */
	protected boolean isChildOf(View o, int group_id) {
		View v = this.findViewById(group_id);
		if (v instanceof ViewGroup == false)
			return false;
		return isChildOf(o, (ViewGroup) v);
	}

	/**
	 * 指定字典设置值。value可以是字符串、整数，或JObject or null，或取自JObject类型的对象
	 * 
	 * @param arg_id
	 *            组件id
	 * @param value
	 *            字符串、整数，或JObject或null
	 */
	public boolean set(int arg_id, Object value, View parent) {
		// A null parent means searching from getRootView, the first child of the content frame.
		View o = parent == null ? this.getRootView() : parent;
		return set_view_value(arg_id, value, o);
	}

	protected boolean set(Object[] kv, int parent_id) {
		return set(kv, this.findViewById(parent_id));
	}

	protected boolean set(Object[] kv, View parent) {
		// kv alternates an Integer id with its value, for example {idA, "text", idB, 1}. The loop
		// stops at the first pair that fails, and the values set before it stay in place.
		for (int i = 0; i < kv.length; i += 2) {
			Integer id = (Integer) kv[i];
			Object value = kv[i + 1];
			if (!set(id.intValue(), value, parent))
				return false;
		}
		return true;
	}

	protected static boolean set(View v, Object value) {
		// The order of the instanceof checks matters: CheckBox is a Button and both Button and
		// EditText are TextViews, so testing the more specific classes first keeps each from
		// falling into the generic TextView branch.
		if (v instanceof EditText) {
			if (value == null || value == JSONObject.NULL) {
				value = "";
			}
			((EditText) v).setText(value.toString());
		} else if (v instanceof CheckBox) {
			// A Boolean sets the check state, an Integer checks the box when it is non-zero, and a
			// String changes only the label; values of any other type are ignored, yet the method
			// still returns true.
			if (value instanceof Boolean) {
				((CheckBox) v).setChecked((boolean) value);
			} else if (value instanceof Integer) {
				((CheckBox) v).setChecked(((Integer) value).intValue() != 0);
			} else if (value instanceof String) {
				((CheckBox) v).setText((String) value);
			}
		} else if (v instanceof Button) {
			// Null hides the button with GONE and leaves its text unchanged. An empty string uses
			// INVISIBLE, which keeps the button's layout space. Any other value makes the button
			// visible again.
			if (value == null || value == JSONObject.NULL) {
				v.setVisibility(View.GONE);
				return true;
			} else {
				String s = value.toString();
				if (s.isEmpty()) {
					v.setVisibility(View.INVISIBLE);
				} else {
					if (v.getVisibility() != View.VISIBLE)
						v.setVisibility(View.VISIBLE);
				}
			}

			((TextView) v).setText(value.toString());
		} else if (v instanceof TextView) {
			if (value == null || value == JSONObject.NULL) {
				value = "";
			}
			((TextView) v).setText(value.toString());
		} else {
			return false;
		}
		return true;
	}

	public static boolean set_view_value(int arg_id, Object value, View o) {
		// An unknown id makes findViewById return null, which matches no instanceof branch in set,
		// so the result is false.
		if (o == null)
			return false;
		return set(o.findViewById(arg_id), value);
	}

	protected Object get(int arg_id) {
		// The null literal cannot be an int, so it selects the View overload, and the search
		// starts at getRootView.
		return get(arg_id, null);
	}

	protected Object get(int arg_id, int parent_id) {
		View o = this.findViewById(parent_id);
		if (o == null)
			return null;
		return get(arg_id, o);
	}

	/**
	 * Returns a String for text fields, an Integer (1 or 0) for a CheckBox, and null for a missing
	 * or unsupported view, so the result mirrors what set accepts.
	 */
	public Object get(int arg_id, View parent) {
		View o = parent == null ? this.getRootView() : parent;
		View v = o.findViewById(arg_id);
		if (v instanceof EditText) {
			return ((EditText) v).getText().toString();
		} else if (v instanceof CheckBox) {
			return ((CheckBox) v).isChecked() ? 1 : 0;
		} else if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		return null;
	}

	protected View getRootView() {
		// android.R.id.content is the frame that setContentView fills, so its first child is the
		// activity's own layout.
		View v = this.findViewById(android.R.id.content);
		if (v == null)
			return null;
		return ((ViewGroup) v).getChildAt(0);
	}

	/**
	 * 如果是根Activity并且是首次，则提示"再按一次退出"
	 */
	public final boolean onBackFalse() {
		// Only the task root asks for a second press. Example: a toast at t=1000, then a press at
		// t=1100 (under 200 ms) is ignored, a press at t=1500 finishes the activity, and a press
		// at t=3500 (over 2000 ms) shows the toast again and resets the time. Other activities
		// finish immediately.
		if (this.isTaskRoot()) {
			long current = new Date().getTime();
			if (current - lastBackTime < 200)
				return true;
			if (lastBackTime == 0 || current - lastBackTime > 2000) {
				this.toast("再按一次退出");
				lastBackTime = current;
				return true;
			}
		}
		finish();
		return false;
	}

	/**
	 * 按返回键时屏蔽返回键，点2次退出
	 */
	public boolean onBackspace() {
		// onWillBack returning false vetoes the back action. Every path returns true, so onKeyDown
		// always consumes the back key here, and finishing happens only through onBackFalse.
		if (onWillBack() == false)
			return true;
		if (onBackFalse() == true)
			return true;
		return true;
	}

	/**
	 * 返回键重载
	 */ @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a key press is handled, so holding the back key does not count
		// as repeated presses.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (onBackspace() == true)
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Matches the exact class with equals, so subclasses do not match, unlike findViewByClass,
	 * which uses isInstance.
	 */
	protected <T> T findParent(View v, Class<T> c) {
		ViewParent p = v.getParent();
		if (p == null)
			return null;
		if (p.getClass().equals(c))
			return (T) p;
		if (!(p instanceof ViewGroup))
			return null;
		return findParent((ViewGroup) p, c);
	}

	public <T> T findViewByClass(Class<T> c, int group_id) {
		View v = this.findViewById(group_id);
		if (v instanceof ViewGroup == false)
			return null;
		return findViewByClass(c, (ViewGroup) v);
	}

	public <T> T findViewByClass(Class<T> c) {
		return findViewByClass(c, (ViewGroup) getWindow().getDecorView());
	}

	public static <T> T findViewByClass(Class<T> c, ViewGroup group) {
		if (group == null)
			return null;
		int count = group.getChildCount();
		// All direct children are checked before any nested group is searched. The nested groups
		// are then searched depth-first in child order, and the first match wins.
		List<ViewGroup> groups = new ArrayList<ViewGroup>();
		// 先查直接子视图，再逐个查子容器
		for (int i = 0; i < count; i++) {
			View child = group.getChildAt(i);
			if (c.isInstance(child))
				return (T) child;
			if (child instanceof ViewGroup)
				groups.add((ViewGroup) child);
		}
		for (int i = 0; i < groups.size(); i++) {
			T found = findViewByClass(c, groups.get(i));
			if (found != null)
				return found;
		}
		return null;
	}
	
	public void runInMain(final Runnable task) {
		// An exception thrown by the task is shown as a toast instead of propagating.
		MainThread.run(this, new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					BaseActivity.this.toast(e.toString());
				}
			}
		});
	}

	/**
	 * 提示一行字，消息名位于资源中。
	 * 
	 * @param resId
	 */
	protected void toast(int resId) {
		String s = this.getString(resId);
		toast(s);
	}

	/**
	 * 提示一行字。
	 * 
	 * @param string
	 */
	public void toast(String string) {
		NetApp.toast(string, this);
	}

	public void onClick(View v) {
	}
	
	//判断相机是否被开启
	  public static boolean cameraIsCanUse(BaseActivity act) {
	    // On API 23 and later only the granted state is checked. Below that, the camera is
	    // actually opened and its parameters are written back, any exception counts as unusable,
	    // and the camera is always released afterwards.
	    boolean isCanUse = true;
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	int i = ContextCompat.checkSelfPermission(act, android.Manifest.permission.CAMERA);
	    	return i!=PackageManager.PERMISSION_GRANTED?false:true;
	    }
	    
	    Camera mCamera = null;
	    try {
	        mCamera = Camera.open();
	        Camera.Parameters mParameters = mCamera.getParameters();
	        mCamera.setParameters(mParameters);
	    } catch (Exception e) {
	        isCanUse = false;
	    }

	    if (mCamera != null) {
	        try {
	            mCamera.release();
	            mCamera = null;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }

	    }
	    return isCanUse;
	} 
	
	public void requestInstallApk(Intent intent){
		// A RESULT_OK for this code in onActivityResult finishes all screens and exits the app.
		startActivityForResult(intent, REQUEST_INSTALL_PACKAGES);
	}
	/**
	 * 显式打开菜单的接口
	 * 
	 * @param tag
	 */
	public void openOptionsMenu(Object tag) {
		this.options_tag = tag;
		openOptionsMenu();
	}


	private void openWriteExternalStorageSettings() {
		// Opens the system details page for this package, where the user can grant the refused
		// permission by hand.
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_TAKE_PHOTO_PERMISSION) {
			// Only the first result is read; for the media pair this is the images permission.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Restarts the scan that checkCameraPermission interrupted, using the mode saved
				// before the request.
				this.scan(dim_to_scan);
			} else {
				Toast.makeText(this, "CAMERA PERMISSION DENIED",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == REQUEST_WRITE_EXT_STORAGE_PERMISSION
				|| requestCode == REQUEST_READ_WRITE_MEDIA_PERMISSION) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (ofRequest != null) {
					ofRequest.ok(); // 授权成功
					ofRequest = null;
				}
				if (requestCode == REQUEST_WRITE_EXT_STORAGE_PERMISSION)
					return;
			} else {
				// A refused storage or media request with a callback reports the failure and then
				// sends the user to the settings page; without a callback, only a toast is shown.
				if (ofRequest != null) {
					ofRequest.failed("存储未授权"); // 授权失败
					ofRequest = null;
					openWriteExternalStorageSettings();
				} else {

					Toast.makeText(
							this,
							requestCode == REQUEST_WRITE_EXT_STORAGE_PERMISSION ? "EXTEND STORAGE WRITE PERMISSION DENIED"
									: "READ_WRITE_MEDIA_PERMISSION DENIED",
							Toast.LENGTH_SHORT).show();
					// 授权失败
				}
			}
		} else if (requestCode == REQUEST_INSTALL_PACKAGES) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (ofRequest != null) {
					ofRequest.ok(); // 授权成功
					ofRequest = null;
				}
			} else {
				if (ofRequest != null) {
					ofRequest.failed("用户未授权"); // 授权失败
					ofRequest = null;
				} else {

					Toast.makeText(this,
							 "INSTALL PACKAGE PERMISSION DENIED",
							Toast.LENGTH_SHORT).show();
				}

			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

	}

	public void scan(String alt_text_on_manual_mode) {
		// Always uses mode 3, which is not 1, so all barcode formats are accepted.
		if (!checkCameraPermission(true, 3))
			return;
		this.scan(3);
	}

	/**
	 * Returns false while camera permission is pending. Mode 1 limits scanning to one-dimensional
	 * codes with the barcode prompt; any other value allows all formats with the QR prompt.
	 */
	public boolean scan(int dim_to_scan) {
		if (!checkCameraPermission(true, dim_to_scan))
			return false;
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator
				.setDesiredBarcodeFormats(dim_to_scan == 1 ? IntentIntegrator.ONE_D_CODE_TYPES
						: IntentIntegrator.ALL_CODE_TYPES);
		integrator
				.setPrompt(dim_to_scan == 1 ? "扫描条形码" : "扫描二维码");
		integrator.setCameraId(0);
		integrator.setBeepEnabled(true);
		integrator.setOrientationLocked(false);
		// The capture screen is MyCaptureActivity, and its result comes back to onActivityResult
		// under IntentIntegrator.REQUEST_CODE.
		integrator.setCaptureActivity(MyCaptureActivity.class);
		integrator.initiateScan();
		return true;
	}

	/**
	 * Receives the scanned text, or "" when the scanner returned no contents.
	 */
	protected boolean onScanned(String code) {
		return false;
	}

	public void alert(String msg) {
		alert(msg, null);
	}

	/**
	 * 有确定按钮，
	 * 
	 * @param msg
	 * @param onOK
	 */
	public void alert(final String msg, final IOK onOK) {
		// Built through MainThread.run. The activity is checked for being alive both before
		// building and just before showing, since it may finish between the two. The dialog cannot
		// be cancelled, so the user must press the button, which closes it and then calls onOK.
		MainThread.run(this, new Runnable() {
			@Override
			public void run() {
				if (Api.isActivityAlive(BaseActivity.this) == false)
					return;

				AlertDialog.Builder ab = new AlertDialog.Builder(
						BaseActivity.this);
				ab.setMessage(msg);
				ab.setCancelable(false);
				ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (onOK != null)
							onOK.onOK();
					}
				});
				AlertDialog alt = ab.create();
				if (Api.isActivityAlive(BaseActivity.this) == false)
					return;
				alt.show();
			}
		});
	}

	public static boolean s_alert(String msg) {
		return s_alert(msg, null);
	}

	/**
	 * With no current activity the callback runs at once and false is returned, so the caller's
	 * flow still continues without a dialog.
	 */
	public static boolean s_alert(String msg, IOK onOK) {
		if (theCurrentActivity == null) {
			if (onOK != null)
				onOK.onOK();
			return false;
		}
		theCurrentActivity.alert(msg, onOK);
		return true;
	}

	/**
	 * Dismissed in onDestroy whenever it is non-null.
	 */
	public AlertDialog altDlg = null;

	public AlertDialog confirm(String msg, IOK onOK) {
		return confirm(msg, onOK, new String[] { "是", "否" });
	}

	protected AlertDialog confirm(String msg, IOK onOK, String[] btns) {
		// The IOK is wrapped so that only the first button acts; the second button only closes the
		// dialog.
		return confirm(msg, new MyDialog.IYESNO() {
			@Override
			public void yes() {
				if (onOK != null)
					onOK.onOK();
			}

			@Override
			public void no() {
			}
		}, btns);
	}

	public static boolean s_confirm(final String msg,
			final MyDialog.IYESNO onSelect) {
		String[] btns_yes_no = new String[] { "是", "否" };
		return s_confirm(msg, onSelect, btns_yes_no);
	}

	/**
	 * Returns true as soon as the dialog has been queued on the current activity, not once the
	 * user has answered; the null check is repeated because the activity may end before the
	 * runnable runs.
	 */
	public static boolean s_confirm(final String msg,
			final MyDialog.IYESNO onSelect, final String[] btns_yes_no) {
		if (theCurrentActivity == null)
			return false;
		theCurrentActivity.runInMain(new Runnable() {
			@Override
			public void run() {
				if (theCurrentActivity == null)
					return;
				theCurrentActivity.confirm(msg, onSelect, btns_yes_no);
			}
		});

		return true;
	}

	public AlertDialog confirm(String msg, MyDialog.IYESNO onSelect) {
		return confirm(msg, onSelect, new String[] { "是", "否" });
	}

	protected AlertDialog confirm(String msg,
			final MyDialog.IYESNO onSelect, String[] btns) {
		// Returns null without calling onSelect when the activity is no longer alive. btns[0]
		// labels the yes button and btns[1] the no button. The dialog is built and shown on the
		// caller's thread.
		if (Api.isActivityAlive(this) == false) {
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(btns[0], new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				onSelect.yes();
				return;
			}
		});
		builder.setNegativeButton(btns[1],
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						onSelect.no();
						return;
					}
				});
		AlertDialog alt = builder.create();
		alt.show();
		return alt;
	}

	protected AlertDialog input_or_cancel_text(String msg, String hint,
			MyDialog.IINPUTCANCEL iict) {
		return MyDialog.input_or_cancel_text(this, msg, hint, iict);
	}

	public AlertDialog input_or_cancel_decimal(String msg, String hint,
			MyDialog.IINPUTCANCEL iict) {
		return MyDialog.input_or_cancel_decimal(this, msg, hint, iict);
	}

	protected AlertDialog input_or_cancel_ip(String msg, String hint,
			MyDialog.IINPUTCANCEL iict) {
		return MyDialog.input_or_cancel_ip(this, msg, hint, iict);
	}

	protected static AlertDialog input_or_cancel_text(String msg, String hint,
			MyDialog.IINPUTCANCEL iict, Context c) {
		return MyDialog.input_or_cancel_text(c, msg, hint, iict);
	}

	/**
	 * Session log lines are shown to the user as toasts.
	 */
	public void onSessionLog(ISession session, String log) {
		this.toast(log);
	}

	public String onSessionRequest(int requestId, int sessionId, String body) {
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. An install result exits the app, and a scanner result is
		// parsed and passed to onScanned.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_INSTALL_PACKAGES) {
				finishAll(true);
				return;
			}

			if (requestCode == IntentIntegrator.REQUEST_CODE) {
				IntentResult result = IntentIntegrator.parseActivityResult(
						requestCode, resultCode, data);
				if (result == null)
					return;
				String codeValue = result.getContents();
				// No contents is passed on as an empty string, so onScanned gets "" rather than
				// null.
				if (codeValue == null)
					this.onScanned("");
				else {
					if (this.onScanned(codeValue) != false)
						return;
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Subclasses can return false from needUpdatePauseTime to keep their pause from being
		// recorded.
		if (this.needUpdatePauseTime() == true)
			ShopApplication.updateLastPauseTime(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resuming marks this screen as current again and the app as in the foreground, and it
		// puts the screen at the front of the list if it is missing.
		theCurrentActivity = BaseActivity.this;
		ShopApplication.setBackgroundMode(false);

		if (_activities.contains(this) == false) {
			_activities.add(0, this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Android starts the next activity before stopping the previous one, so this check keeps
		// navigation between screens from being marked as going to the background.
		if (theCurrentActivity == this || theCurrentActivity == null) {
			ShopApplication.setBackgroundMode(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dialogs are dismissed so they do not outlive their window. The current pointer is
		// cleared only if it still points here.
		if (altDlg != null) {
			altDlg.dismiss();
		}
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
		}
		if (_activities.contains(this)) {
			_activities.remove(this);
		}
		if (theCurrentActivity == this) {
			theCurrentActivity = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		theCurrentActivity = this;
		ShopApplication.setBackgroundMode(false);

		// On a return from the home screen the session connection is only checked. Otherwise a
		// dead connection is restarted, and a live one with a kicked-out, failed, expired or
		// missing login calls onSessionOut.
		if (ShopApplication.isBackFromHome(this)) {
			Logger.app_log("come back");
			if (ShopApplication.theOne != null
					&& ShopApplication.theOne.session != null)
				ShopApplication.theOne.session.checkConnection(null);
		} else {
			if (ShopApplication.theOne != null
					&& ShopApplication.theOne.session != null) {
				ShopApplication.LOGIN_STATUS ls = ShopApplication.theOne.getLoginStatus();
				if (ShopApplication.theOne.session.isConnectionAlive() == false) {
					ShopApplication.theOne.session.start();
				} else if (ls == ShopApplication.LOGIN_STATUS.KICKED_OUT
						|| ls == ShopApplication.LOGIN_STATUS.LOGIN_CHECK_FAILED
						|| ls == ShopApplication.LOGIN_STATUS.LOGIN_EXPIRED
						|| ls == ShopApplication.LOGIN_STATUS.NO_ACCOUNT) {
					/*
					 * 未登录，或被踢 被踢/登录被拒、登录过期都需要重新登录。
					 */
					this.onSessionOut();
				}
			}
		}

		// Puts the screen at the front of the list when starting, matching onResume.
		if (_activities.contains(this) == false)
			_activities.add(0, this);
	}

	protected boolean needUpdatePauseTime() {
		return true;
	}

	public boolean Goto(Class<?> C, boolean delete_current, Bundle bundle,
			int requestCode) {
		// Delegates to ui.Goto with this activity as the source.
		return ui.Goto(this, C, delete_current, bundle, requestCode);
	}

	protected boolean onWillBack() {
		return true;
	}

	public boolean isNeedSession() {
		return true;
	}

	public String postRequest(Session.Request param, int command, int base_timeout,
			String body) {
		// command is passed as requestId and base_timeout as sessionId to the onSessionRequest
		// hook.
		return this.onSessionRequest(command, base_timeout, body);
	}

	protected void onSessionOut() {

	}

	protected boolean get(int command, int base_timeout, String body,
			IHandler h) {
		// Requires ShopApplication.theOne and its session to exist, since neither is checked for
		// null here.
		return ShopApplication.theOne.session.get(command, base_timeout, body,
				h, BaseActivity.this);
	}

	protected boolean get(int command, int base_timeout, String body,
			IHandler h, Context c) {
		return ShopApplication.theOne.session.get(command, base_timeout, body,
				h, c);
	}

	protected boolean rpc(int command, int base_timeout, String body,
			IHandler h, Context c) {
		return ShopApplication.theOne.session.rpc(command, base_timeout, body,
				h, c);
	}

	protected boolean rpc(int command, int base_timeout, String body,
			IResponse h, Context c) {
		return ShopApplication.theOne.session.rpc(command, base_timeout, body,
				h, c);
	}

	@Override
	public void finish() {
		super.finish();
		// Cleared at once rather than waiting for onDestroy, so static helpers stop using a screen
		// that is finishing.
		if (BaseActivity.theCurrentActivity == this) {
			BaseActivity.theCurrentActivity = null;
		}
	}

	protected void ConfirmExit(int title, int yes, int no, boolean finishAll) {
		String s = this.getString(title);
		String okText = this.getString(yes);
		String cancelText = this.getString(no);
		ConfirmExit(s, okText, cancelText, finishAll);
	}

	protected void ConfirmExit(String title, String okText, String cancelText,
			boolean finishAll) {
		// On yes, this screen finishes first and then finishAll runs with the given flag; the
		// cancel button only closes the dialog.
		this.confirm(title, new IOK() {
			@Override
			public void onOK() {
				BaseActivity.this.finish();
				BaseActivity.finishAll(finishAll);
			}
		}, new String[] { okText, cancelText });
	}

	public static void finishAll(boolean exit) {
		// finish does not modify _activities, since removal happens later in onDestroy, so
		// iterating here is not disturbed. The list is then cleared, and exit true also calls exit
		// on the NetApp application when it exists.
		for (BaseActivity a : _activities) {
			a.finish();
		}
		_activities.clear();
		if (exit == true) {
			NetApp a = NetApp.getApplication();
			if (a != null)
				a.exit();
		}
	}

	public static void showToastShort(String msg) {
		ShopApplication.toast(msg);
	}

	public static void refreshImage(final String altText) {
		if (theCurrentActivity == null)
			return;
		// The current activity is checked again inside the runnable because it may be cleared
		// before the runnable runs.
		MainThread.run(theCurrentActivity, new Runnable() {
			@Override
			public void run() {
				if (theCurrentActivity == null)
					return;
				theCurrentActivity.onRefreshImage(altText);
			}
		});
	}

	protected void onRefreshImage(String altText) {

	}

	/**
	 * A return of 0 tells onCreate not to call setContentView.
	 */
	protected int getActivityLayout() {
		return 0;
	}

	protected boolean isForcePortrait() {
		return false;
	}

	protected boolean isForceLandscape() {
		return false;
	}

	protected boolean isForceFullScreen() {
		return false;
	}

	public void showProgress(String msg) {
		// The dialog is created on first use, and a null or empty msg keeps the previous message,
		// so repeated calls reuse the same dialog.
		MainThread.run(this, new Runnable() {
			@Override
			public void run() {
				if (BaseActivity.this.dlg == null)
					BaseActivity.this.dlg = new ProgressDialog(BaseActivity.this);
				if (msg != null && msg.equals("") == false)
					BaseActivity.this.dlg.setMessage(msg);
				BaseActivity.this.dlg.show();
			}
		});
	}

	public void dismissProgress() {
		MainThread.run(this, new Runnable() {
			@Override
			public void run() {
				// Does nothing if showProgress has never run on this activity.
				if (BaseActivity.this.dlg == null)
					return;
				BaseActivity.this.dlg.dismiss();
			}
		});
	}

	/**
	 * Default hook: returns false, so nothing handles the pay value unless a subclass overrides
	 * it.
	 */
	public boolean onPayValue(String direction, int yuanFen) {
		return false;
	}

	/**
	 * Default hook: returns true for every barcode from an InputerControl unless a subclass
	 * overrides it.
	 */
	public boolean onBarcodeScanned(InputerControl ic, String barcode) {
		return true;
	}
}
