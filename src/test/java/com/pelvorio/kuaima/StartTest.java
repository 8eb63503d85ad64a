package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.TextView;
import android.view.ViewGroup;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.ui.activity.StartupActivity;
import com.pelvorio.host.Launcher;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
}
