/*
 * Shows the startup layout and holds back login-status handling until a startup timer fires.
 * onCreate finishes at once when ShopApplication.theOne is null; otherwise it starts a timer whose
 * callback, posted to the main thread, replays the current login status through
 * onLoginStatusChanged. While the timer is waiting, onLoginStatusChanged only keeps the latest
 * parameter and reports the change as handled; afterwards it passes changes to the base class.
 */
package com.pelvorio.comm.ui.activity;

import android.os.Bundle;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.Timer;

public class StartupActivity extends AppBaseActivity {
	@Override
	protected boolean isForcePortrait() {
		return false;
	}

	@Override
	protected boolean needUpdatePauseTime() {
		return false;
	}

	Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ShopApplication.theOne == null) {
			finish();
			return;
		}
		setContentView(ShopApplication.theOne.getStartupLayout());
		// The null check means a timer is created and started at most once per activity instance.
		if (timer == null) {
			timer = new Timer() {

				@Override
				protected void Bomb() {
					MainThread.run(StartupActivity.this, new Runnable() {

						@Override
						public void run() {
							// The callback can run after the activity has gone, so it logs and
							// stops rather than touching a dead activity.
							if (!Api.isActivityAlive(StartupActivity.this)) {
								Logger.app_log("activity is not active");
								return;
							}
							if (ShopApplication.theOne == null) {
								finish();
								return;
							}
							// The current status is passed as both old and new, with the parameter
							// saved while the timer was waiting.
							StartupActivity.this.onLoginStatusChanged(ShopApplication.theOne.getLoginStatus(), ShopApplication.theOne.getLoginStatus(),
									login_param);
						}
					});
				}
			};
			timer.start(1, 1.5F);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// During the timer's wait this replay only stores login_param.
		onLoginStatusChanged(ShopApplication.theOne.getLoginStatus(), ShopApplication.theOne.getLoginStatus(), login_param);

	}

	/**
	 * Latest parameter received while the timer was waiting; the timer callback hands it on.
	 */
	Object login_param=null;
	@Override
	public boolean onLoginStatusChanged(ShopApplication.LOGIN_STATUS cur_status, ShopApplication.LOGIN_STATUS new_status, Object param) {
		// While the startup timer is still running, remember the parameter and defer handling
		if (timer != null && timer.isWaiting()) {
			login_param=param;
			return true;
		}

		return super.onLoginStatusChanged(cur_status, new_status, param);
	}

	@Override
	protected void refreshHeader() {
	}
}
