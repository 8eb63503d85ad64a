package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.TimeoutWatcher;
import com.pelvorio.host.CloudServer;
import com.pelvorio.host.Launcher;
import com.pelvorio.host.State;
import com.pelvorio.kuaima.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the job tests: the cloud server stand-in runs behind each test, and the app is started
 * from its manifest as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected CloudServer server;
	/** The activity in front, as far as the test has followed the app. */
	protected Activity front;

	@Before
	public void startServer() throws Exception {
		server = new CloudServer().start();
		// Android lets CookieSyncManager.getInstance() work once a WebView exists; Robolectric's
		// WebView does not, so the host does it as the WebView would.
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
		// the speech engine the app's Speaker asked for is bound and ready, as Android reports it
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null)
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	@After
	@SuppressWarnings("unchecked")
	public void stopServer() {
		// the test's app ends with it: its screens (stopped, as when the process goes, so their
		// timers end) and its connection, which would otherwise outlive the test and reach the
		// next test's app and server
		for (BaseActivity a : new ArrayList<BaseActivity>(
				(List<BaseActivity>) ReflectionHelpers.getStaticField(BaseActivity.class, "_activities")))
			try {
				ActivityController.of(a).stop();
			} catch (Throwable e) {
				// already stopped or never started
			}
		BaseActivity.finishAll(false);
		if (ShopApplication.theOne != null && ShopApplication.theOne.session != null)
			ShopApplication.theOne.session.close(0);
		// an app that exited in the test dropped theOne, yet Robolectric still calls its
		// onTerminate (a device never does), which reads theOne
		if (ShopApplication.theOne == null)
			ShopApplication.theOne = (ShopApplication) RuntimeEnvironment.getApplication();
		server.stop();
		// the app's process ends with the test: its pending timers and its static list of live
		// screens go with it, so that none reaches the next test's app
		TimeoutWatcher w = TimeoutWatcher.getInstance();
		synchronized (ReflectionHelpers.getField(w, "obj_queue")) {
			((List<?>) ReflectionHelpers.getField(w, "obj_queue")).clear();
			((Map<?, ?>) ReflectionHelpers.getField(w, "objs")).clear();
		}
		ReflectionHelpers.setStaticField(BaseActivity.class, "theCurrentActivity", null);
		ReflectionHelpers.setStaticField(BaseActivity.class, "_activities", new ArrayList<BaseActivity>());
	}

	/** Starts the app from its launcher activity. */
	protected Activity startApp() {
		return front = Launcher.start();
	}

	public static final String PHONE = "13800138000", PASSWORD = "abc123";

	/**
	 * An admin account with one shop on the stand-in (business category set, licence valid or
	 * not), logged in from the app's start through the login screen. Returns the screen it opens.
	 */
	protected Activity loginAsAdmin(boolean licenceValid) throws Exception {
		State.Account acc = server.state.addAccount(PHONE, PASSWORD);
		State.Shop shop = server.state.addShop(acc, "测试店");
		shop.info.put("bsns_cate", 1);
		server.state.setLicenceValid(shop, licenceValid);
		startApp();
		login(PHONE, PASSWORD);
		Launcher.run(1000);
		return front = Launcher.current(front);
	}

	/** On the login screen: types the phone and password, ticks the licence box, taps 登 入. */
	protected void login(String phone, String password) {
		LoginActivity a = waitFor(LoginActivity.class, 10000);
		((TextView) a.findViewById(R.id.et_phone)).setText(phone);
		((TextView) a.findViewById(R.id.et_password)).setText(password);
		((CheckBox) a.findViewById(R.id.cb_accept_license)).setChecked(true);
		click("登 入");
	}

	/** Taps the visible view in front that shows the text. */
	protected void click(String text) {
		View v = find(front.getWindow().getDecorView(), text);
		if (v == null)
			fail("no view shows " + text + " on " + front.getClass().getSimpleName());
		v.performClick();
		Launcher.run(100);
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Runs the app until an activity of the class is in front, for at most ms. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T waitFor(Class<T> cls, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Launcher.run(50);
			front = Launcher.current(front);
			if (cls.isInstance(front))
				return (T) front;
		}
		fail("expected " + cls.getSimpleName() + " in front, but is " + front.getClass().getSimpleName());
		return null;
	}

	/** Taps the row or button showing the text: its clickable parent, or its list item. */
	void tap(String text) {
		View v = find(front.getWindow().getDecorView(), text);
		if (v == null)
			fail("no view shows " + text + " on " + front.getClass().getSimpleName());
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			ViewParent p = v.getParent();
			if (v.isClickable() && v.hasOnClickListeners()) {
				v.performClick();
				break;
			}
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				break;
			}
		}
		Launcher.run(100);
	}

	/** Long-presses the list row showing the text and picks the item of the context menu's group. */
	void longTap(String text, int group, int item) {
		Launcher.run(200);
		View v = find(front.getWindow().getDecorView(), text);
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int pos = list.getPositionForView(v);
		list.getOnItemLongClickListener().onItemLongClick(list, v, pos, pos);
		RoboMenuItem mi = new RoboMenuItem(item);
		mi.setGroupId(group);
		front.onContextItemSelected(mi);
		Launcher.run(300);
	}

	/** Presses the dialog's yes/ok button, after typing the text into its input if given. */
	protected void answer(String input) {
		Launcher.run(200);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (input != null)
			((EditText) d.findViewById(com.pelvorio.common.R.id.text)).setText(input);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.run(300);
	}

	/** The editor (input, check, product picker) the last tap opened answers with the extras. */
	void edit(Object... extras) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if ("name".equals(extras[0]))
			assertEquals(extras[1], i.getStringExtra("name"));
		Intent r = new Intent();
		for (int k = 0; k < extras.length; k += 2)
			if (extras[k + 1] instanceof Integer)
				r.putExtra((String) extras[k], (Integer) extras[k + 1]);
			else
				r.putExtra((String) extras[k], (String) extras[k + 1]);
		shadowOf(front).receiveResult(i, Activity.RESULT_OK, r);
		Launcher.run(300);
	}

	/** The picker in front has finished: its result goes back to the screen that opened it. */
	<T extends Activity> T back(T caller) {
		Activity picker = front;
		assertTrue(picker.isFinishing());
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		front = caller;
		Launcher.run(300);
		return caller;
	}

	/** Runs the app until the condition holds, for at most 10 s. */
	static void until(String what, java.util.function.BooleanSupplier ok) {
		long end = System.currentTimeMillis() + 10000;
		while (!ok.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Launcher.run(50);
		}
	}

	String text(int group, int id) {
		return ((TextView) front.findViewById(group).findViewById(id)).getText().toString();
	}
}
