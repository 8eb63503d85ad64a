/*
 * Drives a remote box over a Bluetooth socket by sending numbered commands and turning their JSON
 * replies into box state and callbacks. connect opens the socket through Connector and wraps it in
 * a BluetoothBoxSession stored in the session field; the session's close hook clears that field
 * and tells the connection delegate. Each command first checks that field, then sends session.get
 * or session.rpc with a numeric type and key, and most replies go through dealResponse. A reply is
 * a JSON array whose element 0 is a status, where 0 means success, and whose element 1 is the
 * payload. Updating the box chains several steps: ask the cloud through box_call on a worker
 * thread, download with a CommandTaskGroup and HttpTaskRunner, switch to the main thread, then
 * push the bytes to the box with startUpload over the open session.
 */
package com.pelvorio.kuaima.control.box;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pelvorio.comm.app.ServerInfo;
import com.pelvorio.comm.box.BoxControl;
import com.pelvorio.comm.box.BoxInfo;
import com.pelvorio.comm.device.bluetooth.Connector;
import com.pelvorio.comm.device.bluetooth.IBluetoothConnectionDelegate;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.BluetoothBoxSession;
import com.pelvorio.comm.session.ISession;
import com.pelvorio.comm.session.connection.IConnectionDelegate;
import com.pelvorio.comm.sync.Async;
import com.pelvorio.comm.sync.CommandTaskGroup;
import com.pelvorio.comm.sync.DownloadTask;
import com.pelvorio.comm.sync.DownloadingContainer;
import com.pelvorio.comm.sync.HttpTaskRunner;
import com.pelvorio.comm.sync.ICommandTask;
import com.pelvorio.comm.sync.IReturnInMain;
import com.pelvorio.comm.sync.ITaskRunner;
import com.pelvorio.comm.sync.UploadTask;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IHandler;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.IProgress;
import com.pelvorio.comm.utils.IProgressRunnable;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BluetoothBoxControl extends BoxControl {
	/**
	 * Non-null only from a successful connect until close() or a remote close; every command
	 * method checks it before sending, so a null value means "not connected".
	 */
	BluetoothBoxSession session = null;
	/**
	 * Optional listener told through onRemoteClose when the box side ends the session; close()
	 * does not call it.
	 */
	IConnectionDelegate delegate = null;

	/**
	 * Kept from the constructor; the methods shown take their own Context argument and use that
	 * one.
	 */
	Context context;

	public BluetoothBoxControl(Context context) {
		this.context = context;
	}

	public void setConnectionDelegate(IConnectionDelegate delegate) {
		this.delegate = delegate;
	}

	public void connect(final String address, boolean secure, final IOKFAILED callback, final Context context)
	{
		// The dialog is shown only if the activity is still alive, so no dialog is attached to a
		// finished activity; both connection outcomes dismiss it.
		final ProgressDialog progressDialog = new ProgressDialog(context);
		if (Api.isActivityAlive(context))
			progressDialog.show();

		Connector connector = new Connector();
		IBluetoothConnectionDelegate delegate1 = new IBluetoothConnectionDelegate() {

			@Override
			public void onConnectFailed(String error) {
				progressDialog.dismiss();
				if (callback != null) {
					callback.failed(error);
				}
			}

			@Override
			public void onConnected(BluetoothSocket bluetoothSocket) {
				if (Api.isActivityAlive(context))
					progressDialog.dismiss();
				// The session is stored only after the socket connects, so commands sent before
				// onConnected still see a null session and are refused.
				session = new BluetoothBoxSession(bluetoothSocket, 5) {

					@Override
					protected void resetByJson(String data) {
						// Data the session hands back through resetByJson reloads the box info,
						// keeping getBoxInfo() current without a separate request.
						BluetoothBoxControl.this.loadByJson(data);
					}

					@Override
					protected void onSessionClose(ISession session) {
						// The field is cleared before the delegate runs, so a delegate that calls
						// isConnected() or a command already sees the box as disconnected.
						BluetoothBoxControl.this.session = null;
						if (BluetoothBoxControl.this.delegate != null)
							BluetoothBoxControl.this.delegate.onRemoteClose();
					}
				};
				// ok() comes only after session is assigned, so a caller may issue commands from
				// inside the callback.
				if (callback != null)
					callback.ok();
			}
		};
		connector.startConnect(context, address, secure, delegate1);
	}

	public boolean isConnected() {
		// Connected means both that a session exists and that its connection still reports alive;
		// a stale session whose link died gives false.
		if (session == null)
			return false;
		if (!session.isConnectionAlive())
			return false;
		return true;
	}

	@Override
	public void close() {
		if (session != null) {
			// Closes with code 0 and drops the reference, so later commands are refused until
			// connect succeeds again.
			session.close(0);
			session = null;
		}
	}

	@Override
	public void viewLog(final IOKFAILED callback, Context context)
	{
		// callback must be non-null here, since the no-session path calls it directly.
		if (session == null) {
			callback.failed("no connection");
			return;
		}
		// Sends get with type 3 and key 1024 and an empty payload; a transport failure is only
		// logged and the callback is not told.
		session.get(3, 1024, "", new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
			}

			@Override
			public void onResult(String json) {
				JSONArray response = null;
				try {
					response = new JSONArray(json);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.failed("EXCEPTION");
					return;
				}
				// Both outcomes reach the caller through failed(): a parse error gives
				// "EXCEPTION", and a parsed reply gives the text at index 1; ok() is not called by
				// this method.
				String log = response.optString(1);
				callback.failed(log);
			}
		}, context);
	}

	@Override
	public boolean loadBoxInfo(boolean isScanWifi, final IOKFAILED callback, Context context) {
		if (session == null) {
			return false;
		}

		// Payload is {"date": current time formatted by Api.datetime, "rescan_wifi": isScanWifi};
		// true only means the request was sent, and the result arrives later through dealResponse.
		JSONObject object = JSONHelper.toJsonObject(new Object[][] { { "date", Api.datetime.formatDatetime(new Date()) },
				{ "rescan_wifi", Boolean.valueOf(isScanWifi) } });
		session.get(1, 1, object.toString(), new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
			}

			@Override
			public void onResult(String json) {
				dealResponse(json, callback);
			}
		}, context);

		return true;
	}

	void dealResponse(String json, IOKFAILED callback)// result like
														// '[0,{....}]'
	{
		// callback may be null in every path. Example: "[0,{...}]" reloads box info from the
		// object and calls ok(); "[3,\"busy\"]" logs "busy" and passes the whole reply string to
		// failed(); a null reply gives "FAIL" and unparsable text gives "EXCEPTION".
		if (json == null) {
			if (callback != null)
				callback.failed("FAIL");
			return;
		}

		JSONArray response;
		try {
			response = new JSONArray(json);
			if (response.optInt(0) != 0) {
				Logger.app_log("%s", response.optString(1));
				if (callback != null)
					callback.failed(json);
				return;
			}

			loadByJson(response.optJSONObject(1));
			if (callback != null) {
				callback.ok();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (callback != null)
				callback.failed("EXCEPTION");
		}
	}

	@Override
	public boolean startApp(final IOKFAILED callback, final Context context)
	{
		if (session == null) {
			return false;
		}
		
		// The cloud query, the size check and the choice of rpc run on a new thread rather than
		// the caller's; failure callbacks from this block run on that thread, so callback must be
		// non-null and able to run off the main thread.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				
				// box_call type "5" key "0" returns a status array whose payload holds the current
				// app.so size and time.
				String json = KuaimaShouyinApplication.theOne.box_call("5", "0", "");
				if (json == null) {
					callback.failed("FAIL");
					return;
				}
				JSONArray response;
				try {
					response = new JSONArray(json);
					if (response.optInt(0) == 0) {
						JSONObject object = response.optJSONObject(1);

						long new_so_size = object.optLong("size");
						// The cloud sends seconds while appInfo stores milliseconds, so 12 becomes
						// 12000 before the comparison.
						long new_so_time = object.optLong("time") * 1000;// from
																			// seconds
																			// to
																			// mills
						BoxInfo info = getBoxInfo();
						// Re-download only when size or time differ from what the box last
						// reported; if both match, the start command is sent at once in the else
						// branch.
						if (!(info.appInfo.so_size == new_so_size && info.appInfo.so_time == new_so_time)) {
							// The start rpc (type 10, key 1) is sent only after the new app.so has
							// been downloaded and uploaded successfully.
							downloadAndUploadAppSO(new_so_size, new_so_time, new IOKFAILED() {

								@Override
								public void ok() {
									session.rpc(10, 1, "", new IHandler() {
										@Override
										public void onFailed(String error) {
											Logger.app_log("%s", error);
										}

										@Override
										public void onResult(String json) {
											if (json == null) {
												return;
											}
											dealResponse(json, callback);
										}
									}, context);
								}

								@Override
								public void failed(String error) {
									// A download or upload failure is only toasted; the caller's
									// callback gets no result on this path.
									KuaimaBaseApplication.toast(error);
								}
							}, context);
						}else {
							session.rpc(10, 1, "", new IHandler() {
								@Override
								public void onFailed(String error) {
									Logger.app_log("%s", error);
								}

								@Override
								public void onResult(String json) {
									// A null reply is dropped without telling the callback, in
									// both branches.
									if (json == null) {
										return;
									}
									dealResponse(json, callback);
								}
							}, context);
						}
					} else {
						callback.failed(response.optString(1));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.failed("EXCEPTION");
				}			
			}
		});
		t.start();

		return true;
	}

	boolean downloadAndUploadAppSO(final long new_so_size, final long new_so_time, final IOKFAILED callback, final Context context) {
		// Expected size and time go into the task; the URL asks the cloud box endpoint for type 5,
		// key 1 with an empty obj.
		final DownloadTask task = new DownloadTask("app.so", "", new_so_size, new_so_time) {
			@Override
			public String getRunCommand(ITaskRunner httpTaskRunner) {
				ServerInfo serverInfo = new ServerInfo();
				KuaimaShouyinApplication.theOne.getCloudServer(serverInfo);
				return serverInfo.getAbsoluteUrl(Api.buildURL("/box.aspx", new Object[] { "type", "5", "key", "1", "obj", "" }));
			}
		};
		ArrayList<ICommandTask> tasks = new ArrayList<ICommandTask>();
		tasks.add(task);

		// The runner carries the app's cloud session id as "session=<id>", so this download needs
		// an active cloud login.
		HttpTaskRunner runner = new HttpTaskRunner(String.format("session=%s", KuaimaShouyinApplication.theOne.session.getServerInfo().session_id));
		new CommandTaskGroup(context, "下载中...").start(runner, tasks, new CommandTaskGroup.ITaskGroupListener() {
			@Override
			public void onCancelled() {
				callback.failed("下载取消！");
			}

			@Override
			public void onComplete(boolean ok) {
				if (!ok) {
					callback.failed("下载失败！");
					return;
				}

				// The upload is started on the main thread; key 1 marks it as the app.so upload,
				// whereas startDownloadPackage uploads with key 0.
				MainThread.run(context, new Runnable() {
					@Override
					public void run() {
						startUpload(1, task.result.getData(), task.time, callback, context);// USE
																							// Connected
																							// Session
					}
				});
			}
		});// end of start
		return true;
	}

	@Override
	public boolean stopApp(final IOKFAILED callback, Context context) {
		if (session == null) {
			return false;
		}

		// rpc type 10 key 2; a null reply is ignored and a transport failure only logged, so the
		// callback may get nothing.
		session.rpc(10, 2, "", new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
			}

			@Override
			public void onResult(String json) {
				if (json == null) {
					return;
				}
				dealResponse(json, callback);
			}
		}, context);

		return true;
	}

	@Override
	public boolean reboot(final IOKFAILED callback,
			Context context) {
		if (session == null) {
			return false;
		}
		// Same command family as stopApp with key 3, but a null reply here is reported to a
		// non-null callback.
		session.rpc(10, 3, "", new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
			}

			@Override
			public void onResult(String json) {
				if (json == null) {
					if (callback != null)
						callback.failed("请求失败！");
					return;
				}
				dealResponse(json, callback);
			}
		}, context);

		return true;
	}

	@Override
	public boolean startUpgradeRom(final IOKFAILED callback, final Context context) {
		// callback must be non-null, since the no-session path and the reply paths call it without
		// a check.
		if (session == null) {
			callback.failed("no connection");
			return false;
		}

		// The reply payload at index 1 is handed to requestPackageInfo on a new thread, because
		// that method calls box_call and reads its result directly.
		session.get(2, 1, null, new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
				if (callback != null)
					callback.failed(error);
			}

			@Override
			public void onResult(String json) {
				try {
					final JSONArray response = new JSONArray(json);
					if (response.optInt(0) != 0) {
						callback.failed(response.optString(1));
						return;
					}

					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							JSONObject jsonx = response.optJSONObject(1);
							requestPackageInfo(jsonx, callback, context);
						}
					});
					t.start();
				} catch (JSONException e) {
					e.printStackTrace();
					callback.failed("EXCEPTION");
				}
			}
		}, context);

		return true;
	}

	@Override
	public boolean startUpgradeApk(final int version, final String package_url, final IOKFAILED callback, final Context context) {
		if (session == null) {
			callback.failed("no connection");
			return false;
		}

		Async.async(new IProgressRunnable<DownloadingContainer>() {
			@Override
			public DownloadingContainer run(IProgress progress) {
				return null;
			}

			@Override
			public String getName() {
				return "下载安装包";
			}
		}, new IReturnInMain<DownloadingContainer>() {
			@Override
			public void onReturn(DownloadingContainer downloadContainer) {
				if (downloadContainer == null) {
					if (callback != null)
						callback.failed("DOWNLOAD FAILED!");
					return;
				} else {
					if (callback != null)
						callback.failed("NOT IMPLEMENT YET!");
				}
			}
		}, context);

		// Payload carries the apk build number and download URL; the box is asked with get type 2
		// key 2.
		String data = JSONHelper.toJsonObject(new Object[] { "apk_build", version, "apk_url", package_url }).toString();
		session.get(2, 2, data, new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
				if (callback != null)
					callback.failed(error);
			}

			@Override
			public void onResult(String json) {
				try {
					// Only a nonzero status reaches the callback, with the text at index 1; a
					// status of 0 triggers nothing more here and a parse error is only printed.
					JSONArray response = new JSONArray(json);
					if (response.optInt(0) != 0) {
						callback.failed(response.optString(1));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, context);

		return true;
	}

	public void requestPackageInfo(final JSONObject update_info, final IOKFAILED callback, final Context context) {
		try {
			// The box's update info is extended with this device number, app_code "erp" and time 0
			// before it is sent to the cloud as box_call type "1".
			update_info.put("dvc_no", KuaimaShouyinApplication.theOne.getLocalServer().dvc_info.dvc_no);
			update_info.put("app_code", "erp");
			update_info.put("time", 0);// time
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String json = KuaimaShouyinApplication.theOne.box_call("1", "0", update_info.toString());
		// An empty or null reply both toasts and fails the callback; callback must be non-null.
		if (Api.isNullOrEmpty(json)) {
			BaseActivity.showToastShort("获取升级信息失败！");
			callback.failed("获取升级信息失败！");
			return;
		}

		JSONArray result = null;
		try {
			result = new JSONArray(json);
			int status = result.getInt(0);
			// Status 0 starts a download, status 1 shows an up-to-date toast, and any other status
			// toasts the text at index 1; the callback hears nothing in those last two cases or on
			// a JSON error.
			if (status == 0) {
				JSONArray data = result.getJSONArray(1);

				final String new_package_name = data.getString(0);
				// The time arrives as fractional seconds, so 1.5 becomes 1500 ms; a missing size
				// at index 2 becomes 0 through optLong.
				final long new_package_time = (long) (1000.0 * data.getDouble(1));// second
																					// to
																					// mills
				final long new_package_size = data.optLong(2);

				// The download group is started on the main thread, while this method runs on the
				// worker thread from startUpgradeRom.
				MainThread.run(context, new Runnable() {
					@Override
					public void run() {
						startDownloadPackage(new_package_name, new_package_size, new_package_time, callback, context);
					}
				});
			} else if (status == 1) {
				BaseActivity.showToastShort("程序版本已经最新.");
			} else {
				BaseActivity.showToastShort(result.getString(1));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean startDownloadPackage(final String package_name, final long new_package_size, final long new_package_time, final IOKFAILED callback, final Context context) {
		// The URL asks the cloud for type 6, key 0 with an obj of {"dvc_no", "app_code":"erp"};
		// unlike the app.so path, the runner gets an empty string and no session id.
		final DownloadTask task = new DownloadTask(package_name, "", new_package_size, new_package_time) {

			@Override
			public String getRunCommand(ITaskRunner httpTaskRunner) {
				ServerInfo serverInfo = new ServerInfo();
				KuaimaShouyinApplication.theOne.getCloudServer(serverInfo);
				String data = JSONHelper.toJsonObject(new Object[][] { { "dvc_no", KuaimaShouyinApplication.theOne.getLocalServer().dvc_info.dvc_no }, { "app_code", "erp" } })
						.toString();
				return serverInfo.getAbsoluteUrl(Api.buildURL("/box.aspx", new Object[] { "type", "6", "key", "0", "obj", data }));
			}
		};
		ArrayList<ICommandTask> tasks = new ArrayList<ICommandTask>();
		tasks.add(task);

		new CommandTaskGroup(context, "下载更新包").start(new HttpTaskRunner(""), tasks, new CommandTaskGroup.ITaskGroupListener() {
			@Override
			public void onCancelled() {
				callback.failed("下载取消！");
			}

			@Override
			public void onComplete(boolean ok) {
				if (!ok) {
					callback.failed("下载失败！");
					return;
				}

				MainThread.run(context, new Runnable() {
					@Override
					public void run() {
						// key 0 marks this as a package upload, as opposed to key 1 for app.so.
						startUpload(0, task.result.getData(), task.time, callback, context);// USE
																							// Connected
																							// Session
					}
				});
			}
		});// end of start

		return true;
	}// end of job

	/**
	 * Sends the downloaded bytes to the box as a POST command of type 4 over the open session. Its
	 * progress dialog toasts on cancel or failure; the passed callback gets ok() after a successful
	 * upload and failed() when no session exists.
	 */
	public boolean startUpload(final int key, final byte[] data, long newFileTime, final IOKFAILED callback, final Context context)
	{
		ArrayList<ICommandTask> tasks = new ArrayList<ICommandTask>();
		// The command is built when the runner asks for it, as
		// {"method":"POST","type":4,"key":key,"obj":"{size,time,sha256}"}, with obj nested as a
		// string and size and time taken from the UploadTask; a JSON error yields a null command.
		UploadTask task = new UploadTask(data, "", newFileTime, false) {
			@Override
			public String getRunCommand(ITaskRunner httpTaskRunner) {
				String sendData = null;
				JSONObject jsonObject = new JSONObject();
				String sha256 = Api.getSHA256(data);
				try {
					JSONObject info = new JSONObject();
					info.put("size", size);
					info.put("time", time);
					info.put("sha256", sha256);

					jsonObject.put("method", "POST");
					jsonObject.put("type", 4);
					jsonObject.put("key", key);
					jsonObject.put("obj", info.toString());
					sendData = jsonObject.toString();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				return sendData;
			}
		};
		tasks.add(task);

		// The task is built before this check, but nothing is sent without a session; the caller
		// gets failed() and false.
		if (session == null) {
			callback.failed("连接中断！");
			return false;
		}

		// The open session itself is the task runner, so the bytes travel over Bluetooth rather
		// than HTTP.
		new CommandTaskGroup(context, "上传更新包").start(session, tasks, new CommandTaskGroup.ITaskGroupListener() {
			@Override
			public void onCancelled() {
				KuaimaShouyinApplication.toast("上传取消！");
			}

			@Override
			public void onComplete(boolean ok) {
				if (!ok) {
					KuaimaShouyinApplication.toast("上传失败!");
					return;
				}
				callback.ok();
			}
		});// end of start
		return true;
	}// end of job

	@Override
	public boolean startCheckOut(final IOKFAILED callback, Context context) {
		if (session == null) {
			return false;
		}

		// rpc type 7 key 0 with no payload; unlike stopApp there is no null-reply check, so
		// dealResponse turns a null reply into "FAIL".
		session.rpc(7, 0, null, new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
			}

			@Override
			public void onResult(String json) {
				dealResponse(json, callback);
			}
		}, context);

		return true;

	}

	@Override
	public boolean startCheckInApp(final IOKFAILED callback, Context context) {
		if (session == null) {
			return false;
		}

		// Uses type 8 with key 1; startCheckInData sends the same type with key 0.
		session.rpc(8, 1, null, new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
			}

			@Override
			public void onResult(String json) {
				dealResponse(json, callback);
			}
		}, context);

		return true;

	}

	@Override
	public boolean startCheckInData(final IOKFAILED callback, Context context) {
		if (session == null) {
			return false;
		}

		session.rpc(8, 0, null, new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
			}

			@Override
			public void onResult(String json) {
				dealResponse(json, callback);
			}
		}, context);

		return true;

	}

	@Override
	public boolean configHotspot(String name, String password, final IOKFAILED callback, Context context) {
		if (session == null) {
			return false;
		}

		// A JSON error while building the payload returns false, the same result as having no
		// session.
		JSONObject object = new JSONObject();
		try {
			object.put("hotspot_name", name);
			object.put("hotspot_pswd", password);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		// Network setup commands share type 6: key 0 sets the hotspot, 1 joins Wi-Fi, 2 sets
		// Ethernet, and 3 or 4 switch Wi-Fi on or off.
		session.rpc(6, 0, object.toString(), new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
			}

			@Override
			public void onResult(String json) {
				dealResponse(json, callback);
			}
		}, context);

		return true;

	}

	@Override
	public boolean setWifiEnabled(boolean isEnabled, final IOKFAILED callback, Context context) {
		if (session == null) {
			return false;
		}
		// true maps to key 3 and false to key 4, with an empty payload.
		session.rpc(6, isEnabled ? 3 : 4, "", new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
			}

			@Override
			public void onResult(String json) {
				dealResponse(json, callback);
			}
		}, context);

		return true;
	}

	@Override
	public boolean configWifi(String id, String password, String ip, final IOKFAILED callback, Context context) {
		if (session == null) {
			return false;
		}

		JSONObject object = new JSONObject();
		try {
			object.put("bssid", id);
			object.put("pswd", password);
			object.put("ip", ip);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		// The payload sends id under "bssid" along with the password and the requested ip.
		session.rpc(6, 1, object.toString(), new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
			}

			@Override
			public void onResult(String json) {
				dealResponse(json, callback);
			}
		}, context);

		return true;

	}

	@Override
	public boolean configEthernet(String ip, final IOKFAILED callback, Context context) {
		if (session == null) {
			return false;
		}

		JSONObject object = new JSONObject();
		try {
			object.put("ip", ip);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		// Only the ip is sent; dealResponse reloads the box info from the reply on success.
		session.rpc(6, 2, object.toString(), new IHandler() {
			@Override
			public void onFailed(String error) {
				Logger.app_log("%s", error);
			}

			@Override
			public void onResult(String json) {
				dealResponse(json, callback);
			}
		}, context);

		return true;

	}

	@Override
	public boolean clearApp(IOKFAILED callback, Context context) {
		return false;
	}

	@Override
	public boolean doUpgradeRom(String data) {
		return false;
	}
}
