/*
 * Lists a supplier's purchase orders split by a segment control into open and closed, and handles
 * the delete, view, pay and new-purchase actions. refresh fetches every order with rpc(120, 6),
 * then showOrders filters them by the selected segment into state_bills, which the BillAdapter
 * reads through getBills. Segment changes, successful deletes and successful payments all call
 * refresh again. Row buttons carry the bill id in their view tag, and findOrder resolves it
 * against the filtered list only. A purchase started from the header menu returns through
 * onActivityResult, which selects the open segment and then either starts an app payment or
 * reports the order and refreshes.
 */
package com.pelvorio.kuaima.setup.supplier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.renmera.store.ui.SegmentLayout;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.setup.adapter.BillAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBillsActivity extends NavigateActivity {
	SegmentLayout	segment;
	/**
	 * Holds only the orders of the selected segment; showOrders replaces the array instead of
	 * clearing it.
	 */
	JSONArray   state_bills = new JSONArray();	
	BaseAdapter adapter;
	
	/**
	 * Stays empty unless the intent carries supplier_no; refresh treats empty as the unfiltered
	 * order list.
	 */
	String supplier_no = "";
	String supplier_name = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bills);
		ListView listview = (ListView)findViewById(R.id.listview);
				
		this.setTitle("订单列表");
		
		segment = (SegmentLayout)findViewById(R.id.sl_state);
		// onWillChange allows every switch, and onChanged fetches from the server again instead of
		// re-filtering the last response.
		segment.setListener(new SegmentLayout.IStateListener(){

			@Override
			public boolean onWillChange(int last_tag, int current_tag,
					Object view, Object object) {
				return true;
			}

			@Override
			public void onChanged(int last_tag, int current_tag, Object view,
					Object object) {
				AppBillsActivity.this.refresh();
			}
			
		});
		
		Bundle b = this.getIntent().getExtras();
		if(b != null && b.containsKey("supplier_no")){
			supplier_no = b.getString("supplier_no");
			supplier_name = b.getString("supplier_name");
		}
			
		adapter = new BillAdapter(this){

			@Override
			public JSONArray getBills() {
				return state_bills;
			}					
		};
		listview.setAdapter(adapter);
		
		this.refresh();
	}
	
	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		// Only admins get the add-purchase button. Its request code REQUEST_CODE_BUY is what
		// onActivityResult matches.
		if(!KuaimaBaseApplication.theOne.is_admin)
			return null;

		// The supplier number and name go into the URL so the buy cart opens for the same
		// supplier.
		String action = Api.buildURL("buy_cart", new Object[]{
				"request_code", REQUEST_CODE_BUY,
				"supplier_no", supplier_no,
				"supplier_name", supplier_name});
		
		return new HeaderView.MenuButtonInfo(R.raw.add, 24, "添加采购", action);	
    }	
	void showOrders(JSONArray orders, int state){
		// Segment 0 keeps orders that are not closed and segment 1 keeps closed ones; e.g. [open,
		// closed, open] gives two rows for 0 and one for 1. A missing bill_closed counts as open
		// through optBoolean, and any other state gives an empty list.
		state_bills = new JSONArray();
		if(orders != null)
			for(int i=0;i < orders.length();i++){
				try {
					JSONObject bill = orders.getJSONObject(i);
					if(bill.optBoolean("bill_closed")){
						if(state == 1)
							state_bills.put(bill);
					}else{
						if(state==0)
							state_bills.put(bill);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		this.adapter.notifyDataSetChanged();
	}
	void refresh(){
		// The response holds a status in response[0], where 0 means success; otherwise response[1]
		// holds the error message, and on success it holds the order array.
		AppBillsActivity.this.rpc(120, 6, new Object[]{
				"supplier_no", this.supplier_no
		}, new IResponse(){

			@Override
			public void onResponse(boolean ok, Object[] response) {
				if(!ok)
				{
					AppBillsActivity.this.toast("请求失败！");
					return;
				}
				if((Integer)response[0] != 0)
				{
					AppBillsActivity.this.toast(response[1].toString());								
					return;
				}
				// Only the unfiltered request updates the shared app_orders cache, so a
				// supplier-specific list never overwrites it.
				if(Api.isNullOrEmpty(AppBillsActivity.this.supplier_no))
					KuaimaBaseApplication.theOne.app_orders = (JSONArray)response[1];
				
				// The orders are filtered by the segment selected when the response arrives, not
				// when the request was sent.
				AppBillsActivity.this.showOrders((JSONArray)response[1], AppBillsActivity.this.segment.getSelectedItem());
			}});			
	}
	public void onDelete(final View view){
		this.confirm("您确定要删除此订单吗？",  new MyDialog.IYESNO(){
			@Override
			public void yes() {
				// The view's tag is read as the Integer bill id, and the delete runs only after
				// the user confirms.
				KuaimaBaseApplication.theOne.deleteBuyDeviceBill((Integer)view.getTag(), new IOKFAILED() {
					@Override
					public void ok() {
						AppBillsActivity.this.refresh();
					}
						
					@Override
					public void failed(String message) {
						AppBillsActivity.this.toast(message);
					}
						
				});
			}

			@Override
			public void no() {
			}			
		});
	}	
	public void onView(final View view){
		int bill_id = (Integer)view.getTag();
		// The lookup searches state_bills, so only a bill in the current segment is found;
		// otherwise the tap does nothing.
		JSONObject bill = this.findOrder(bill_id);
		if(bill == null) return;
		
		// The whole bill is passed as JSON so AppBillActivity uses it directly instead of looking
		// it up by id.
		String url = Api.buildURL("app_bill", new Object[]{"bill_id", bill_id, "bill_info", bill.toString(), "supplier_no", this.supplier_no});
		getStack().doAction(url, this);
	}
	
	/**
	 * Linear search returning the first bill whose bill_id matches; a bill without bill_id ends
	 * the search with null.
	 */
	JSONObject findOrder(int bill_id){
		try{
			for(int i=0;i < state_bills.length();i++){
				JSONObject o = state_bills.getJSONObject(i);
				if(o.getInt("bill_id") == bill_id)
					return o;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}
	public void onPay(final View view){
		int bill_id = (Integer)view.getTag();
		JSONObject bill = this.findOrder(bill_id);
		// A tag that no longer matches a listed bill, for example after a refresh, stops the
		// payment with a toast.
		if(bill == null){
			this.toast("订单无效");
			return;
		}
		KuaimaShouyinApplication.theOne.payOrder(bill,  new IOKFAILED() {

			@Override
			public void ok() {
				AppBillsActivity.this.alert("支付成功！");
				AppBillsActivity.this.refresh();
			}

			@Override
			public void failed(String message) {
				AppBillsActivity.this.alert(message);
			}
			
		}, this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_BUY){
			Bundle result = data.getExtras();
			// Switching to segment 0 shows open orders, where a new order lands.
			if(segment.getSelectedItem() != 0){
				this.segment.selectSegment(0, null);
			}
			
			try {
				// A pay_method of "weixin_app" starts the app payment with the prepay info from
				// the result extras; any other method only confirms the order.
				if(result.getString("pay_method").equals("weixin_app"))
				{
					JSONObject payInfo = new JSONObject(result.getString("wx_prepay_info"));
					KuaimaShouyinApplication.theOne.startWXPay(payInfo, new IOKFAILED(){
						@Override
						public void ok() {
							AppBillsActivity.this.alert("支付成功！");
							AppBillsActivity.this.refresh();
						}

						@Override
						public void failed(String message) {
							AppBillsActivity.this.alert(message);
						}	
					}, this);
				}
				else
				{
					this.alert("下单成功！");
					refresh();
				}			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
