package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.host.Launcher;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.main.MainActivity;
import com.renmera.store.InputOrSelectActivity;
import com.renmera.store.SelectActivity;
import com.renmera.store.ui.ImageViewActivity;
import com.renmera.store.ui.WebActivity;
import com.squareup.timessquare.CalendarCellView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import java.util.Base64;

/** The shared pickers as the screens open them: what they show and the result they return. */
public class PickersTest extends ShopTestBase {

	/** The result the picker finished with. */
	Bundle result(Activity picker) {
		Launcher.run(100);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent().getExtras();
	}

	void main() throws Exception {
		loginShop(1, true);
		next(MainActivity.class);
	}

	@Test
	public void checkAndInputOrSelectReturnThePickedValue() throws Exception {
		main();
		SelectActivity check = open(Api.buildURL("check", "name", "sex", "title", "性别", "value", "m", "options", "[[\"m\",\"男\"],[\"f\",\"女\"]]", "request_code", 1), SelectActivity.class);
		assertEquals(View.VISIBLE, ((View) find(check.getWindow().getDecorView(), "男").getParent()).findViewById(R.id.select).getVisibility());
		tap("女");
		Bundle r = result(check);
		assertEquals("f", r.getString("value"));
		assertEquals("女", r.getString("text"));
		assertEquals("sex", r.getString("name"));
		next(MainActivity.class);

		String unit = Api.buildURL("input_or_select", "name", "unit", "title", "单位", "value", "瓶", "options", "[[\"盒\",\"盒\"],[\"袋\",\"袋\"]]", "request_code", 2);
		InputOrSelectActivity ios = open(unit, InputOrSelectActivity.class);
		assertEquals("瓶", ((EditText) ios.findViewById(R.id.edit_text)).getText().toString());
		tap("袋");
		assertEquals("袋", result(ios).getString("value"));
		next(MainActivity.class);
		// the box cleared and confirmed: an empty value goes back
		ios = open(unit, InputOrSelectActivity.class);
		((EditText) ios.findViewById(R.id.edit_text)).setText("");
		rightMenu();
		assertEquals("", result(ios).getString("value"));
	}

	@Test
	public void datePickerReturnsTheTappedDayOrNothingWhenCleared() throws Exception {
		main();
		String date = Api.buildURL("date", "name", "exp", "title", "保质期", "min", "2024-05-01", "max", "2024-05-31", "value", "2024-05-10", "request_code", 3);
		SelectDateActivity picker = open(date, SelectDateActivity.class);
		cell(picker.getWindow().getDecorView(), "20").performClick();
		Bundle r = result(picker);
		assertEquals("2024-05-20", r.getString("value"));
		assertEquals("2024-05-20", r.getString("date"));
		assertEquals("exp", r.getString("name"));
		next(MainActivity.class);
		picker = open(date, SelectDateActivity.class);
		rightMenu();
		assertEquals("", result(picker).getString("value"));
	}

	static View cell(View v, String day) {
		if (v instanceof CalendarCellView && ((CalendarCellView) v).getDayOfMonthTextView().getText().toString().equals(day) && ((CalendarCellView) v).isCurrentMonth())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = cell(((ViewGroup) v).getChildAt(i), day);
				if (c != null)
					return c;
			}
		return null;
	}

	@Test
	public void webAndImagePagesShowWhatTheyAreGiven() throws Exception {
		main();
		String url = KuaimaBaseApplication.theOne.app_license_url;
		WebActivity web = open("web?title=用户协议&url=" + java.net.URLEncoder.encode(url, "UTF-8"), WebActivity.class);
		assertTrue(texts().contains("用户协议"));
		assertEquals(url, shadowOf((RichWebView) web.findViewById(R.id.webbiew)).getLastLoadedUrl());
		web.finish();
		next(MainActivity.class);

		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
		shop.table("media").put(new org.json.JSONObject().put("name", "p.png").put("data", Base64.getEncoder().encodeToString(png)));
		String src = KuaimaBaseApplication.theOne.getMediaUrl("p.png");
		ImageViewActivity image = open("image_view?title=查看图片&src=" + java.net.URLEncoder.encode(src, "UTF-8"), ImageViewActivity.class);
		assertTrue(texts().contains("查看图片"));
		ImageView iv = image.findViewById(R.id.image);
		long end = System.currentTimeMillis() + 10000;
		while (iv.getDrawable() == null && System.currentTimeMillis() < end)
			Launcher.run(100);
		assertNotNull("the picture shown", iv.getDrawable());
	}

	/** Lets the popup lay out: its frames come with the clock. */
	static void settle() {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Launcher.run(50);
		}
	}

	@Test
	public void selectWindowsMarkThePickedButtons() throws Exception {
		main();
		// as the promotion and product screens open them, from a screen of their own
		StackActivity main = open("profile", com.renmera.store.ProfileActivity.class);
		main.doAction(Api.buildURL("single_select_window", new Object[]{"title", "配送费", "items", "[\"免运费\",\"10元\"]", "tip", "请选择", "value", "10元"}, "popup"));
		settle();
		Button free = (Button) find(popup().getContentView(), "免运费"), ten = (Button) find(popup().getContentView(), "10元");
		assertTrue(ten.isSelected());
		tap("免运费");
		assertTrue(free.isSelected());
		assertTrue(!ten.isSelected());
		tap("确定");
		assertNull(popup());

		main.doAction(main.multiSelectAction("颜色", "颜色", new JSONArray().put("蓝"), new JSONArray().put("红").put("蓝").put("绿")));
		settle();
		assertNotNull(popup());
		tap("红");
		assertTrue(find(popup().getContentView(), "红").isSelected());
		assertTrue(find(popup().getContentView(), "蓝").isSelected());
		tap("蓝");
		assertTrue(!find(popup().getContentView(), "蓝").isSelected());
		tap("确定");
		assertNull(popup());
	}
}
