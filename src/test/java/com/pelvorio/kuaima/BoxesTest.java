package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.host.Device;
import com.pelvorio.host.Launcher;
import com.pelvorio.host.State;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.setup.device.DeviceInfoActivity;
import com.pelvorio.kuaima.setup.device.ScreensActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Device jobs with stand-ins: self-service screens, vending machines, self shop, cameras, local server box. */
@Config(qualifiers = "h1200dp")
public class BoxesTest extends AppTest {
	State.Shop shop;
	DeviceInfoActivity hub;

	@Before
	public void webViewHost() {
		// as in SellingTest: CookieSyncManager works once a WebView exists, which Robolectric's does not do
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void endProcess() throws Exception {
		// the app's process ends with the test: its static list of live screens goes with it
		for (String f : new String[]{"theCurrentActivity", "_activities"}) {
			java.lang.reflect.Field field = BaseActivity.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, f.equals("_activities") ? new java.util.ArrayList<BaseActivity>() : null);
		}
	}

	/** Logs in as admin (licence valid), opens the device hub and taps the row. */
	void openDevice(String row) throws Exception {
		loginAsAdmin(true);
		shop = server.state.shops.values().iterator().next();
		waitFor(MainActivity.class, 10000);
		click("设置");
		tap("设备管理");
		hub = waitFor(DeviceInfoActivity.class, 5000);
		if (row != null)
			tap(row);
	}

	/** Back on the device hub, taps the row again. */
	void reopen(String row) {
		front = hub;
		tap(row);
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

	/** Long-presses the list row showing the text and picks the item of its context menu. */
	void longTap(String text, int group, int item) {
		View v = find(front.getWindow().getDecorView(), text);
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int pos = list.getPositionForView(v);
		list.getOnItemLongClickListener().onItemLongClick(list, v, pos, pos);
		RoboMenuItem mi = new RoboMenuItem(item);
		mi.setGroupId(group);
		front.onContextItemSelected(mi);
		Launcher.run(100);
	}

	/** Answers the dialog in front: types the text when it asks for one, then taps the button. */
	void answer(String text, String button) {
		Launcher.run(100);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		if (text != null)
			((EditText) d.findViewById(com.pelvorio.common.R.id.text)).setText(text);
		for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
			if (d.getButton(b) != null && button.contentEquals(d.getButton(b).getText())) {
				d.getButton(b).performClick();
				Launcher.run(200);
				return;
			}
		fail("no button " + button);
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

	boolean shows(String text) {
		return find(front.getWindow().getDecorView(), text) != null;
	}

	void untilShows(String text) {
		until(text + " on " + front.getClass().getSimpleName(), () -> {
			front = Launcher.current(front);
			return shows(text);
		});
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A second app as a self-service screen: asks for an invite code, which the admin enters. */
	String screenInvite(Device screen) throws Exception {
		return screen.rpc(18, 11, new JSONObject()).getString(1);
	}

	/** The invited screen logs in with the token the server gave it. */
	void screenLogsIn(Device screen, int screen_id) throws Exception {
		JSONObject row = shop.table("screens").getJSONObject(screen_id - 1);
		assertEquals(0, screen.rpc(4, 0, new JSONObject().put("account", PHONE).put("token", row.getString("token"))
				.put("space", shop.space).put("role", 11).put("dvc_no", "SCREEN-" + screen_id)).getInt(0));
	}

	@Test
	public void screensInvitedByCodeShowOnlineAndUnbind() throws Exception {
		openDevice("自助收银机");
		ScreensActivity list = waitFor(ScreensActivity.class, 5000);
		untilShows("尚没有设备。");
		Device screen = new Device();
		String code = screenInvite(screen);
		shadowOf(list).clickMenuItem(2);
		answer(code, "确定");
		until("the screen bound", () -> toast() != null && toast().equals("添加成功！"));
		screenLogsIn(screen, 1);
		reopen("自助收银机");
		waitFor(ScreensActivity.class, 5000);
		untilShows("在线");
		assertTrue(shows("收银台1"));
		longTap("收银台1", 1, 3);
		answer(null, "是");
		untilShows("未绑定");
		assertTrue(!shop.table("screens").getJSONObject(0).optBoolean("binded"));
		screen.close();
	}
}
