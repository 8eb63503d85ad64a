/*
 * Shows the shop's settings as a sectioned list and lets the user edit them. onCreate takes
 * shop_info from the application singleton and installs a MultiCellAdapter whose rows pair a
 * layout id with a field key. renderView fills each row from shop_info or from the application,
 * then tags the row with a URL holding a request code (1005 for text input, 1006 for a choice
 * list), the field key and the current value. Results coming back under those codes are checked in
 * onActivityResult, sent through updateShopInfo, and on success copied into shop_info before the
 * list is redrawn. The right header button checks the category and the name before returning to
 * the main activity.
 */
package com.pelvorio.kuaima.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopInfoActivity extends NavigateActivity {

	/**
	 * Shared copy of the shop fields: read by renderView and onRightMenuClick, and updated by the
	 * success callback in onActivityResult.
	 */
	JSONObject shop_info;
	BaseAdapter adapter;
	ListView listview;

	/**
	 * True unless the application's admin_attest_status is 10 or 2. It decides whether the shop
	 * name row gets the access layout and an input tag, and whether the name is checked for
	 * reserved words on confirm.
	 */
	boolean isShopModifyAble() {
		return KuaimaBaseApplication.theOne.admin_attest_status != 10
				&& KuaimaBaseApplication.theOne.admin_attest_status != 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_listview);
		listview = (ListView) findViewById(R.id.listview);

		// The title depends on whether this activity is the root of its task.
		if (this.isTaskRoot()) {
			this.setTitle("完善店铺信息");
		} else {
			this.setTitle("店铺设置");
		}
		// The title is set before this check. With no application instance the activity closes,
		// since every later step reads theOne.
		if (KuaimaBaseApplication.theOne == null) {
			this.finish();
			return;
		}

		shop_info = KuaimaBaseApplication.theOne.shop_info;
		// An empty object keeps the rows usable. Each shop_info.get on a missing key then throws
		// JSONException, which the row code catches, so the value stays an empty string.
		if (shop_info == null) {
			shop_info = new JSONObject();
			toast("店铺信息不存在！");
		}

		adapter = new MultiCellAdapter(this) {

			@Override
			public void renderView(int position, Object object, View convertView) {
				// Each item is a row from getRows: index 0 is the layout id, and index 1 is the
				// key that picks the branch below.
				Object[] row = (Object[]) object;
				final String name = row[1].toString();
				if (name.equals("sep_basic")) {
					ShopInfoActivity.this.set(R.id.tv_title, "基本信息", convertView);
				} else if (name.equals("sep_function")) {
					ShopInfoActivity.this.set(R.id.tv_title, "业务信息", convertView);
				} else if (name.equals("bsns_cate")) {

					ShopInfoActivity.this.set(R.id.tv_name, "店铺类型", convertView);
					TextView tv = (TextView) convertView.findViewById(R.id.tv_value);

					// Linear search of kuaima_bsns_cates, whose entries are [id, label] arrays,
					// for the id returned by getBussinessCate(0). If no entry matches, the row
					// shows the prompt text instead of a label.
					int val = KuaimaBaseApplication.theOne.getBussinessCate(0);
					String bsns_name = null;
					for (int i = 0; i < KuaimaBaseApplication.theOne.kuaima_bsns_cates.length(); i++) {
						try {
							JSONArray label = KuaimaBaseApplication.theOne.kuaima_bsns_cates.getJSONArray(i);
							if (label.optInt(0) == val) {
								bsns_name = label.optString(1);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if (bsns_name == null) {
						ShopInfoActivity.this.set(R.id.tv_value, "请选择店铺类型", convertView);
					} else {
						ShopInfoActivity.this.set(R.id.tv_value, bsns_name, convertView);
					}

					// Request code 1006 marks a choice row. The tag carries the full option list,
					// the title and the current id as text, and onActivityResult accepts the same
					// code.
					convertView.setTag(Api.buildURL("check", new Object[] { "request_code", 1006,
							"name", name, "options", KuaimaBaseApplication.theOne.kuaima_bsns_cates.toString(), "title", "店铺类型", "value",
							String.format("%d", val) }));

				} else if (name.equals("ecommerce_type")) {
					ShopInfoActivity.this.set(R.id.tv_name, "线上交易", convertView);
					// Fixed pairs for ids 0 to 3. A value outside that range matches nothing and
					// falls back to the same text as id 0; for example, a value of 5 displays like
					// 0.
					JSONArray ecommerce_types = JSONHelper.toJsonArraysByPairs("0", "关闭", "1", "线上销售", "2", "线上采购", "3", "线上销售和采购");
					int val = KuaimaShouyinApplication.theOne.getECommerceType(0);
					String ecommerce_type_name = null;
					for (int i = 0; i < ecommerce_types.length(); i++) {
						try {
							JSONArray label = ecommerce_types.getJSONArray(i);
							if (label.optInt(0) == val) {
								ecommerce_type_name = label.optString(1);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (ecommerce_type_name == null) {
						ShopInfoActivity.this.set(R.id.tv_value, "关闭", convertView);
					} else {
						ShopInfoActivity.this.set(R.id.tv_value, ecommerce_type_name, convertView);
					}

					// Shares request code 1006 with the category row, so onActivityResult tells
					// the two apart only by the name extra.
					convertView.setTag(Api.buildURL("check", new Object[] { "request_code", 1006,
							"name", name, "options", ecommerce_types.toString(), "title", "线上交易", "value",
							String.format("%d", KuaimaShouyinApplication.theOne.getECommerceType(0)) }));

				} else if (name.equals("shop_name")) {
					((TextView) convertView.findViewById(R.id.tv_name)).setText("店铺名称");
					TextView tv = (TextView) convertView.findViewById(R.id.tv_value);
					String value = "";
					try {
						value = Api.ifNull(shop_info.get("shop_name"), "").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					tv.setText(value);
					// When the name cannot be modified, no tag is set here and getRows gives this
					// row the plain label layout.
					if (isShopModifyAble())
						convertView.setTag(Api.buildURL(
								"input",
								new String[] { "request_code", String.format("%d", 1005), "name", name,
										"title", "店铺名称", "default", value }));
				} else if (name.equals("shop_phone")) {
					((TextView) convertView.findViewById(R.id.tv_name)).setText("联系电话");
					TextView tv = (TextView) convertView.findViewById(R.id.tv_value);
					String value = "";
					try {
						value = Api.ifNull(shop_info.get(name), "").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					tv.setText(value);
					// Request code 1005 marks a free-text input row, and the current value becomes
					// the input's default.
					convertView.setTag(Api.buildURL(
							"input",
							new String[] { "request_code", String.format("%d", 1005), "name", name,
									"title", "联系电话", "default", value }));
				} else if (name.equals("shop_contactor")) {
					((TextView) convertView.findViewById(R.id.tv_name)).setText("联系人");
					TextView tv = (TextView) convertView.findViewById(R.id.tv_value);
					String value = "";
					try {
						value = Api.ifNullOrEmpty(shop_info.get(name), "").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					tv.setText(value);
					convertView.setTag(Api.buildURL(
							"input",
							new String[] { "request_code", String.format("%d", 1005), "name", name,
									"title", "联系人", "default", value }));
				} else if (name.equals("shop_addr")) {
					((TextView) convertView.findViewById(R.id.tv_name)).setText("店铺地址");
					TextView tv = (TextView) convertView.findViewById(R.id.tv_value);
					String value = "";
					try {
						value = Api.ifNull(shop_info.get(name), "").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					tv.setText(value);
					convertView.setTag(Api.buildURL(
							"input",
							new String[] { "request_code", String.format("%d", 1005), "name", name,
									"title", "店铺地址", "default", value }));
				}
			}

			@Override
			public Object getItem(int position) {
				// Rows are rebuilt on each call, so getItem and getLayoutOfRows stay in step and
				// pick up a change in isShopModifyAble after notifyDataSetChanged.
				return getRows()[position];
			}

			@Override
			public Integer[] getLayoutOfRows() {
				// Column 0 of the row table gives the layout id per position, in the same order
				// getItem uses.
				return JSONHelper.matrix(getRows()).toIntegerArray(0);
			}

			Object[][] getRows() {
				return new Object[][] { 
						{ R.layout.cell_sep_title_sub, "sep_basic" }, 
						{ isShopModifyAble() ? R.layout.cell_label_value_access : R.layout.cell_label_value, "shop_name" },
						{ R.layout.cell_label_value_access, "shop_phone"},
						{ R.layout.cell_label_value_access, "shop_contactor" },
						{ R.layout.cell_label_value_access, "shop_addr" },
						
						{ R.layout.cell_sep_title_sub, "sep_function" }, 
						{ R.layout.cell_label_value_access, "bsns_cate" },
						{ R.layout.cell_label_value_access, "ecommerce_type" },

				};
			}
		};
		listview.setAdapter(adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws the rows whenever the activity starts again, since renderView reads the category
		// and online-trade values from the application each time.
		adapter.notifyDataSetChanged();
	}

	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		return new HeaderView.MenuButtonInfo(R.raw.ok, 22.0F);
	}

	@Override
	public boolean onRightMenuClick() {
		// A category of 0 blocks leaving the screen. Every path of this method returns true.
		if (KuaimaBaseApplication.theOne.getBussinessCate(0) == 0) {
			toast("请设定您的店铺类型!");
			return true;
		}
		try {
			String shop_name = Api.ifNull(shop_info.get("shop_name"), "").toString();
			// The reserved-word check applies only while the name is modifiable. A JSONException
			// from a missing name skips the check, and navigation still proceeds.
			if (isShopModifyAble() && (shop_name.contains("快码") || shop_name.contains("收银"))) {
				toast("请输入正确的店铺名称");
				return true;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Returns through the navigation stack to the application's main activity.
		getStack().gobackTo(KuaimaShouyinApplication.theOne.getMainActivity(), this);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the input (1005) and choice (1006) rows are handled, and only when
		// they come back with RESULT_OK and data.
		if ((requestCode == 1005 || requestCode == 1006)
				&& resultCode == RESULT_OK && data != null) {
			Bundle b = data.getExtras();
			if (!b.containsKey("name")) return;
			final String name = b.getString("name");
			final Object value = b.get("value");
			if (name.equals("shop_name")) {
				String shop_name = value.toString();
				// A name containing either reserved word is rejected here and never reaches
				// updateShopInfo.
				if (shop_name.contains("快码") || shop_name.contains("收银")) {
					toast("请输入正确的店铺名称");
					return;
				}
			}
			// The update is asynchronous, so shop_info and the list change only inside the
			// callback.
			KuaimaBaseApplication.theOne.updateShopInfo(name, value, new IResponseContext() {

				@Override
				public void onResponse(boolean suc, Object[] args) {
					// Success needs both the suc flag and a zero status in args[0]; anything else
					// leaves shop_info unchanged.
					if (suc && ((Integer) args[0]).intValue() == 0) {
						try {
							// Only the listed keys are stored locally. Any other name is sent but
							// not copied into shop_info, though the list is still redrawn.
							if (name.equals("shop_name")) {
								shop_info.put(name, value);
							} else if (name.equals("shop_phone")) {
								shop_info.put(name, value);
							} else if (name.equals("shop_addr")) {
								shop_info.put(name, value);
							} else if (name.equals("product_case")) {
								shop_info.put(name, value);
							} else if (name.equals("shop_contactor")) {
								shop_info.put(name, value);
							} else if (name.equals("bsns_cate")) {
								shop_info.put(name, value);
							} else if (name.equals("ecommerce_type")) {
								shop_info.put(name, value);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						adapter.notifyDataSetChanged();
					}
				}

				@Override
				public Context getContext() {
					// The request's context is this activity.
					return ShopInfoActivity.this;
				}
			});
		}
	}

}
