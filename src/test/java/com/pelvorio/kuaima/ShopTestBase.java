package com.pelvorio.kuaima;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.host.Launcher;
import com.pelvorio.host.State;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the setup job tests share: logging in to a shop of a category, following screens, rows,
 * pickers, dialogs. A tall screen shows every row of the longer lists.
 */
@Config(qualifiers = "w400dp-h1600dp")
public abstract class ShopTestBase extends AppTest {
	protected State.Shop shop;

	/** The admin's new shop of the business category, licence valid or expired. */
	protected State.Shop newShop(int bsns_cate, boolean licenceValid) throws Exception {
		State.Account acc = server.state.addAccount(PHONE, PASSWORD);
		shop = server.state.addShop(acc, "测试店");
		shop.info.put("bsns_cate", bsns_cate);
		server.state.setLicenceValid(shop, licenceValid);
		return shop;
	}

	/** The admin of a new shop of the business category logs in on the login screen; next() follows. */
	protected Activity loginShop(int bsns_cate, boolean licenceValid) throws Exception {
		newShop(bsns_cate, licenceValid);
		return login();
	}

	/** The app starts and the admin logs in on the login screen. */
	protected Activity login() {
		startApp();
		login(PHONE, PASSWORD);
		return front;
	}

	/** The screens left open would be the app's current screen in the next test (a static). */
	@After
	public void finishScreens() {
		BaseActivity.finishAll(false);
		if (front != null)
			front.finish();
	}

	/** Opens the action as the screens do, from the screen in front. */
	protected <T extends Activity> T open(String action, Class<T> cls) {
		((StackActivity) front).doAction(action);
		return next(cls);
	}

	/** The screens the test follows, the one in front last, each with its request when started for a result. */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();

	/**
	 * Runs the app until a screen of the class is in front, following the screens it starts (the
	 * one below is stopped; a screen is its task's root when nothing live is below it) and the ones
	 * it finishes (the one below gets the result and starts again), as Android does.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Class<T> cls) {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			Launcher.run(50);
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() == null || !i.getComponent().getPackageName().equals(front.getPackageName()))
					continue; // another app's screen (permissions, browser ...)
				stack.removeIf(c -> c.get().isFinishing());
				ShadowActivity.IntentForResult r = requestOf(i);
				if (!front.isFinishing() && !stack.isEmpty() && stack.get(stack.size() - 1).get() == front)
					quietly(() -> stack.get(stack.size() - 1).pause().stop());
				try {
					ActivityController<? extends Activity> c = Robolectric.buildActivity(
							Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
					shadowOf(c.get()).setIsTaskRoot(front.isFinishing() && stack.isEmpty());
					stack.add(c);
					if (r != null)
						requests.put(c.get(), r);
					front = c.get();
					quietly(c::setup);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			if (front.isFinishing() && !stack.isEmpty() && stack.get(stack.size() - 1).get() == front) {
				Activity done = stack.remove(stack.size() - 1).get();
				stack.removeIf(c -> c.get().isFinishing());
				if (stack.isEmpty())
					continue;
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				ShadowActivity.IntentForResult r = requests.remove(done);
				if (r != null)
					shadowOf(below.get()).receiveResult(r.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				front = below.get();
				quietly(() -> below.restart().resume());
			}
			if (cls.isInstance(front) && !front.isFinishing())
				return (T) front;
		}
		fail("expected " + cls.getSimpleName() + " in front, but is " + front.getClass().getSimpleName());
		return null;
	}

	/** Every visible text of the screen in front, each followed by "|". */
	protected String texts() {
		Launcher.run(150);
		StringBuilder sb = new StringBuilder();
		texts(front.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** A screen of another area that does not start or stop fully here is left as it is. */
	static void quietly(Runnable lifecycle) {
		try {
			lifecycle.run();
		} catch (RuntimeException | LinkageError e) {
			System.out.println("screen lifecycle failed: " + e);
		}
	}

	/** Taps the row (or button) showing the text: its own click, else the list's item click. */
	protected void tap(String text) {
		Launcher.run(100);
		View v = popup() == null ? null : find(popup().getContentView(), text);
		if (v == null)
			v = find(front.getWindow().getDecorView(), text);
		if (v == null)
			fail("no view shows " + text + " on " + front.getClass().getSimpleName() + ": " + texts());
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p.getParent();
				int pos = list.getPositionForView(p);
				if (!p.hasOnClickListeners() || !p.isClickable()) {
					list.performItemClick(p, pos, pos);
					break;
				}
			}
			if (p.hasOnClickListeners() && p.isEnabled()) {
				p.performClick();
				break;
			}
		}
		Launcher.run(250);
	}

	/** Types the text into the edit box of the row labelled so. */
	protected void type(String label, String text) {
		View row = (View) find(front.getWindow().getDecorView(), label).getParent();
		((EditText) row.findViewById(R.id.et_value)).setText(text);
	}

	/** The popup window the screen in front shows, or null. */
	protected PopupWindow popup() {
		try {
			Field f = StackActivity.class.getDeclaredField("popup");
			f.setAccessible(true);
			return (PopupWindow) f.get(front);
		} catch (ReflectiveOperationException | ClassCastException e) {
			return null;
		}
	}

	/** Long-presses the list row showing the text and picks the context menu item. */
	protected void menuOn(String text, int itemId) {
		longTap(text, 0, itemId);
	}

	/** Taps the header's right button. */
	protected void rightMenu() {
		front.findViewById(R.id.header_right).performClick();
		Launcher.run(300);
	}

	/** The start of the intent if it was started for a result, else null. */
	ShadowActivity.IntentForResult requestOf(Intent i) {
		ShadowActivity.IntentForResult r;
		while ((r = shadowOf(front).getNextStartedActivityForResult()) != null)
			if (r.intent.filterEquals(i) && r.requestCode >= 0)
				return r;
		return null;
	}

	/** The screen the app started for a result (a picker), which the test answers itself. */
	protected ShadowActivity.IntentForResult picker() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no picker opened", i);
		ShadowActivity.IntentForResult r = requestOf(i);
		assertNotNull("not started for a result: " + i, r);
		return r;
	}

	/** Taps the row and answers its picker with the value, as the picker returns it. */
	protected void pick(String row, String value) {
		tap(row);
		ShadowActivity.IntentForResult r = picker();
		Intent data = new Intent().putExtra("name", r.intent.getStringExtra("name")).putExtra("value", value);
		shadowOf(front).receiveResult(r.intent, Activity.RESULT_OK, data);
		Launcher.run(300);
	}

	/** The user allows the permissions when the app asks. */
	protected void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	int toasts;

	/** The next toast the app shows (waits for it). */
	protected String toast() {
		for (int i = 0; i < 60 && ShadowToast.shownToastCount() <= toasts; i++)
			Launcher.run(50);
		toasts = ShadowToast.shownToastCount();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The message of the dialog in front (waits for one), or null. */
	protected String dialog() {
		AlertDialog d = null;
		for (int i = 0; i < 60 && (d == null || !d.isShowing()); i++) {
			Launcher.run(50);
			d = ShadowAlertDialog.getLatestAlertDialog();
		}
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Waits until the screen in front shows all the texts (each as a whole text or a run of them). */
	protected void assertShows(String... parts) {
		String t = "";
		for (int i = 0; i < 20; i++) {
			t = texts();
			boolean all = true;
			for (String p : parts)
				all &= t.contains(p);
			if (all)
				return;
		}
		fail("not shown: " + String.join(" / ", parts) + " in " + t);
	}
}
