/*
 * Shows the log text that LocalServerSetupActivity passes in the "log" extra. The activity
 * registers itself as connection delegate of the application's bt_box_control and closes when the
 * remote side closes the connection.
 */
package com.pelvorio.kuaima.setup.device.local_server;

import android.os.Bundle;
import android.view.View;

import com.pelvorio.comm.box.BoxControl;
import com.pelvorio.comm.session.connection.IConnectionDelegate;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

public class LogActivity extends NavigateActivity implements IConnectionDelegate {
	String log = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_view);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			log = extras.getString("log");
		} else {
			// Without extras there is nothing to show, and returning here skips the delegate
			// registration.
			finish();
			return;
		}

		KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control.setConnectionDelegate(this);

		setTitle("日志");
	}

	protected BoxControl getBoxControl() {
		return KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		v.getId();

	}

	@Override
	protected void onStart() {
		super.onStart();

		set(R.id.tv_log, log, getRootView());
	}

	@Override
	public void onReady() {

	}

	@Override
	public void onRemoteClose() {
		finish();
	}

}
