package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.ui.activity.StartupActivity;
import com.pelvorio.host.Launcher;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsFromItsManifestOnTheStartupScreen() {
		// the Application from the manifest has run its onCreate
		assertSame(RuntimeEnvironment.getApplication(), ShopApplication.theOne);
		assertEquals(KuaimaShouyinApplication.class, ShopApplication.theOne.getClass());

		Activity a = Launcher.start();
		assertEquals(StartupActivity.class, a.getClass());
		ViewGroup content = a.findViewById(android.R.id.content);
		View startup = content.getChildAt(0);
		assertNotNull(startup);
		assertEquals(R.layout.activity_startup, ShopApplication.theOne.getStartupLayout());
	}
}
