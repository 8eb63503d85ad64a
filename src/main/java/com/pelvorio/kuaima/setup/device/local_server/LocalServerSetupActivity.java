/*
 * Abstract Android screen that shows the state of a local server box and lets the user act on it:
 * check out or check in, start or stop the app, turn Wifi on or off, view the log and upgrade.
 * Subclasses supply the BoxControl and say whether a local server exists and whether the
 * controller is connected. onCreate wires each row button to a confirm dialog and then a
 * BoxControl call, and success feeds back through onDataChanged into refresh. refresh rebuilds
 * every row from the box info cached in box_control and from the application's LocalServer.
 * box_control is assigned in onCreate before any handler can fire.
 */
package com.pelvorio.kuaima.setup.device.local_server;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvorio.comm.box.BoxControl;
import com.pelvorio.comm.box.BoxInfo;
import com.pelvorio.comm.box.LocalServer;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

public abstract class LocalServerSetupActivity extends NavigateActivity {
	// 服务器connection
	BoxControl box_control;
	boolean bt_connecting = false;

	@Override
	public boolean isNeedSession() {
		return false;
	}

	/**
	 * Called once in onCreate; every click handler and refresh uses the stored result.
	 */
	protected abstract BoxControl getBoxControl();

	/**
	 * True only when the application's LocalServer, its dvc_info and dvc_info.box_info are all
	 * non-null; any missing link counts as offline. The chain is read again on each call, so
	 * refresh sees the current state.
	 */
	protected boolean isCloudConnected() {
		LocalServer localServer = KuaimaBaseApplication.theOne.getLocalServer();
		if (localServer == null || localServer.dvc_info == null) {
			return false;
		}

		return localServer.dvc_info.box_info != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_local_server);

		box_control = getBoxControl();

		// The btn1 and btn2 ids are reused in every row layout, so each lookup names the row group
		// first and then the button inside it.
		findViewByIds(new int[] { R.id.server_status_group, R.id.btn1 }).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshBoxInfo();
			}
		});

		findViewByIds(new int[] { R.id.run_mode_group, R.id.btn1 }).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button button = (Button) v;

				// Branches on the label that refresh set for the current run mode; with no label
				// or any other text, the click does nothing.
				if (button.getText().equals("签出")) {
					confirm("签出服务到本地将中断现有的服务，直到签出完成，确定要签出吗？", new IOK() {

						@Override
						public void onOK() {
							// The ok callback is empty, so the screen is not re-rendered after a
							// successful check-out.
							box_control.startCheckOut(new IOKFAILED() {

								@Override
								public void ok() {

								}

								@Override
								public void failed(String msg) {
									toast(msg);
								}

							}, LocalServerSetupActivity.this);
						}
					});
				} else if (button.getText().equals("签入")) {
					confirm("签入服务到云将中断现有的服务，直到签入完成，确定要签入吗？", new IOK() {

						@Override
						public void onOK() {
							box_control.startCheckInApp(new IOKFAILED() {
								@Override
								public void ok() {

								}

								@Override
								public void failed(String msg) {
									toast(msg);
								}
							}, LocalServerSetupActivity.this);
						}
					});
				}
			}
		});

		findViewByIds(new int[] { R.id.running_status_group, R.id.btn1 }).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the cached status at click time. Values 3 to 5 match neither branch, and
				// refresh gives them no button label.
				int running_status = box_control.getBoxInfo().appInfo.running_status;
				// 2: 运行中, 1: 启动中, 0: 未运行
				if (running_status == 2 || running_status == 1) {
					confirm("确定要停止当前应用吗？", new IOK() {
						@Override
						public void onOK() {
							// A false return means the request was not started and gives the
							// generic toast. Otherwise the result arrives through the callback,
							// where ok re-renders the screen.
							if (!box_control.stopApp(new IOKFAILED() {

								@Override
								public void ok() {
									onDataChanged();
								}

								@Override
								public void failed(String msg) {
									toast(msg);
								}
							}, LocalServerSetupActivity.this)) {
								toast("停止失败");
							}
						}
					});
				} else if (running_status == 0) {
					confirm("确定要启动当前应用吗？", new IOK() {
						@Override
						public void onOK() {
							if (!box_control.startApp(new IOKFAILED() {

								@Override
								public void ok() {
									onDataChanged();
								}

								@Override
								public void failed(String msg) {
									toast(msg);
								}
							}, LocalServerSetupActivity.this)) {
								toast("启动失败");
							}

						}
					});
				}
			}
		});

		findViewByIds(new int[] { R.id.wifi_join_enabled_group, R.id.btn }).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// refresh labels this button "关闭" only for state 3 and "开启" for anything else, so
				// a tap in state 2, for example, reports the state as invalid.
				int wifi_state = box_control.getBoxInfo().networkInfo.wifi_state;

				// 3: 已启用, 1: 已关闭
				if (wifi_state == 3) {
					confirm("确定要关闭Wifi吗？", new IOK() {

						@Override
						public void onOK() {
							if (!box_control.setWifiEnabled(false, new IOKFAILED() {
								@Override
								public void ok() {
									onDataChanged();
								}

								@Override
								public void failed(String msg) {
									toast(msg);
								}
							}, LocalServerSetupActivity.this)) {
								toast("关闭失败");
							}
						}
					});

				} else if (wifi_state == 1) {
					confirm("确定要启用Wifi吗？", new IOK() {
						@Override
						public void onOK() {

							if (!box_control.setWifiEnabled(true, new IOKFAILED() {
								@Override
								public void ok() {
									onDataChanged();
								}

								@Override
								public void failed(String msg) {
									toast(msg);
								}
							}, LocalServerSetupActivity.this)) {
								toast("启用失败");
							}
						}
					});
				} else {
					toast("状态无效！");
				}
			}
		});

		findViewByIds(new int[] { R.id.running_status_group, R.id.btn2 }).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				box_control.viewLog(new IOKFAILED() {

					@Override
					public void ok() {

					}

					// 日志内容通过 failed 回调返回
					@Override
					public void failed(final String log) {

						// The "log" key must match the key LogActivity reads in onCreate.
						Bundle args = new Bundle();
						args.putString("log", log);
						Goto(LogActivity.class, false, args, 0);

					}
				}, LocalServerSetupActivity.this);
			}
		});

		findViewByIds(new int[] { R.id.rom_version_group, R.id.btn1 }).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Example: installed build 120 against latest 120 gives the toast and stops.
				// refresh also hides this button in that case, so this check only matters when the
				// cached info is stale.
				if (box_control.getBoxInfo().appInfo.apk_build >= KuaimaBaseApplication.theOne.minbox_latest_version) {
					toast("软件已经是最新版，无需升级！");
					return;
				}

				confirm("确定要升级当前应用吗？", new IOK() {
					@Override
					public void onOK() {
						// Passes the application's latest version number together with its
						// download URL.
						if (!box_control.startUpgradeApk(KuaimaBaseApplication.theOne.minbox_latest_version, KuaimaBaseApplication.theOne.minbox_latest_version_url, new IOKFAILED() {

							@Override
							public void ok() {
								onDataChanged();
							}

							@Override
							public void failed(String msg) {
								toast(msg);
							}
						}, LocalServerSetupActivity.this)) {
							toast("升级失败");
						}
					}
				});
			}
		});

		setTitle("本地服务器");

		refreshBoxInfo();
	}

	/**
	 * refreshBoxInfo calls this with null before each load.
	 */
	void setServerStatus(String status) {
		set(new Object[] { R.id.tv_title, "服务器状态", R.id.tv_info, status }, R.id.server_status_group);
	}

	void refreshBoxInfo() {
		setServerStatus(null);

		// The success path moves to the main thread before re-rendering, because refresh touches
		// views.
		box_control.loadBoxInfo(false, new IOKFAILED() {
			@Override
			public void ok() {
				MainThread.run(LocalServerSetupActivity.this, new Runnable() {
					@Override
					public void run() {
						onDataChanged();
					}
				});
			}

			@Override
			public void failed(String msg) {
				toast(msg);

			}
		}, this);
	}

	/**
	 * Every successful box operation and every box info load ends here, so the screen is redrawn
	 * from the latest cached info.
	 */
	@Override
	protected void onDataChanged() {
		super.onDataChanged();

		refresh();
	}

	// 有几种状态
	// 1. 没有服务器
	// 2. 有服务器，掉线
	// 3. 有服务器，在线
	void refresh() {
		// Without a server, the status row shows the explanation text and only btn2 "添加". With a
		// server, it shows online or offline and only btn1 "刷新". The detailed rows appear only
		// while the controller is connected; otherwise network_group is hidden and btn_find is
		// shown.
		String info_text, btn1_text, btn2_text;

		if (!hasLocalServer()) {
			info_text = "尚未添置本地服务器，本地服务器可以在您的内网内提供服务，即使没有互联网连接仍可继续提供服务，并且数据将存储在本地服务器内。";
			btn1_text = null;
			btn2_text = "添加";
		} else {
			info_text = isCloudConnected() ? "在线" : "掉线";
			btn1_text = "刷新";
			btn2_text = null;
		}

		set(new Object[] { R.id.tv_title, "服务器状态", R.id.tv_info, info_text, R.id.btn1, btn1_text, R.id.btn2, btn2_text }, R.id.server_status_group);

		findViewById(R.id.btn_find).setVisibility(isControllerConnected() ? View.GONE : View.VISIBLE);

		if (!isControllerConnected()) {
			findViewById(R.id.network_group).setVisibility(View.GONE);

		} else {

			// Captured once, although the code below mixes it with fresh getBoxInfo() calls.
			BoxInfo boxInfo = box_control.getBoxInfo();

			// 运行模式
			String run_mode_name = "";
			String run_mode_btn = null;

			// Mode 0 is private only, 1 adds cloud access and offers check-in, and any other value
			// is cloud mode and offers check-out. Either button appears only when cloud-connected,
			// so mode 1 while offline shows "私服+云访" with no button.
			if (box_control.getBoxInfo().appInfo.app_run_mode == 0) {
				run_mode_name = "私服";
			} else if (box_control.getBoxInfo().appInfo.app_run_mode == 1) {
				run_mode_name = "私服+云访";
				if (isCloudConnected()) {
					run_mode_btn = "签入";
				}
			} else {
				run_mode_name = "云服";
				if (isCloudConnected()) {
					run_mode_btn = "签出";
				}
			}
			set(new Object[] { R.id.tv_title, "运行模式", R.id.tv_info, run_mode_name, R.id.btn1, run_mode_btn, R.id.btn2, null }, R.id.run_mode_group);

			// Both rows are hidden while offline, so their check-in, check-out and upgrade buttons
			// are reachable only when cloud-connected.
			findViewById(R.id.run_mode_group).setVisibility(isCloudConnected() ? View.VISIBLE : View.GONE);

			findViewById(R.id.rom_version_group).setVisibility(isCloudConnected() ? View.VISIBLE : View.GONE);
			if (isCloudConnected()) {
				// 版本号
				String rom_version_title = "版本号";

				String rom_version_text = box_control.getBoxInfo().appInfo.apk_version;
				// Example: version "1.2" with build 120 against latest 118 shows "1.2(最新)", and
				// the upgrade button is then hidden.
				if (boxInfo.appInfo.apk_build >= KuaimaBaseApplication.theOne.minbox_latest_version) {
					rom_version_text = String.format("%s(最新)", box_control.getBoxInfo().appInfo.apk_version);
				}

				String btn_rom_version_text = "升级";

				set(new Object[] { R.id.tv_title, rom_version_title, R.id.tv_info, rom_version_text, R.id.btn1, btn_rom_version_text, R.id.btn2, null }, R.id.rom_version_group);
				findViewByIds(new int[] { R.id.rom_version_group, R.id.btn1 }).setVisibility(boxInfo.appInfo.apk_build < KuaimaBaseApplication.theOne.minbox_latest_version ? View.VISIBLE : View.GONE);
			}

			// 服务
			String running_status_title = "运行状态";
			String running_status_name = "";
			String running_status_btn = null;
			// The default is null; a subclass that returns a label shows btn2 in the status row,
			// which opens the log.
			String running_status_log_btn = getLogLabel();

			// Only states 0 to 2 get a start or stop button, matching the click handler; values
			// outside 0 to 5 leave the name empty.
			if (boxInfo.appInfo.running_status == 0) {
				running_status_name = "未运行";
				running_status_btn = "启动";
			} else if (boxInfo.appInfo.running_status == 1) {
				running_status_name = "启动中";
				running_status_btn = "停止";
			} else if (boxInfo.appInfo.running_status == 2) {
				running_status_name = "运行中";
				running_status_btn = "停止";
			} else if (boxInfo.appInfo.running_status == 3) {
				running_status_name = "签入中";
				running_status_btn = null;
			} else if (boxInfo.appInfo.running_status == 4) {
				running_status_name = "签出中";
				running_status_btn = null;
			} else if (boxInfo.appInfo.running_status == 5) {
				running_status_name = "升级中";
				running_status_btn = null;
			}

			int ui_group_service = R.id.running_status_group;

			// Cloud mode (2) hides the running status row entirely.
			findViewById(R.id.running_status_group).setVisibility(boxInfo.appInfo.app_run_mode == 2 ? View.GONE : View.VISIBLE);
			set(new Object[] { R.id.tv_title, running_status_title, R.id.tv_info, running_status_name, R.id.btn1, running_status_btn, R.id.btn2, running_status_log_btn }, ui_group_service);

			findViewById(R.id.network_group).setVisibility(View.VISIBLE);

			set(new Object[] { R.id.tv_title, "服务设置", R.id.tv_info, "" }, R.id.service_group_tip);
			set(new Object[] { R.id.tv_title, "网口设置", R.id.tv_info, "" }, R.id.eth_group_tip);
			set(new Object[] { R.id.tv_title, "Wifi设置", R.id.tv_info, "" }, R.id.wifi_group_tip);
			// 去掉 SSID 两端的引号
			String wlan_join_ssid_value = boxInfo.networkInfo.wlan_join_ssid;

			if (wlan_join_ssid_value != null && wlan_join_ssid_value.startsWith("\"") && wlan_join_ssid_value.endsWith("\"")) {
				wlan_join_ssid_value = wlan_join_ssid_value.substring(1, wlan_join_ssid_value.length() - 1);
			}

			String wifi_join_enabled_title = "Wifi状态";
			String wifi_join_enabled_value = boxInfo.networkInfo.getWifiStateString();
			String wifi_join_enabled_btn = boxInfo.networkInfo.wifi_state == 3 ? "关闭" : "开启";

			set(new Object[] { R.id.tv_title, wifi_join_enabled_title, R.id.tv_info, wifi_join_enabled_value, R.id.btn, wifi_join_enabled_btn }, R.id.wifi_join_enabled_group);

			// Each row holds the group id, a key used for special cases, the display label and, at
			// index 4, the current value; the loop reads only these.
			Object[][] pairs = { new Object[] { R.id.wlan_mode_group, "wlan_mode", "Wifi模式", "hotspot", boxInfo.networkInfo.wlan_mode },
					new Object[] { R.id.wlan_hotspot_name_group, "wlan_hotspot_name", "热点名称", "快码收银", boxInfo.networkInfo.wlan_hotspot_name },
					new Object[] { R.id.wlan_hotspot_password_group, "wlan_hotspot_password", "热点密码", "kuaimashouyin", boxInfo.networkInfo.wlan_hotspot_password },

					new Object[] { R.id.wlan_join_name_group, "wlan_join_ssid", "Wifi名称", "", wlan_join_ssid_value },
					new Object[] { R.id.wlan_ip_address_group, "wlan_ip_address", "Wifi IP", "", boxInfo.networkInfo.wlan_ip_address },

					new Object[] { R.id.eth_ip_address_group, "etho_ip_address", "网口IP", "", boxInfo.networkInfo.etho_ip_address } };

			// A null, empty or "hotspot" mode means hotspot, which shows the hotspot name and
			// password and hides the Wifi toggle. The joined SSID and IP rows need station mode
			// and Wifi state 3.
			boolean is_hotspot_mode = Api.isNullOrEmpty(boxInfo.networkInfo.wlan_mode) || boxInfo.networkInfo.wlan_mode.equalsIgnoreCase("hotspot");// 热点模式
			findViewById(R.id.wlan_hotspot_name_group).setVisibility(is_hotspot_mode ? View.VISIBLE : View.GONE);
			findViewById(R.id.wlan_hotspot_password_group).setVisibility(is_hotspot_mode ? View.VISIBLE : View.GONE);

			findViewById(R.id.wifi_join_enabled_group).setVisibility(is_hotspot_mode ? View.GONE : View.VISIBLE);
			findViewById(R.id.wifi_join_enabled_group_line).setVisibility(is_hotspot_mode ? View.GONE : View.VISIBLE);

			findViewById(R.id.wlan_join_name_group).setVisibility(!is_hotspot_mode && boxInfo.networkInfo.wifi_state == 3 ? View.VISIBLE : View.GONE);
			findViewById(R.id.wlan_ip_address_group).setVisibility(!is_hotspot_mode && boxInfo.networkInfo.wifi_state == 3 ? View.VISIBLE : View.GONE);

			for (Object[] objects : pairs) {
				// Rows absent from the current layout are skipped.
				View group_view = findViewById((Integer) objects[0]);
				if (group_view != null) {

					String name = objects[1].toString();
					String value = objects[4] == null ? null : objects[4].toString();

					// Uses the same rule as is_hotspot_mode, so the label always agrees with which
					// rows are visible.
					if (name.equalsIgnoreCase("wlan_mode")) {
						if (!Api.isNullOrEmpty(value) && !value.equalsIgnoreCase("hotspot")) {
							value = "终端";
						} else {
							value = "热点";
						}
					} else if (name.equalsIgnoreCase("wlan_join_ssid")) {

					}

					// INVISIBLE hides the arrow but keeps its space, so these read-only rows stay
					// aligned with the others.
					group_view.findViewById(R.id.svg_jiantou).setVisibility(View.INVISIBLE);

					set(new Object[] { R.id.tv_name, objects[2].toString(), R.id.tv_value, value }, (Integer) objects[0]);

				}
			}

		}
	}

	@Override
	protected boolean shouldShowBanner(BannerView.BANNER_TYPE type) {
		return false;
	}

	/**
	 * refresh uses this to choose between the empty-state text and the online or offline status.
	 */
	abstract boolean hasLocalServer();

	/**
	 * When false, refresh hides all the detailed rows and shows the find button.
	 */
	abstract boolean isControllerConnected();

	protected String getLogLabel() {
		return null;
	}

	/**
	 * Re-renders from the cached info each time the screen becomes visible without reloading it; a
	 * fresh load happens only in onCreate and on a server row tap.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		refresh();
	}

}
