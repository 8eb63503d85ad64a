/*
 * Lists the store's payment methods with their on/off states and lets the user switch a state or
 * set and clear the QR code content for alipay, weixin and unipay. getRows builds the row table
 * from the current pay-method variables. The adapter rebuilds that table on each layout and item
 * lookup, so after a variable changes, notifyDataSetChanged shows or hides the dependent rows.
 * Switch rows carry a check-page URL in their tag, and results with request code 1005 or 1006 are
 * saved in onActivityResult. QR rows start a scan whose text arrives in onScanned, which needs
 * scan_for_key to be set first. Every change goes through setPayMethodVar, and the list refreshes
 * only when that call succeeds.
 */
package com.pelvorio.kuaima.setup.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

public class PayMethodsActivity extends NavigateActivity {

	ListView listview = null;
	MultiCellAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_listview);
		
		listview = (ListView) findViewById(R.id.listview);
		setTitle("支付方式");
		
		// Each row's element 0 names one of these four layouts, and getLayoutOfRows reports that
		// layout for each position.
		adapter = new MultiCellAdapter<Object[]>(
			getLayoutInflater(), 
			R.layout.cell_image_label_value_access, 
			R.layout.cell_sep,
			R.layout.cell_image_title_info_value_access,
			R.layout.cell_image_title_info_btn
		) {
			
			@Override
			public void renderView(int position, Object[] d, View v) {
				// Separator rows hold only a layout id, so they stop here with nothing to fill in.
				if (d == null || d.length < 2) return;
				
				String v_name = (String)d[1];
				// Column 3 of the row is the default passed to getPayMethodVar. Cash defaults to
				// on, card to off, and the QR rows to an empty string, which renders as the
				// not-set text.
				String v_v = KuaimaBaseApplication.theOne.getPayMethodVar(v_name, d[3].toString());
				
				if (v_name.equals("cash")) {
					set(new Object[]{
						R.id.svg_view,	R.raw.cash,
						R.id.tv_name, 	"现金", 
						R.id.tv_value, 	v_v.equals("on") ? "开启" : "关闭"
					}, v);
				} else if (v_name.equals("paycode")) {				
					set(new Object[]{
						R.id.svg_view, 	R.raw.paycode,
						R.id.tv_title, 	"付款码",
						R.id.tv_info,	"顾客出示手机付款码，系统自动完成收款。",
						R.id.tv_value, 	v_v.equals("on") ? "开启" : "关闭"
					}, v);
					
					v_v = KuaimaBaseApplication.theOne.getPayMethodVar(v_name, "off");
				} else if (v_name.equals("wallet")) {				
					set(new Object[]{
						R.id.svg_view, 	0,
						R.id.tv_name, 	"收款记录",
						R.id.tv_value, 	""
					}, v);
					// The wallet row is tagged with its bare name and returns early, so it never
					// receives the check-page URL tag.
					v.setTag(v_name);
					return;
				} else if (v_name.equals("card")) {				
					set(new Object[]{
						R.id.svg_view, 	R.raw.card,
						R.id.tv_title, 	"刷卡",
						R.id.tv_info,	"顾客刷银行卡完成付款。",
						R.id.tv_value, 	v_v.equals("on") ? "开启" : "关闭"
					}, v);
				} else if (v_name.equals("credit")) {				
					set(new Object[]{
						R.id.svg_view, 	R.raw.credit,
						R.id.tv_title, 	"会员挂账",
						R.id.tv_info,	"会员先挂账，后一次性付清。",
						R.id.tv_value, 	v_v.equals("on") ? "开启" : "关闭"
					}, v);
				} else if (v_name.equals("alipay")) {				
					set(new Object[]{
						R.id.svg_view, 	R.raw.alipay,
						R.id.tv_title, 	"支付宝收款",
						R.id.tv_info,	"顾客扫支付宝收款码，输入金额完成付款。",
						R.id.tv_value, 	v_v.equals("on") ? "开启" : "关闭"
					}, v);
				} else if (v_name.equals("alipay_qrcode")) {				
					set(new Object[]{
						R.id.svg_view, 	0,
						R.id.tv_title, 	"收款码内容",
						R.id.tv_info,	v_v.isEmpty() ? "未设置" : v_v,
						R.id.tv_value, 	""
					}, v);
					set(R.id.btn1, v_v.isEmpty() ? "" : "清除", v);
					// The clear button writes an empty string for this QR key. On success the list
					// re-renders, so the row shows the not-set text and the button label becomes
					// empty.
					v.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							KuaimaBaseApplication.theOne.setPayMethodVar("alipay_qrcode", "", new IOKFAILED() {

								@Override
								public void ok() {
									adapter.notifyDataSetChanged();
								}

								@Override
								public void failed(String error) {
									PayMethodsActivity.this.toast(error);
									
								}});
						}
					});
					
					// Tapping the row records which key the scan is for. onScanned reads
					// scan_for_key, so it must be set before scan(2) starts.
					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							scan_for_key = "alipay_qrcode";
							scan(2);								
						}
					});
					return;
				} else if (v_name.equals("weixin")) {				
					set(new Object[]{
						R.id.svg_view,	R.raw.weixin,
						R.id.tv_title, 	"微信收款",
						R.id.tv_info,	"顾客扫微信收款码，输入金额完成付款。",
						R.id.tv_value, 	v_v.equals("on") ? "开启" : "关闭"
					}, v);
				} else if (v_name.equals("weixin_qrcode")) {				
					set(new Object[]{
						R.id.svg_view, 	0,
						R.id.tv_title, 	"收款码内容",
						R.id.tv_info,	v_v.isEmpty() ? "未设置" : v_v,
						R.id.tv_value, 	""
					}, v);
					set(R.id.btn1, v_v.isEmpty() ? "" : "清除", v);
					// This is the same clear-and-scan wiring as the alipay QR row, applied to
					// weixin_qrcode.
					v.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							KuaimaBaseApplication.theOne.setPayMethodVar("weixin_qrcode", "", new IOKFAILED() {

								@Override
								public void ok() {
									adapter.notifyDataSetChanged();
								}

								@Override
								public void failed(String error) {
									PayMethodsActivity.this.toast(error);
									
								}});
						}
					});
					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							scan_for_key = "weixin_qrcode";
							scan(2);								
						}
					});
					return;
				} else if (v_name.equals("unipay")) {				
					set(new Object[]{
						R.id.svg_view, 	R.raw.unipay,
						R.id.tv_title, 	"聚合收款",
						R.id.tv_info,	"顾客使用微信或支付宝扫聚合码完成付款。",
						R.id.tv_value, 	v_v.equals("on") ? "开启" : "关闭"
					}, v);
				} else if (v_name.equals("unipay_qrcode")) {				
					set(new Object[]{
						R.id.svg_view, 	0,
						R.id.tv_title, 	"聚合码内容",
						R.id.tv_info,	v_v.isEmpty() ? "未设置" : v_v,
						R.id.tv_value, 	""
					}, v);
					set(R.id.btn1, v_v.isEmpty() ? "" : "清除", v);
					// This is the same clear-and-scan wiring again, applied to unipay_qrcode.
					v.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							KuaimaBaseApplication.theOne.setPayMethodVar("unipay_qrcode", "", new IOKFAILED() {

								@Override
								public void ok() {
									adapter.notifyDataSetChanged();
								}

								@Override
								public void failed(String error) {
									PayMethodsActivity.this.toast(error);
									
								}});
						}
					});
					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							scan_for_key = "unipay_qrcode";
							scan(2);								
						}
					});
					return;
				} else return;
				
				// on/off switch rows open the "check" page
				v.setTag(Api.buildURL("check", new Object[] {
						"name", 	d[1].toString(),
						"title",	d[2].toString(),
						"value", 	v_v,
						"options", 	JSONHelper.toJsonArraysByPairs(
										"on", "开启",
										"off", "关闭"
									).toString(),
						"request_code", 1006
				}));
			}

			// Maps each position to the layout id in element 0 of its row, rebuilt from getRows()
			// on each call so hidden rows drop out of the count. If getPayMethodVar returns its
			// given defaults (alipay and weixin on, unipay and paycode off), this yields 15
			// entries: nine content rows and six separators.
			@Override
			public Integer[] getLayoutOfRows() {
				Object[] rows = getRows();
				Integer[] lor = new Integer[rows.length];
				int j= 0;
				for (Object o : rows) {
					lor[j ++] = (Integer)((Object[])o)[0];
				}
				return lor;		
			}

			@Override
			public Object[] getItem(int arg0) {
				// Indexes the same freshly built table as getLayoutOfRows, so positions line up
				// only while the pay-method variables stay unchanged between the two calls.
				return (Object[]) getRows()[arg0];
			}
			
		};
		
		listview.setAdapter(adapter);
	}

	/**
	 * Holds the key of the QR row that started the last scan; it stays empty until a QR row is
	 * tapped.
	 */
	String scan_for_key = "";
	
	/**
	 * Each QR row appears unless its method reads off, with alipay and weixin defaulting to on and
	 * unipay to off. The wallet row appears only when paycode does not read off, and paycode
	 * defaults to off.
	 */
	Object[] getRows() {
		// rows of disabled methods are null and dropped by removeNull()
		return JSONHelper.array(new Object[][] {
			new Object[] {R.layout.cell_image_label_value_access, "cash", "现金支付", "on"}, 
			new Object[] {R.layout.cell_sep}, 
			new Object[] {R.layout.cell_image_title_info_value_access, "alipay", "收款码（支付宝）", "on"},
			KuaimaBaseApplication.theOne.getPayMethodVar("alipay", "on").equals("off") ? null : 
				new Object[] {R.layout.cell_image_title_info_btn, "alipay_qrcode", "收款码内容（支付宝）", ""},
			new Object[] {R.layout.cell_sep}, 
			new Object[] {R.layout.cell_image_title_info_value_access, "weixin", "收款码（微信）", "on"}, 
			KuaimaBaseApplication.theOne.getPayMethodVar("weixin", "on").equals("off") ? null : 
				new Object[] {R.layout.cell_image_title_info_btn, "weixin_qrcode", "收款码内容（微信）", ""},
			new Object[] {R.layout.cell_sep}, 
			new Object[] {R.layout.cell_image_title_info_value_access, "unipay", "聚合支付（微信）", "off"}, 
			KuaimaBaseApplication.theOne.getPayMethodVar("unipay", "off").equals("off") ? null : 
				new Object[] {R.layout.cell_image_title_info_btn, "unipay_qrcode", "收款码内容（聚合支付）", ""},
			new Object[] {R.layout.cell_sep}, 
			new Object[] {R.layout.cell_image_title_info_value_access, "paycode", "付款码支付", "off"},
			!KuaimaBaseApplication.theOne.getPayMethodVar("paycode", "off").equals("off") ?
				new Object[] {R.layout.cell_image_label_value_access, "wallet", "收款记录", ""}	: null, 
			new Object[] {R.layout.cell_sep}, 
			new Object[] {R.layout.cell_image_title_info_value_access, "card", "刷卡支付", "off"}, 
			new Object[] {R.layout.cell_sep}, 
			new Object[] {R.layout.cell_image_title_info_value_access, "credit", "会员赊欠", "off"}
		}).removeNull();
	}

	@Override
	protected boolean onScanned(String qrcode) {
		// Returns false and saves nothing for a null or empty code. Any other text is stored as is
		// under scan_for_key, and true is returned whatever the save's outcome.
		if (qrcode == null || qrcode.isEmpty()) return false;
		
		final String v_name = scan_for_key;
		KuaimaBaseApplication.theOne.setPayMethodVar(
				v_name, qrcode, new IOKFAILED() {
					public void ok() {
						adapter.notifyDataSetChanged();
					}
					public void failed(String msg) {
						toast(msg);
					}
				}
		);
		
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // Only OK results for request codes 1005 and 1006 are applied; the switch rows put
		 // request_code 1006 into their tag URL.
		 if ((requestCode == 1005 || requestCode == 1006) && resultCode == RESULT_OK) {
			 Bundle bundle = data.getExtras();
			 // Extras without a name are ignored. Otherwise the returned value is saved under that
			 // name: for example, name cash with value off stores off, and the next render shows
			 // the cash row as off.
			 if (bundle.containsKey("name")) {
				 final String v_name = bundle.getString("name");
				 final String v_value = bundle.getString("value");
				 
				 KuaimaBaseApplication.theOne.setPayMethodVar(
						v_name, v_value, new IOKFAILED() {
							public void ok() {
								adapter.notifyDataSetChanged();
							}
							
							public void failed(String msg) {
								toast(msg);
							}
				});
			 }				
		 }
	}
}
