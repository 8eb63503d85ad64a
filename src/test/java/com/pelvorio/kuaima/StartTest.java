package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;
import android.view.ViewGroup;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.ui.activity.StartupActivity;
import com.pelvorio.host.Launcher;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.login.LicenseWebActivity;
import com.pelvorio.kuaima.login.LoginActivity;
import com.pelvorio.kuaima.login.RegistActivity;
import com.renmera.store.ui.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void appStartsFromItsManifestOnTheStartupScreen() {
		// the Application from the manifest has run its onCreate
		assertSame(RuntimeEnvironment.getApplication(), ShopApplication.theOne);
		assertEquals(KuaimaShouyinApplication.class, ShopApplication.theOne.getClass());

		Activity a = Launcher.start();
		assertEquals(StartupActivity.class, a.getClass());
		// the startup screen shows activity_startup: the app's name on the splash
		assertEquals(R.layout.activity_startup, ShopApplication.theOne.getStartupLayout());
		ViewGroup startup = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(a.getString(R.string.kuaima), ((TextView) startup.getChildAt(0)).getText().toString());
	}

	@Test
	public void startChecksTheAppAndOpensLoginWithTheLicencePopupAndItsPages() {
		assertEquals(StartupActivity.class, startApp().getClass());
		LoginActivity login = waitFor(LoginActivity.class, 10000);
		assertNotNull(server.lastCall(4, 1));
		// the licence popup covers the login screen
		assertTrue(login.findViewById(R.id.tv_license_accept).isShown());
		// the licence link opens the licence page; agreeing there opens the privacy page
		click("《用户许可协议》");
		LicenseWebActivity licence = waitFor(LicenseWebActivity.class, 5000);
		assertEquals("http://www.server.example:90/kuaima/kuaima-license-statement.html", url(licence));
		licence.findViewById(R.id.header_right).performClick();
		Launcher.run(100);
		LicenseWebActivity privacy = (LicenseWebActivity) (front = Launcher.current(front));
		assertNotSame(licence, privacy);
		assertEquals("http://www.server.example:90/kuaima/kuaima-privacy-statement.html", url(privacy));
		// agreeing to both goes back down the chain to the login screen, which closes the popup:
		// its links work again
		privacy.findViewById(R.id.header_right).performClick();
		assertTrue(privacy.isFinishing());
		shadowOf(licence).receiveResult(privacy.getIntent(), Activity.RESULT_OK, null);
		assertTrue(licence.isFinishing());
		shadowOf(login).receiveResult(licence.getIntent(), Activity.RESULT_OK, null);
		front = login;
		click("注册新用户");
		waitFor(RegistActivity.class, 5000);
	}

	static String url(WebActivity page) {
		return shadowOf((WebView) page.findViewById(com.renmera.store.R.id.webbiew)).getLastLoadedUrl();
	}
}
