/*
 * Lists the staff accounts held in the application's cached user array. refresh rebuilds the
 * adapter from getUsers on every onStart and after each delete. A tap opens the "user?user_id=N"
 * screen through the navigation stack. A long press records the row in longClickPosition and opens
 * a context menu whose delete item, id 3, confirms, calls rpc 53, reloads the cache and refreshes
 * the list. List positions index straight into getUsers(), so the adapter must be built from that
 * same array in the same order.
 */
package com.pelvorio.kuaima.setup.staff;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收银员列表视图
 */

public class UsersActivity extends NavigateActivity {
	ListView listview = null;
	/**
	 * -1 means no row has been long-pressed yet; the context menu listener adds nothing while the
	 * value is negative.
	 */
	int longClickPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base_listview);
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnCreateContextMenuListener(this.m_context_listener);
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				 longClickPosition = position;
				 listview.showContextMenu();
				return true;
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int i, long l) {
				try {
					// The position is used directly as an index into the cached array, which
					// matches the adapter only because refresh builds the list from that array.
					int user_id = KuaimaBaseApplication.theOne.getUsers()
							.getJSONObject(i)
							.getInt("user_id");
					getStack().doAction(String.format("user?user_id=%d", user_id),
							UsersActivity.this);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

		setTitle("店员账号列表");
	}

	@Override
	protected void onStart() {
		super.onStart();
		refresh();
	}

	void refresh() {
		JSONArray users = KuaimaBaseApplication.theOne.getUsers();
		// The hint is shown when the cache holds fewer than two accounts, for example just one,
		// and cleared otherwise.
		if (users.length()<2) {
			showTip("如果店铺拥有多名收银员，您可以为每个人创建一个店员账号用来登入这家店铺，店员账号权限将仅限于收银，而不能访问采购和设置功能。", null);
		} else {
			showTip(null, null);
		}
		SingleArrayAdapter adapter = new SingleArrayAdapter<Map<String, Object>>(
				this, R.layout.cell_title_info_value_access,
				(java.util.List) JSONHelper.array(users).json2list()) {
			@Override
			public void renderView(View view, Map<String, Object> itemData, int idx) {
				UsersActivity.this.set(R.id.tv_title, itemData.get("user_code"), view);
				UsersActivity.this.set(R.id.tv_info, itemData.get("user_phone"), view);
				// In block mode 2 the name also carries an attestation status. User id 1 takes the
				// application's admin status, while other users are looked up by phone in
				// weks_attest_info, and the status stays 0 when there is no entry.
				if(KuaimaBaseApplication.theOne.app_block_mode == 2){
					int attest_status = 0;
					if((int)itemData.get("user_id") == 1){
						attest_status = KuaimaBaseApplication.theOne.admin_attest_status;
					}else{
						String phone = itemData.get("user_phone").toString();
						JSONObject mch_info = KuaimaBaseApplication.theOne.weks_attest_info.optJSONObject(phone);
						if(mch_info != null){
							attest_status = mch_info.optInt("attest_status");
						}
					}
					UsersActivity.this.set(R.id.tv_value, String.format(
						"%s(%s)", itemData.get("user_name"),
						KuaimaBaseApplication.getAttestStatusString(attest_status)),
							view);
				}else{
					UsersActivity.this.set(R.id.tv_value, itemData.get("user_name"), view);
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// A clickable row view would consume the touch itself, so turning this off lets
				// the ListView's item click and long-click listeners fire.
				view.setClickable(false);
				return view;
			}
		};

		listview.setAdapter(adapter);
	}

	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		// The add button opens the same user screen with id 0, which UserActivity treats as a new
		// account.
		return new HeaderView.MenuButtonInfo(R.raw.add, 28, null, "user?user_id=0");
	}

	private View.OnCreateContextMenuListener m_context_listener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			if (longClickPosition < 0) {
				return;
			}

			menu.setHeaderTitle(R.string.operation);
			menu.add(Menu.FIRST, 3, 0, R.string.menu_delete);
		}
	};

	/**
	 * Deletes only after the user confirms. A success reloads the cache and then rebuilds the
	 * list, while a failed or rejected request only shows an alert.
	 */
	private void deleteUser(final int user_id, String user_name) {
		confirm(String.format("您确定要删除[%s]吗？", user_name), new MyDialog.IYESNO() {
			@Override
			public void yes() {
				UsersActivity.this.rpc(53, user_id,
						new IResponse() {
							@Override
							public void onResponse(boolean succ, Object[] data) {
								if (!succ) {
									alert("请求失败！");
								} else if ((Integer) data[0] != 0) {
									alert((String) data[1]);
								} else {
									toast("删除成功");
									KuaimaBaseApplication.theOne.loadUsers(
											new IOKFAILED() {
												@Override
												public void ok() {
													UsersActivity.this.refresh();
												}

												@Override
												public void failed(String reason) {
													alert(reason);
												}
											}, UsersActivity.this);
								}
							}
						});
			}

			@Override
			public void no() {

			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int menuId = item.getItemId();

		try {
			// The record is looked up by the stored long-press position in the current cache. Menu
			// id 2 has no action, so only id 3 leads to a delete.
			JSONObject order_item = KuaimaBaseApplication.theOne.getUsers()
					.getJSONObject(longClickPosition);
			int user_id = order_item.getInt("user_id");
			String user_name = order_item.getString("user_name");

			switch (menuId) {
			case 2:
				break;
			case 3:
				deleteUser(user_id, user_name);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
}
