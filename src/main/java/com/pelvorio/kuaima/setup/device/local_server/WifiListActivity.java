/*
 * Shows the Wi-Fi networks reported by an INetworkControl (the bt_box_control device) in a
 * ListView and lets the user act on them from a long-press context menu. refresh() pulls the list
 * from networkControl and installs a new ArrayAdapter whose rows show each SSID with a saved or
 * connected status. onCreate, onDataChanged, the header's right button and the refresh option all
 * end in refresh(). The context-menu handlers read the selected WifiNetwork back from that adapter
 * by position, so they rely on refresh() having set one.
 */
package com.pelvorio.kuaima.setup.device.local_server;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorio.comm.app.Adapter;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.box.INetworkControl;
import com.pelvorio.comm.box.WifiNetwork;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.List;

public class WifiListActivity extends NavigateActivity {
	/**
	 * Protected so a subclass can supply a different control. It may return null, in which case
	 * onCreate closes the activity.
	 */
	protected INetworkControl getWifiControl() {
		return KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control;
	}

	INetworkControl networkControl;
	private ListView mListWifi = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wifiadmin);
		// Cached once here; refresh() and the menu handlers use this field rather than calling
		// getWifiControl() again.
		networkControl = getWifiControl();
		mListWifi = (ListView) findViewById(R.id.listWifi);
		// Registering the list is what makes a long press on a row reach onCreateContextMenu
		// below.
		registerForContextMenu(mListWifi);

		setTitle("Wifi设置");
		// Checked after the views are set up. With no control the activity finishes before
		// refresh() can run.
		if(getWifiControl() == null)
		{
			finish();
			return;
		}

		refresh();
	}

	@Override
	protected void onDataChanged() {
		super.onDataChanged();
		refresh();
	}

	public HeaderView.MenuButtonInfo getRightMenu() {
		// The refresh button appears only when a local server exists; returning null leaves the
		// right header slot empty.
		if(KuaimaBaseApplication.theOne.getLocalServer() == null )return null;
		return new HeaderView.MenuButtonInfo(R.raw.refresh,26);
	}

	public boolean onRightMenuClick() {
		refresh();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		// The item ids 1, 2 and 3 added here are the ids onContextItemSelected branches on. Rows
		// whose networkId is -1 are treated as not saved and only get the join option; saved rows
		// get the forget and static-IP options.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ArrayAdapter<WifiNetwork> adapter = (ArrayAdapter<WifiNetwork>) mListWifi.getAdapter();
		final WifiNetwork row = adapter.getItem(info.position);
		if(row.networkId == -1)
		{
			menu.add(0,1,1,"加入网络");
		}
		else{
			menu.add(0,2,2,"不保存");
			menu.add(0,3,3,"设置IP地址...");
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		ArrayAdapter<WifiNetwork> adapter = (ArrayAdapter<WifiNetwork>) mListWifi.getAdapter();
		final WifiNetwork row = adapter.getItem(info.position);
		// Join: the password typed into the dialog goes to configWifi keyed by the row's BSSID,
		// with an empty static IP. check() accepts any text, including an empty password.
		if(aItem.getItemId() == 1)
		{
			if(row.networkId == -1)
			{
				MyDialog.input_or_cancel(this,"请输入网络密码","",false,new MyDialog.IINPUTCANCEL() {
					@Override
					public void input(String value) {
						networkControl.configWifi(row.BSSID,value,"",null,WifiListActivity.this);
						refresh();
					}

					@Override
					public void cancel() {

					}

					@Override
					public boolean check(String value) {
						return true;
					}
				});
			}
		}
		else if(aItem.getItemId() == 2)//不保存
		{
			// For a saved network this branch only reloads the list.
			if(row.networkId != -1)
			{
				refresh();
			}
		}
		else if(aItem.getItemId() == 3)//设置IP
		{
			// The dialog is prefilled with the static IP currently stored for this network.
			// check() accepts only text for which Api.str2Ip returns non-zero, and the accepted
			// value is passed to configWifi as the static IP with an empty password.
			String ip_address = networkControl.getWifiStaticIPAddress(row.BSSID);
			MyDialog.input_or_cancel(this,"设置固定IP地址",ip_address,false,new MyDialog.IINPUTCANCEL() {
				@Override
				public void input(String value) {
					networkControl.configWifi(row.SSID,"",value,null,WifiListActivity.this);
				}

				@Override
				public boolean check(String value) {
					return Api.str2Ip(value) != 0;
				}

				@Override
				public void cancel() {

				}
			});
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first lets this run on every prepare without adding the two items twice.
		menu.clear();
		menu.add(Menu.NONE, 1, 1, R.string.menu_refresh)
				.setIcon(R.drawable.ic_menu_refresh);
		menu.add(Menu.NONE, 2, 2, R.string.menu_lan_setup)
				.setIcon(android.R.drawable.ic_menu_manage);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				// Refresh asks the box to reload its info and redraws the list only after that
				// succeeds; on failure the message is shown as a toast.
				KuaimaShouyinApplication.theOne.getShouyinDevices().bt_box_control.loadBoxInfo(true, new IOKFAILED() {
					@Override
					public void ok() {
						refresh();
					}

					@Override
					public void failed(String message) {
						toast(message);
					}
				},this);
				return true;
			case 2:
				return true;
		}
		return true;
	}

	protected void refresh() {
		// With no control, or when getWifiList returns null, nothing changes, so any previous
		// adapter stays on screen.
		if(networkControl == null)return;

		List<WifiNetwork> list = networkControl.getWifiList(false);
		if(list == null)return;

		// A new adapter is set on each call, so context-menu positions always index the latest
		// list.
		mListWifi.setAdapter(new ArrayAdapter<WifiNetwork>(this,
				R.layout.wifi_row, list) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				WifiNetwork wifi = getItem(position);
				if(convertView == null)
				{
					// A row is inflated only when no recycled view is passed in. Both text fields
					// are set below in every case, because a recycled row still holds the previous
					// network's text.
					convertView = Adapter.createRow(convertView,R.layout.wifi_row, parent);
				}
				TextView title = (TextView) convertView.findViewById(R.id.title);
				title.setText(wifi.SSID);

				TextView status = (TextView) convertView.findViewById(R.id.status);
				if(wifi.networkId != -1)
				{
					if(networkControl.isWifiConnected(wifi.SSID))
					{
						String ip = networkControl.getIPAddress();
						title.setText(wifi.SSID + "\n"+ip);
						status.setText("已连接 ");
					}
					else{
						status.setText("已保存");
					}
				}
				else{
					status.setText("");
				}

				return convertView;
			}
		});
	}
}
