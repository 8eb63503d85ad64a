/*
 * Shows one app order's line items in a list and lets the user pay it. onCreate takes the order
 * from a JSON "bill_info" extra or, without one, looks it up by bill_id in the application object,
 * and closes if no order results. The list adapter reads its rows straight from the order's
 * "items" array, one label/value cell per item. onOK pays through the application's payOrder and
 * finishes with an OK result on success. onActivityResult reloads supplier info and redraws the
 * list when a child activity returns OK.
 */
package com.pelvorio.kuaima.setup.supplier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBillActivity extends NavigateActivity {
	/**
	 * Parsed from the "bill_id" extra, which arrives as a string rather than an int.
	 */
	int bill_id;
	MultiCellAdapter adapter;
	String supplier_no;
	
	ListView listview = null;
	/**
	 * The order being shown; every adapter callback and onOK read it, so it must be set before the
	 * adapter is attached.
	 */
	JSONObject bill_info = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base_listview_with_button);
		listview = (ListView)findViewById(R.id.listview);
				
		this.setTitle("订单详情");
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			bill_id = Integer.parseInt(bundle.getString("bill_id"));
			
			if(bundle.containsKey("supplier_no")) supplier_no = bundle.getString("supplier_no");
			
			// The serialized "bill_info" extra takes priority over lookup by id; a parse failure
			// leaves bill_info null, which closes the activity below.
			if(bundle.containsKey("bill_info")){
				try {
					bill_info = new JSONObject(bundle.getString("bill_info"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
				bill_info = KuaimaBaseApplication.theOne.findAppOrder(bill_id);
			
			// Without an order there is nothing to show or pay, so the activity closes before any
			// list setup.
			if (bill_info == null) {
				finish();
				return;
			}
			
			try {
				this.set(R.id.btn_save, "去支付", this.getRootView());
				// The pay button is visible only when bill_pay_able is true; if the flag is
				// missing, the exception is only logged and the visibility is left unchanged.
				findViewById(R.id.btn_save).setVisibility(bill_info.getBoolean("bill_pay_able") ? View.VISIBLE : View.GONE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(bill_info != null){
			adapter = new MultiCellAdapter(this){
				@Override
				public void renderView(int row, Object item_object, View view_of_item) {
					JSONObject item = (JSONObject)item_object;
					if(item == null) return;
					
					try {
						AppBillActivity.this.set(R.id.tv_name, item.getString("item_name"), view_of_item);
						// The value cell reads as price times count, for example "<price> * 3" for
						// three units, with the price formatted by Api.trimFloat and the count as
						// an integer.
						AppBillActivity.this.set(R.id.tv_value, String.format("%s * %d", 
								Api.trimFloat(item.getDouble("item_price"), 1), 
								item.getInt("item_count")), view_of_item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	
				@Override
				public Object getItem(int row) {
					try {
						// Rows are read from bill_info on every call rather than copied; a missing
						// array or index yields null, which renderView skips.
						return bill_info.getJSONArray("items").getJSONObject(row);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return null;
				}
	
				@Override
				public Integer[] getLayoutOfRows() {
					// One cell_label_value row per item, e.g. three items give three rows; a
					// missing "items" array gives an empty array, so the list stays empty.
					int total_rows = 0;
					try {
						total_rows = bill_info.getJSONArray("items").length();
						Integer[] values = new Integer[total_rows];
						for(int i=0;i < values.length;i++)
						{
							values[i] = R.layout.cell_label_value;							
						}
						return values;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return new Integer[]{};
				}
				
			};
			listview.setAdapter(adapter);
		}
	}

	public void onOK(View view){
		try {
			// A non-payable order stops here with a toast; if the flag cannot be read, the
			// exception is logged and payment still proceeds.
			if(!bill_info.getBoolean("bill_pay_able")){
				this.toast("当前订单不可支付！");
				return;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		KuaimaShouyinApplication.theOne.payOrder(bill_info,  new IOKFAILED() {

			@Override
			public void ok() {
				AppBillActivity.this.alert("支付成功！");
				// -1 equals Activity.RESULT_OK, so the calling screen sees a successful result.
				AppBillActivity.this.finishWithResult(-1);
			}

			@Override
			public void failed(String message) {
				AppBillActivity.this.alert(message);
			}
			
		}, this);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result from a child triggers the reload; the list is redrawn once the
		// supplier info has loaded.
		if(resultCode == RESULT_OK)
			KuaimaBaseApplication.theOne.loadOutAppInfo(supplier_no, new IOKFAILED(){
				@Override
				public void ok() {
					adapter.notifyDataSetChanged();	
				}
				@Override
				public void failed(String message) {
					AppBillActivity.this.toast(message);
				}
			}, this);
		
	}	
}
