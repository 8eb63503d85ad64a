/*
 * Abstract base for screens registered in the application-wide ActivityStack reached through
 * ShopApplication.theOne. Actions and clicks go to that stack, unless a popup is open; the popup
 * then receives clicks, selection and back presses. At most one BasePopupWindow is held in popup.
 * Goto records this activity in stack.historyPages when it leaves without finishing, and onResume
 * and onDestroy remove that record again. Camera capture, album saving and file picking check
 * permissions first, and onActivityResult hands their results to the callback or tag stored when
 * each was started.
 */
package com.pelvorio.comm.ui.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.layout.RowsLayout;
import com.pelvorio.comm.ui.layout.SelectGroupLayout;
import com.pelvorio.comm.ui.view.SVGView;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.ui.window.SinglePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.common.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;

public abstract class StackActivity extends AppBaseActivity implements
		IStackActivity, HeaderView.IHeaderDelegate {
	/**
	 * Request codes passed to startActivityForResult and requestPermissions. This class itself
	 * reacts only to REQUEST_CAM_CAPTURE, REQUEST_PICK_VIDEO, REQUEST_PICK_IMAGE and
	 * REQUEST_PERMISSION_COARSE_LOCATION.
	 */
	public static final int REQUEST_ADDRESS = 1021;
	public static final int REQUEST_ADD_MEMBER = 1014;
	public static final int REQUEST_ADD_OPTION = 1001;
	public static final int REQUEST_ADD_PRODUCT = 1012;
	public static final int REQUEST_CAM_CAPTURE = 16;
	public static final int REQUEST_CODE_BUY = 1019;
	public static final int REQUEST_CONFIRM_ORDER = 1018;
	public static final int REQUEST_EDIT = 1005;
	public static final int REQUEST_ENABLE_BLUETOOTH = 12;
	public static final int REQUEST_PERMISSION_CAM = 17;
	public static final int REQUEST_PERMISSION_COARSE_LOCATION = 13;
	public static final int REQUEST_PERMISSION_QUERY_ALL_PACKAGES = 19;
	public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 15;
	public static final int REQUEST_PICK_IMAGE = 2;
	public static final int REQUEST_PICK_VIDEO = 1;
	public static final int REQUEST_SCAN = 4;
	public static final int REQUEST_SELECT = 1006;
	public static final int REQUEST_SELECT_PRODUCT = 10017;
	public static final int REQUEST_SELECT_UNIT = 1003;
	public static final int REQUEST_SETUP = 1013;
	public static final int REQUEST_SET_VALUE = 3;
	public static final int REQUEST_SUBMIT_ACTION = 1020;
	public static final int REQUEST_TTS_ENGINE = 18;

	/**
	 * Receiver for a camera capture; onActivityResult calls onOK with the bitmap decoded from the
	 * captured file.
	 */
	public interface IImageCapture {
		public void onOK(Bitmap map);

		public void onFailed(String err);
	}

	/**
	 * Returns null when there is no application instance; otherwise the stack resolves the action
	 * string with this activity as its origin.
	 */
	public final IStackActivity doAction(String action) {
		if (getStack() == null)
			return null;

		return getStack().doAction(action, this);
	}

	@Override
	public ActivityStack getStack() {
		if (ShopApplication.theOne == null)
			return null;

		return ShopApplication.theOne.getActivityStack();
	}

	/**
	 * Formats the action before dispatch; for example, ("%s_%d", "item", 3) dispatches "item_3".
	 */
	public IStackActivity doAction(String format, Object... args) {
		return doAction(String.format(format, args));
	}

	/**
	 * A null selection becomes an empty JSON array, but items must be non-null because its
	 * toString is called. deselect_able is always true, and "popup" is passed as the last argument
	 * to Api.buildURL.
	 */
	public String multiSelectAction(String name, String title,
			JSONArray selected, JSONArray items) {
		if (selected == null)
			selected = new JSONArray();

		return Api.buildURL("multi_select_window", new Object[] { "name", name,
				"title", title, "selected", selected.toString(), "items",
				items.toString(), "deselect_able", true }, "popup");
	}

	/**
	 * Original text colours of views currently grayed by setReadOnly; weak keys let entries
	 * disappear once a view is collected.
	 */
	private final Map<View, ColorStateList> readOnlyColors = new WeakHashMap<View, ColorStateList>();

	/**
	 * An EditText loses its cursor and focus; a Button is also disabled. Any other view only loses
	 * focusability, and its colour is left alone.
	 */
	public void setReadOnly(View view, boolean readOnly) {
		if (view instanceof EditText) {
			EditText et = (EditText) view;

			setReadOnlyColor(et, readOnly);
			et.setCursorVisible(!readOnly);
		} else if (view instanceof Button) {
			Button btn = (Button) view;
			setReadOnlyColor(btn, readOnly);
			btn.setEnabled(!readOnly);
		}

		view.setFocusable(!readOnly);
		view.setFocusableInTouchMode(!readOnly);
	}

	/** Grays the text while read-only, and gives the view its own colours back after. */
	private void setReadOnlyColor(TextView view, boolean readOnly) {
		if (readOnly) {
			// Recording only the first time keeps a second read-only call from saving the gray
			// colour as the original.
			if (!readOnlyColors.containsKey(view))
				readOnlyColors.put(view, view.getTextColors());
			view.setTextColor(getResources().getColor(R.color.lightGray));
		} else {
			// remove returns null for a view never made read-only, so its colour stays as it is.
			ColorStateList orig = readOnlyColors.remove(view);
			if (orig != null)
				view.setTextColor(orig);
		}
	}

	/**
	 * The one open popup, or null; set by popupWindowAt and cleared by dismiss or by the window's
	 * onDismiss.
	 */
	protected BasePopupWindow popup = null;

	/**
	 * Does nothing when no popup is open; otherwise it also closes the options menu.
	 */
	public void dismiss() {
		if (popup != null) {
			popup.dismiss();
			popup = null;
			closeOptionsMenu();
		}
	}

	protected void requestLocationPermission() {
		// WRITE_EXTERNAL_STORAGE is requested under the same code, and onRequestPermissionsResult
		// starts location for that code.
		ActivityCompat.requestPermissions(this, new String[] {
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE },
				REQUEST_PERMISSION_COARSE_LOCATION);
	}

	/**
	 * Returns true only when location permission is already granted. Otherwise it returns false,
	 * and if request is true it asks at once (empty tip) or only after the user confirms an alert
	 * showing needTip.
	 */
	public boolean checkLocationPermission(boolean request, String needTip) {
		if (!Api.isLocationPermissionGranted(this)) {

			if (request) {
				if (Api.isNullOrEmpty(needTip))
					requestLocationPermission();
				else {
					this.alert(needTip, new IOK() {

						@Override
						public void onOK() {
							requestLocationPermission();

						}
					});
				}
			}

			return false;
		}

		return true;
	}

	public boolean popupWindow(int layout, Bundle args) {
		return popupWindowAt(layout, args, Gravity.BOTTOM, true);
	}

	@Override
	public boolean popupWindowAt(int layout, Bundle args, int gravity,
			boolean animate) {
		// onDismiss clears the field so a later popupWindowAt won't dismiss a window that is
		// already gone.
		SinglePopupWindow win = new SinglePopupWindow(this, layout, args) {

			@Override
			public void onDismiss() {
				StackActivity.this.popup = null;
			}

			@Override
			protected void onCreateContentView(View view) {

			}

		};

		return popupWindowAt(win, gravity, animate);
	}

	public boolean popupWindow(Class<?> cls, Bundle args) {
		return popupWindow(cls, args, Gravity.BOTTOM, true);
	}

	@Override
	public boolean popupWindow(Class<?> cls, Bundle args, int gravity,
			boolean animate) {
		try {
			// The popup class must declare a (StackActivity, Bundle) constructor; any reflection
			// failure is printed and falls through to the "popup failed!" alert and false.
			Constructor<?> cons = cls.getDeclaredConstructor(
					StackActivity.class, Bundle.class);
			try {

				return popupWindowAt((BasePopupWindow) cons.newInstance(this,
						args), gravity, animate);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		this.alert("popup failed!" + cls.toString());
		return false;
	}

	public boolean popupWindow(BasePopupWindow win) {
		return popupWindowAt(win, Gravity.BOTTOM, true);
	}

	/**
	 * Subclasses override this to refuse a popup; the default accepts every window.
	 */
	protected boolean willPopup(BasePopupWindow win) {
		return true;
	}

	/**
	 * Any open popup is dismissed first, and a root view is required. The window is shown in the
	 * root's parent ViewGroup, with bottom gravity and animation as the defaults used by the
	 * shorter overloads.
	 */
	public boolean popupWindowAt(BasePopupWindow win, int gravity,
			boolean animate) {
		if (popup != null)
			dismiss();

		View root = getRootView();

		if (root == null) {
			toast("无父节点");
			return false;
		}

		popup = win;

		if (!willPopup(popup))
			return false;

		popup.show((ViewGroup) root.getParent(), gravity, animate);
		return true;
	}

	/**
	 * Updates the radio state of the enclosing SelectGroupLayout, if any, and then forwards the
	 * click to an open popup.
	 */
	public void onGroupButtonClick(View v) {
		SelectGroupLayout list = findParent(v, SelectGroupLayout.class);
		if (list != null)
			list.onRadioChanged(v);

		if (popup != null) {
			popup.onSelect(v);
		}
	}

	/**
	 * An open popup may consume the selection by returning true; otherwise the view's selected
	 * state toggles.
	 */
	public void onSelect(View v) {
		if (popup != null) {
			if (popup.onSelect(v))
				return;
		}

		v.setSelected(!v.isSelected());
	}

	public void onSelectResult(BasePopupWindow win, String id,
			List<?> selected_items) {

		win.dismiss();
	}

	@Override
	protected void onDataChanged() {
		super.onDataChanged();

		MainThread.run(this, new Runnable() {
			@Override
			public void run() {
				refreshHeader();
			}
		});
	}

	protected void onTip() {

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Coming back to the front removes this activity from historyPages, where Goto put it when
		// leaving without finishing.
		ActivityStack stack = getStack();

		if (stack == null)
			return;

		if (stack.historyPages.contains(this))
			stack.historyPages.remove(this);

		refreshHeader();

	}

	/**
	 * Skipped when the subclass needs no session, when there is no application, or when the login
	 * activity is this one or already in history; the last check keeps login screens from
	 * stacking. Otherwise it opens login without finishing this activity.
	 */
	protected void onSessionOut() {
		if (!isNeedSession())
			return;

		if (ShopApplication.theOne == null)
			return;

		Class<?> login = ShopApplication.theOne.getLoginActivity();

		if (login.isInstance(this) || getStack().hasHistory(login))
			return;

		toast("请重新登入！");
		Goto(login, false, null, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A destroyed activity is dropped from history, so the stack keeps no dead pages.
		ActivityStack stack = getStack();

		if (stack != null && stack.historyPages.contains(this))
			stack.historyPages.remove(this);
	}

	public boolean set(int id, Object val, int container) {
		View root = findViewById(container);

		if (root == null)
			return false;

		return set(id, val, root);
	}

	public boolean setVisibility(int id, int visibility) {
		return setVisibility(id, visibility, getRootView());
	}

	public boolean setVisibility(int id, int visibility, View root) {
		if (root == null)
			return false;

		View child = root.findViewById(id);
		if (child == null)
			return false;

		child.setVisibility(visibility);

		return true;
	}

	/**
	 * Each id is looked up inside the previous match, the first one in the activity; for example,
	 * (a, b) finds b inside a. Any miss, or no ids at all, returns null.
	 */
	public View findViewByIds(int... ids) {
		View current = null;
		for (int id : ids) {
			if (current == null)
				current = findViewById(id);
			else
				current = current.findViewById(id);

			if (current == null)
				return null;
		}

		return current;
	}

	/**
	 * The superclass gets the first try, and a null root means getRootView(). For an SVGView, null
	 * hides it with GONE, 0 makes it INVISIBLE so its space is kept, and any other Integer sets
	 * that raw resource. An ImageView is filled by Api.fillImageView but still returns false.
	 */
	@Override
	public boolean set(int id, Object val, View root) {

		 if (super.set(id, val, root))
		 return true;

		 if (root == null)
		 root = getRootView();
		
		 View view = root.findViewById(id);
		 if (view == null)
		 return false;
		 if (view instanceof SVGView) {
		 SVGView image = (SVGView) view;
		 if (val == null)
		 image.setVisibility(View.GONE);
		 else {
		 Integer img = (Integer) val;
		
		 if (img == 0)
		 image.setVisibility(View.INVISIBLE);
		 else
		 image.setImageRawResource(img.intValue(), null);
		 }
		 return true;
		 }
		
		 if (view instanceof ImageView) {
		 Api.fillImageView((ImageView) view, val, 0, null);
		 }
		
		 return false;
	}

	public void fillRows(RowsLayout layout) {

	}

	

	public HeaderView.MenuButtonInfo getRightMenu() {
		return null;
	}

	protected final void onMenuPressed() {

		super.onMenuPressed();
	}

	/**
	 * While a popup is open it receives every click; otherwise the stack dispatches on the clicked
	 * view.
	 */
	@Override
	public void onClick(View view) {
		if (this.popup != null)
			popup.onClick(view);
		else
			getStack().doAction(view, this);
	}

	/**
	 * An open popup always consumes back, but it is dismissed only when its dissable flag is set.
	 */
	@Override
	public boolean onBackspace() {
		if (popup != null) {
			if (popup.dissable) {
				dismiss();
			}
			return true;
		} else
			return super.onBackspace();
	}

	public void finishWithResult(int result) {
		super.setResult(result);
		super.finish();
	}

	protected void finishWithResult(int result, Bundle args) {
		Intent intent = new Intent();
		intent.putExtras(args);
		super.setResult(result, intent);
		super.finish();
	}

	/**
	 * With kill, this activity finishes first; otherwise it is added to historyPages. A positive
	 * requestCode waits for a result. A missing activity is toasted and returns false, after the
	 * finish or history entry has already happened.
	 */
	@Override
	public boolean Goto(Class<?> cls, boolean kill, Bundle args,
			int requestCode) {

		Intent intent = new Intent();
		if (args != null)
			intent.putExtras(args);
		if (cls != null) {
			intent.setClass(this, cls);

		}

		if (kill)
			this.finish();
		else
			getStack().historyPages.add(this);

		try {
			if (requestCode > 0) {
				startActivityForResult(intent, requestCode);
			} else {
				this.startActivity(intent);
			}
		} catch (ActivityNotFoundException ex) {
			toast(ex.toString());
			return false;
		}

		return true;
	}

	/**
	 * Subclasses return false to make onSessionOut do nothing.
	 */
	@Override
	public boolean isNeedSession() {
		return true;
	}

	Uri mImageUri;

	/**
	 * On API 23 and above, missing storage permission is requested and the save is retried when it
	 * is granted, while missing camera permission is requested under code 0 without a retry; both
	 * return false. The bitmap is then written as quality-100 JPEG into DCIM under filename and
	 * registered through saveToGallery.
	 */
	protected boolean saveToAlbum(final Bitmap map, final String filename) {

		if (Build.VERSION.SDK_INT >= 23) {
			if (!NetApp.theOne.checkExternalStorageGranted()) {
				this.requestExtendStorageWritePermission(new IOKFAILED() {
					@Override
					public void ok() {
						saveToAlbum(map, filename);
					}

					@Override
					public void failed(String err) {
						toast(err);

					}
				});

				return false;
			}

			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.CAMERA }, 0);
				return false;
			}
		}

		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			toast("sdcard未使用");
			return false;
		}

		File appDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				.getAbsoluteFile();
		if (!appDir.exists()) {
			appDir.mkdir();
		}

		File file = new File(appDir, filename);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// 通过io流的方式来压缩保存图片
			map.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			toast("保存失败！");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			toast("保存失败！");
			return false;
		}

		saveToGallery(file, null);
		return true;

	}

	/**
	 * The MIME type is chosen from the extension, ignoring case; for example, "photo.JPG" gives
	 * image/jpeg. Other extensions return false before anything is inserted. DATE_ADDED is stored
	 * in seconds, so 1700000000123 ms becomes 1700000000.
	 */
	protected boolean saveToGallery(File imageFile, String name) {

		if (Api.isNullOrEmpty(name))
			name = imageFile.getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		if (name.toUpperCase().endsWith(".JPEG")
				|| name.toUpperCase().endsWith(".JPG"))
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		else if (name.toUpperCase().endsWith(".PNG"))
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		else if (name.toUpperCase().endsWith(".GIF"))
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
		else
			return false;

		values.put(MediaStore.Images.Media.DATE_ADDED,
				System.currentTimeMillis() / 1000);
		values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());

		ContentResolver mContentResolver = getContentResolver();
		mContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		// 发送广播文件变动消息，让媒体库更新，不然需要重启重启的时候才有。
		getApplication().sendBroadcast(
				new android.content.Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(imageFile)));

		return true;
	}

	// 拍照保存到sdcard
	IImageCapture iofCapture = null;
	/**
	 * File the camera app writes into; set by startCapture and read back through mImageUri.
	 */
	File tempFile = null;

	/**
	 * Builds a name such as "JPEG_20240101_120000_", to which createTempFile adds a random part
	 * and ".jpg", in the app's pictures directory. Returns null if creation fails.
	 */
	private File createImageFile() {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";

		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = null;
		try {
			image = File.createTempFile(imageFileName, /* prefix */
			".jpg", /* suffix */
			storageDir /* directory */
			);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Camera permission is checked first and, when missing, is requested with no retry. Missing
	 * storage permission retries this method once granted. The callback and output URI are stored
	 * before launching; from API 24 the URI comes from FileProvider, and earlier it is a plain
	 * file URI.
	 */
	protected boolean startCapture(final IImageCapture iofc) {

		if (Build.VERSION.SDK_INT >= 23) {
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.CAMERA },
						REQUEST_PERMISSION_CAM);
				return false;
			}

			if (NetApp.theOne.checkExternalStorageGranted() == false) {
				this.requestExtendStorageWritePermission(new IOKFAILED() {

					@Override
					public void ok() {
						startCapture(iofc);
					}

					@Override
					public void failed(String err) {
						toast(err);
					}
				});

				return false;
			}
		}

		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
			toast("NO CAM!");
			return false;
		}

		iofCapture = iofc;

		tempFile = createImageFile();
		if (tempFile == null)
			return false;

		if (android.os.Build.VERSION.SDK_INT >= 24)
			mImageUri = FileProvider.getUriForFile(this, Api.getAuthFileProvider(this.getApplicationContext()),tempFile);
		else		
			mImageUri = Uri.fromFile(tempFile);

		
		takePictureIntent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.name());
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

		startActivityForResult(takePictureIntent, REQUEST_CAM_CAPTURE);

		return true;
	}

	/**
	 * For the location code, location is started whatever grantResults contains.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_PERMISSION_COARSE_LOCATION) {
			ShopApplication.theOne.startLocation();
		}

	}

	protected  void onPickFile(Uri uri,Object tag){
		
	}
	
	/**
	 * Tag handed back with the picked URI; each pickFile call replaces it.
	 */
	private Object pickTag = null;

	/**
	 * Uses REQUEST_PICK_IMAGE for every content type, so onActivityResult treats all picks alike.
	 */
	public void pickFile(String contentType,Object tag) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(contentType);

		pickTag=tag;
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	public void requestImage(Object tag) {
		requestImage(tag, "image/*");
	}
	
	public void requestImage(final Object tag, final String contentType) {
		
		// On API 23 and above, without READ_MEDIA_IMAGES the picker opens only after
		// requestMediaPermission reports success.
		if (Build.VERSION.SDK_INT >= 23) {
			int result = checkSelfPermission("android.permission.READ_MEDIA_IMAGES");
			if (result != PackageManager.PERMISSION_GRANTED) {
				requestMediaPermission(new IOKFAILED() {
					@Override
					public void ok() {
						pickFile(contentType, tag);
					}

					public void failed(String err) {
						toast(err);
					}
				});

				return;
			} 
		}
		
		pickFile(contentType, tag);
	}

	/**
	 * Results other than RESULT_OK are ignored. A capture is decoded from mImageUri and passed to
	 * iofCapture, and a missing file is only printed. A pick with no data returns silently, a null
	 * URI is toasted, and otherwise the URI and pickTag go to onPickFile.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CAM_CAPTURE) {
				try {
					ContentResolver mContentResolver = getContentResolver();

					if (mContentResolver == null){
						toast("read data failed!");
						return;
					}

					InputStream is = mContentResolver.openInputStream(mImageUri);
					Bitmap thePict;
					try {
						thePict = BitmapFactory.decodeStream(is);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					if (iofCapture != null)
						iofCapture.onOK(thePict);


				} catch (FileNotFoundException e) {
					e.printStackTrace();

				}
			}
			else if  (requestCode == REQUEST_PICK_VIDEO || requestCode == REQUEST_PICK_IMAGE){
				
				 if (data == null) {
		                return;
		            }
	            Uri uri = data.getData();
	            
	            if (uri == null){
	            	this.toast("文件不可用，请重新选择");
	            	return;
	            }
	           
	            onPickFile(uri,pickTag);
	            
	          
	            return;
			}

		}
	}
}
