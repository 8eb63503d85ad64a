/*
 * Lists the shops returned by a server call each time the screen starts and marks the current one.
 * Tapping the current shop closes the screen with result 1. Tapping any other shop logs out,
 * switches to that shop and returns to the main activity. The current shop id is learned while
 * rows are rendered and reaches the tap handler through a field.
 */
package com.pelvorio.kuaima.setup.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchShopsActivity extends NavigateActivity {
	
	BaseAdapter adapter;
	/**
	 * Stays 0 until a row whose is_current equals 1 has been rendered.
	 */
	int current_shop_id = 0;
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.activity_base_listview);
		setTitle("店铺切换");
	}
	
	@Override
	protected void onStart () {
		super.onStart();
		
		// The shop list is fetched again and a new adapter built on every start; when the error
		// number is 0, rets[1] must be a JSONArray of shop objects.
		rpc(85, 0, new IResponse(){

			@Override
			public void onResponse(boolean ok, Object[] rets) {
				if (ok == false || rets == null) {
					toast("请求失败！");
					return;
				}
				
				int errno = (Integer) rets[0];
				if (errno != 0) {
					toast(rets[1].toString());
					return;
				}
				
				final JSONArray rows = (JSONArray)rets[1];
				
		        ListView listview = (ListView) findViewById(R.id.listview);
		        listview.setAdapter(new MultiCellAdapter(SwitchShopsActivity.this) {

					@Override
					public void renderView(int i, Object model, View v) {
						TextView tv = (TextView) v.findViewById(R.id.textview);
							
						JSONObject shop = null;
						try {
							shop = rows.getJSONObject(i);
							// The shop_id tag is what onSelect compares and passes on. A row
							// missing shop_id or is_current throws, is logged and is left partly
							// rendered.
							v.setTag(shop.getInt("shop_id"));
							
							String shop_name = shop.optString("shop_name");
							String app_bind_phone = shop.optString("app_bind_phone");
							
							boolean selected = shop.getInt("is_current") == 1;
							if (selected)
								current_shop_id = shop.getInt("shop_id");
							
							SwitchShopsActivity.this.set(R.id.textview, String.format("%s (%s)", shop_name, app_bind_phone), v);
							
				            View decoratorView = v.findViewById(R.id.select);
				            decoratorView.setVisibility(selected ? View.VISIBLE : View.GONE);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public Integer[] getLayoutOfRows() {
						if (rows == null)
							return null;
						
						// Every row uses the same cell_option layout, one entry per shop.
						Integer[] ids = new Integer[rows.length()];
						for(int i=0; i<ids.length; i++) {
							ids[i] = R.layout.cell_option;
						}
						
						return ids;
					}
		        });
			}
    	});
	}
	
	@Override
	public void onSelect(View v) {
		// Choosing the shop already in use only closes the screen with result 1, and no logout
		// happens.
		if (current_shop_id == (Integer) v.getTag()) {
			finishWithResult(1);
			return;
		}
		
		logoutAndLogin((Integer) v.getTag());
	}

	private void logoutAndLogin(final int shop_id) {
		KuaimaBaseApplication.theOne.logout(new IResponseContext() {
			@Override
			public Context getContext() {
				return SwitchShopsActivity.this;
			}

			@Override
			public void onResponse(boolean ok, Object[] rets) {
				if (!ok || rets == null) {
					alert("请求失败！");
					return;
				}
				
				if ((Integer) rets[0] != 0) {
					alert(rets[1].toString());
					return;
				}

				// The switch is tried only after logout succeeds. On success the stack returns to
				// the main activity, and any failure is shown in a dialog.
				KuaimaBaseApplication.theOne.turnShop(shop_id, new IOKFAILED() {
					@Override
					public void ok() {
						getStack().gobackTo(KuaimaShouyinApplication.theOne.getMainActivity(), SwitchShopsActivity.this);
					}
					@Override
					public void failed(String info) {
						alert(info);
					}
				}, SwitchShopsActivity.this, true);
			}
		});
	}
}
