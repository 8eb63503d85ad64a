/*
 * Drives a three-page form that creates or edits one product, keeping the product as a JSONObject
 * in product_info that every screen method reads from and writes to. onCreate loads that object:
 * from the menu when editing, or from passed pdt_info or defaults when adding. onStart redraws it
 * with showProduct and refreshOptions, and onPause copies the widgets back with saveInfo. Because
 * of that cycle, edits survive trips to picker screens, whose results land in onActivityResult or
 * onSelectResult. onOK validates, then doCommit sends product_info to the server and reloads the
 * menu before finishing with RESULT_OK.
 */
package com.pelvorio.kuaima.setup.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renmera.store.ui.SegmentLayout;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.BarcodeCheck;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.IPicker;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateProductOldActivity extends NavigateActivity {
	/**
	 * Request codes and options-menu item ids share these constants, so onPrepareOptionsMenu items
	 * can be matched in onOptionsItemSelected and the pickers they open return under the same
	 * numbers to onActivityResult.
	 */
	final static int REQUEST_ADD_OPTION = 1;
	final static int REQUEST_ADD_OPTION_PRODUCT = REQUEST_ADD_OPTION + 1;
	final static int REQUEST_PROMOTION = 4;
	final static int REQUEST_EDIT_PARAM = 5;

	/**
	 * The working copy of the product that the form fills and saves; getItemValue, getProductParam
	 * and setProductParam all read or write this one object.
	 */
	JSONObject product_info = null;
	/**
	 * Zero means a new product is being added; any other value is the id of an existing product
	 * loaded from the menu.
	 */
	int product_id = 0;
	// if product_id is 0, then this value will be used
	int page_id = 0;
	// true when the product has set items
	boolean has_set_items = false;

	/**
	 * A value of 2 marks a project rather than a goods item; formatName and the stock fields
	 * depend on it.
	 */
	int product_cate = 1;

	/**
	 * Needs both the beauty mode of the application and a product_cate of 2; in any other mode a
	 * category of 2 only changes wording and hides the stock fields.
	 */
	boolean isServiceProject() {
		return KuaimaBaseApplication.theOne.isBeauty() && product_cate == 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_product_old);

		// Without extras the screen cannot tell whether it is adding or editing, so it closes at
		// once.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}

		((SegmentLayout) findViewById(R.id.seg_product_pages)).setListener(new SegmentLayout.IStateListener() {
			@Override
			public void onChanged(int oldIndex, int newIndex, Object oldData, Object newData) {
				findViewById(R.id.sv_basic).setVisibility(newIndex == 0 ? View.VISIBLE : View.GONE);
				findViewById(R.id.sv_stock).setVisibility(newIndex == 1 ? View.VISIBLE : View.GONE);
				findViewById(R.id.sv_promote).setVisibility(newIndex == 2 ? View.VISIBLE : View.GONE);
			}

			@Override
			public boolean onWillChange(int oldIndex, int newIndex, Object oldData, Object newData) {
				return true;
			}
		});

		if (extras.containsKey("product_cate")) {
			product_cate = Integer.parseInt(extras.getString("product_cate"));
		}

		// The ids arrive as strings in the extras; page_id is read only when product_id is zero.
		if (extras.containsKey("product_id")) {
			product_id = Integer.parseInt(extras.getString("product_id"));
			if (product_id == 0) {
				page_id = Integer.parseInt(extras.getString("page_id"));
			}
		}

		if (product_id == 0) {
			if (extras.containsKey("pdt_info")) {
				try {
					product_info = new JSONObject(extras.getString("pdt_info"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// When no usable pdt_info was passed, a default new product is built: listed status 1,
			// category 1 and the page it is added to. The attach type becomes 10 when the menu
			// page has type 100, and 0 otherwise.
			if (product_info == null) {
				product_info = new JSONObject();
				try {
					product_info.put("product_status", 1);
					product_info.put("product_cate", 1);
					product_info.put("page_id",page_id);
					if(page_id!=0)
					{
						JSONObject menuPage = KuaimaBaseApplication.theOne.menu.findMenuPage(page_id,null);
						if(menuPage!=null)
							product_info.put("product_attach_type",menuPage.optInt("type") == 100 ? 10 : 0);
					}

					set(R.id.cb_value, 1, R.id.status_group);
					findViewById(R.id.status_group).setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Saving a new product goes through the header OK button from getRightMenu instead
				// of this button.
				findViewById(R.id.btn_save).setVisibility(View.GONE);
			}
		} else {
			// Gives focus to the name group container, so no text field inside the form holds
			// focus when the page opens.
			View focuser = findViewById(R.id.name_group);
			focuser.setFocusable(true);
			focuser.setFocusableInTouchMode(true);
			focuser.requestFocus();

			product_info = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
			if (product_info == null) {
				finish();
				toast(String.format("商品不存在%d", product_id));
				return;
			}

			// If set_items is missing, the exception leaves has_set_items false; product_cate has
			// already been read by then.
			try {
				product_cate = product_info.getInt("product_cate");
				has_set_items = product_info.getJSONArray("set_items").length() > 0;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The in-price field accepts a fraction such as 12/4. When the field loses focus it is
		// replaced by the quotient, here 3, with 0 and 1 passed to Api.getNumber as the fallbacks
		// for numerator and denominator.
		View inprice = findViewById(R.id.origin_in_price_group).findViewById(R.id.et_value);
		inprice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					EditText et = (EditText) view;
					String str = et.getText().toString();
					if (str.contains("/")) {
						String[] vals = str.split("/", -1);
						double value = Api.getNumber(vals[0], 0.0d).doubleValue() / Api.getNumber(vals[1], 1.0d).doubleValue();
						et.setText(Api.trimFloat(value));
					}
				}
			}
		});

		findViewById(R.id.product_promotion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fetches the promotion list; the response counts as success only when rarg[0] is
				// 0, and then rarg[1] holds the array of promotions.
				rpc(92, 0, new IResponse() {
					@Override
					public void onResponse(boolean success, Object[] rarg) {
						if (!success || rarg == null) {
							toast("请求失败！");
							return;
						}
						if ((int) rarg[0] != 0) {
							toast(rarg[1].toString());
							return;
						}

						promotions = (JSONArray) rarg[1];
						// Turns each promotion into an [id, name] pair, the option shape the check
						// picker takes. The currently chosen promotion.promt_id is preselected,
						// and the choice returns under REQUEST_PROMOTION.
						JSONArray options = new JSONArray();
						try {
							for (int i = 0; i < promotions.length(); i++) {
								JSONObject obj = promotions.getJSONObject(i);
								JSONArray option = new JSONArray();
								option.put(obj.getInt("promt_id"));
								option.put(obj.getString("promt_name"));
								options.put(option);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						doAction(Api.buildURL("check", "title", "产品促销方案", "options", options, "name", "promt_id", "value", getProductParam("promotion.promt_id", 0), "request_code", REQUEST_PROMOTION));
					}
				});
			}
		});
	}

	/**
	 * Filled by the latest promotion response; it is used only inside that response handler.
	 */
	JSONArray promotions = new JSONArray();

	/**
	 * Rebuilds every label, value, tag and visibility from product_info, so it can run again after
	 * any picker result. Tags on the row groups hold action URLs, and those URLs name the picker
	 * each row opens.
	 */
	void showProduct() {
		findViewById(R.id.unit_group).setTag(getUnitTag());
		// Carries the exp_date action that onPerform handles.
		findViewById(R.id.origin_exp_date_group).setTag("perform://exp_date");
		findViewById(R.id.product_paycode_group).setTag(String.format("product_paycode?product_id=%d", product_id));

		findViewById(R.id.origin_count_group).setVisibility(product_cate != 2 ? View.VISIBLE : View.GONE);
		findViewById(R.id.origin_in_price_group).setVisibility(product_cate != 2 ? View.VISIBLE : View.GONE);
		// The stock-record row only makes sense for a product that already exists.
		findViewById(R.id.remain_group).setVisibility(product_id > 0 ? View.VISIBLE : View.GONE);

		setTitle(formatName(product_id == 0 ? "添加%s" : "%s信息"));
		set(R.id.tv_name, formatName("%s名称:"), R.id.name_group);
		set(R.id.tv_name, "内部编码:", R.id.product_code_group);
		set(R.id.tv_name, "规格/型号:", R.id.spec_group);
		set(R.id.tv_name, "品牌/商标:", R.id.brand_group);
		set(R.id.tv_name, "进销记录:", R.id.remain_group);
		set(R.id.tv_value, Api.trimFloat(getItemValue("stock_count")), R.id.remain_group);
		findViewById(R.id.remain_group).setTag(Api.buildURL("product_ios", "product_id", product_id));
		set(R.id.tv_name, "状态:", R.id.status_group);
		set(R.id.tv_name, isServiceProject() ? "价格(¥):" : "单价(¥):", R.id.price_group);
		set(R.id.tv_name, formatName("%s条码:"), R.id.barcode_group);

		set(R.id.tv_title, "附加项目", R.id.sep_attachment);
		set(R.id.tv_name, "附加方式:", R.id.attach_type_group);

		// An attach type of 0 hides the whole attachment section. Otherwise the row opens a check
		// picker under code 1006 and shows the label mapped from the current value in the
		// application's attach-type list.
		int attach_type = Api.ifNull(getItemValue("product_attach_type"), Integer.valueOf(0)).intValue();
		if (attach_type != 0) {
			JSONArray options = KuaimaShouyinApplication.theOne.getAttachTypes();
			Object value = getItemValue("product_attach_type");

			String atype_tag = Api.buildURL("check", "title", "附加方式", "name", "product_attach_type", "value", getItemValue("product_attach_type"), "options", options, "request_code", 1006);

			findViewById(R.id.attach_type_group).setTag(atype_tag);
			set(R.id.tv_value, JSONHelper.arrays(options).toMap().get(value), R.id.attach_type_group);
		}
		findViewById(R.id.sep_attachment).setVisibility(attach_type == 0 ? View.GONE : View.VISIBLE);
		findViewById(R.id.attach_type_group).setVisibility(attach_type == 0 ? View.GONE : View.VISIBLE);
		// ================================初始化初始值===================================
		set(R.id.tv_title, "初始库存", R.id.sep_origin);
		set(R.id.tv_name, "进价(¥):", R.id.origin_in_price_group);
		set(R.id.tv_name, "库存数量:", R.id.origin_count_group);
		set(R.id.tv_name, "保质期(至):", R.id.origin_exp_date_group);
		set(R.id.tv_value, getItemValue("product_unit"), R.id.unit_group);
		set(R.id.et_value, getItemValue("product_name"), R.id.name_group);
		set(R.id.et_value, getItemValue("product_spec"), R.id.spec_group);
		set(R.id.et_value, getItemValue("product_brand"), R.id.brand_group);
		set(R.id.et_value, Api.trimFloat(getItemValue("product_orgin_count")), R.id.origin_count_group);
		set(R.id.et_value, Api.trimFloat(getItemValue("product_orgin_in_price")), R.id.origin_in_price_group);
		set(R.id.tv_value, Api.trimFloat(getItemValue("product_orgin_exp_date")), R.id.origin_exp_date_group);
		// ================================影响的属性===================================
		if (isServiceProject()) {
			findViewById(R.id.spec_group).setVisibility(View.GONE);
			findViewById(R.id.brand_group).setVisibility(View.GONE);
			findViewById(R.id.barcode_group).setVisibility(View.GONE);
			findViewById(R.id.project_number_of_times_group).setVisibility(View.VISIBLE);
			findViewById(R.id.product_exp_days_group).setVisibility(View.VISIBLE);
			findViewById(R.id.project_cms_sep).setVisibility(View.VISIBLE);
			findViewById(R.id.product_cms_formula_group).setVisibility(View.VISIBLE);
			findViewById(R.id.project_work_cms_formula_group).setVisibility(View.VISIBLE);

			set(R.id.tv_name, "类型:", R.id.unit_group);
			// The project count and work commission live inside the product_params string under
			// the beauty prefix, not as top-level fields.
			Object project_number_of_times = new Api.JsonField(product_info.optString("product_params")).get("beauty.project_number_of_times", null);
			Object project_work_cms_formula = new Api.JsonField(product_info.optString("product_params")).get("beauty.project_work_cms_formula", null);
			// Projects keep the validity period in days but show it in months, using integer
			// division: 90 days shows 3, and 45 shows 1.
			Integer exp_days = Api.getInt(getItemValue("product_exp_days"));
			if (exp_days != null) {
				exp_days = exp_days / 30;
			}

			set(R.id.tv_name, "项目次数:", R.id.project_number_of_times_group);
			set(R.id.et_value, project_number_of_times, R.id.project_number_of_times_group);
			set(R.id.tv_name, "有效期(月):", R.id.product_exp_days_group);
			set(R.id.et_value, exp_days, R.id.product_exp_days_group);
			set(R.id.tv_name, "销售提成:", R.id.product_cms_formula_group);
			set(R.id.et_value, getItemValue("product_cms_formula"), R.id.product_cms_formula_group);
			set(R.id.tv_name, "单次手工费:", R.id.project_work_cms_formula_group);
			set(R.id.et_value, project_work_cms_formula, R.id.project_work_cms_formula_group);
		} else {
			// Goods show the stored exp days unchanged, and an empty string when none is stored.
			String exp_days_str = Api.ifNull(getItemValue("product_exp_days"), "").toString();
			set(R.id.tv_name, "单位:", R.id.unit_group);
			set(R.id.tv_name, "保质期(天):", R.id.product_exp_days_group);
			set(R.id.et_value, exp_days_str, R.id.product_exp_days_group);
			if (KuaimaBaseApplication.theOne.isBeauty()) {
				set(R.id.tv_name, "销售提成:", R.id.product_cms_formula_group);
				findViewById(R.id.project_cms_sep).setVisibility(View.VISIBLE);
				findViewById(R.id.product_cms_formula_group).setVisibility(View.VISIBLE);
				set(R.id.et_value, getItemValue("product_cms_formula"), R.id.product_cms_formula_group);
			}

			set(R.id.tv_name, "消费模式", R.id.product_consume_type);

			set(R.id.tv_title, "分享内容", R.id.sep_share_product);
			set(R.id.tv_name, "促销方案", R.id.product_promotion);
			set(R.id.tv_value, getProductParam("promotion.promt_name", "-"), R.id.product_promotion);
			// =======================模板部分========================================
			set(R.id.tv_name, "详情模版", R.id.product_share_content_template);
			set(R.id.tv_value, "-", R.id.product_share_content_template);
			set(R.id.tv_name, "模版参数", R.id.product_share_template_params);
			set(R.id.tv_name, "效果预览", R.id.product_share_content_preview);
			// ==========微信模版=======================================
			// group ID, param key, caption
			Object[][] wechat_vals = new Object[][] {
				{ R.id.product_share_title, "wechat_share.title", "产品标题" },
				{ R.id.product_share_info, "wechat_share.description", "产品描述" } };

			// Each row holds a group view id, a product_params key and a caption. The row's tag
			// opens a multi-line input under REQUEST_EDIT_PARAM, and onActivityResult writes the
			// result back under that same key.
			for (Object o_key_title : wechat_vals) {
				Object[] key_title = (Object[]) o_key_title;
				View group = findViewById((int) key_title[0]);
				// Rows whose group is absent from the layout are skipped.
				if (group != null) {
					set(R.id.tv_name, key_title[2], group);
					Object value = getProductParam(key_title[1].toString(), "-");
					set(R.id.tv_value, value, group);
					group.setTag(Api.buildURL("input", "name", key_title[1], "value", value, "title", key_title[2], "single", "false", "request_code", REQUEST_EDIT_PARAM));
				}
			}

			set(R.id.tv_title, "商品码", R.id.sep_product_paycode);
			set(R.id.tv_title, "商品付款码", R.id.product_paycode_group);
			set(R.id.tv_info, "扫描或识别本二维码即可购买一件本商品", R.id.product_paycode_group);
		}

		set(R.id.cb_value, getItemValue("product_status"), R.id.status_group);
		set(R.id.cb_value, " 是否上架", R.id.status_group);
		set(R.id.et_value, getItemValue("product_price"), R.id.price_group);
		set(R.id.tv_value, getItemValue("product_unit"), R.id.unit_group);
		set(R.id.et_value, getItemValue("product_barcode"), R.id.barcode_group);
		set(R.id.et_value, getItemValue("product_code"), R.id.product_code_group);

		((EditText) findViewByIds(R.id.name_group, R.id.et_value)).setHint("必填");
		// Price, days, opening count and opening in-price all take decimal number input; name,
		// price and unit get a required hint.
		EditText et_price = ((EditText) findViewByIds(R.id.price_group, R.id.et_value));
		et_price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et_price.setHint("必填");
		((EditText) findViewByIds(R.id.product_exp_days_group, R.id.et_value)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		((EditText) findViewByIds(R.id.origin_count_group, R.id.et_value)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		((EditText) findViewByIds(R.id.origin_in_price_group, R.id.et_value)).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		((TextView) findViewByIds(R.id.unit_group, R.id.tv_value)).setHint("必填");
		if (isServiceProject()) {
			EditText et = ((EditText) findViewByIds(R.id.project_number_of_times_group, R.id.et_value));
			et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			et.setHint("必填");
		}

		((EditText) findViewByIds(R.id.barcode_group, R.id.et_value)).setHint("");
	}

	/**
	 * Fills the single %s with the noun for the current kind: project for category 2, otherwise a
	 * beauty-mode or a general word for product.
	 */
	private String formatName(String s) {
		return String.format(s, product_cate == 2 ? "项目" : KuaimaBaseApplication.theOne.isBeauty() ? "产品" : "商品");
	}

	@Override
	public boolean onPerform(String arg) {
		// When no opening expiry date is stored but the days field has a value, the date picker is
		// seeded with today plus that many days. For example, 30 gives the date 30 days from now.
		// The picked date returns under code 1005.
		if (arg.equals("exp_date")) {
			String exp_date = Api.ifNull(getItemValue("product_orgin_exp_date"), "").toString();
			if (exp_date.isEmpty() && !Api.isNullOrEmpty(get(R.id.et_value, R.id.product_exp_days_group))) {
				Integer exp_days = Api.getInt(get(R.id.et_value, R.id.product_exp_days_group), 0);
				Date date = Api.datetime.nextDays(new Date(), exp_days);
				exp_date = Api.datetime.formatDate(date);
			}
			doAction(Api.buildURL("date", "name", "product_orgin_exp_date", "value", exp_date, "request_code", 1005));
			return true;
		}
		return false;
	}

	/**
	 * Builds the action URL for the unit row. Projects choose between two fixed types, and goods
	 * may type a unit or pick one of the application's suggested units. Each option is a [value,
	 * label] pair with both parts equal, and the result returns under code 1005.
	 */
	String getUnitTag() {
		if (isServiceProject()) {
			JSONArray options = new JSONArray();
			JSONArray option = new JSONArray();
			option.put("单项");
			option.put("单项");
			options.put(option);
			option = new JSONArray();
			option.put("疗程");
			option.put("疗程");
			options.put(option);
			return Api.buildURL("check", "title", "类型", "name",
				"product_unit", "value", Api.ifNull(
					getItemValue("product_unit"), ""), "hint", "请选择项目类型",
				"options", options, "request_code", 1005);
		} else {
			JSONArray options = new JSONArray();
			for (String unit : KuaimaBaseApplication.theOne.getSuggestUnits()) {
				JSONArray option = new JSONArray();
				option.put(unit);
				option.put(unit);
				options.put(option);
			}

			return Api.buildURL("input_or_select", "title", "单位", "name",
				"product_unit", "value", Api.ifNullOrEmpty(
					getItemValue("product_unit"), ""), "hint",
				"请填写或选择单位", "options", options, "request_code",
				1005);
		}
	}

	@Override
	protected void onStart() {
		// Runs after each return from another screen, so the form is redrawn from product_info as
		// last saved by onPause or updated by a result.
		super.onStart();
		showProduct();
		refreshOptions();
	}

	/**
	 * Shows up to five option rows, one for each [opt_id, item_id] pair in product_info options;
	 * pairs past the fifth are not shown and unused rows are hidden. The row's name label stores
	 * opt_id and its value label stores the chosen item name as tags.
	 */
	void refreshOptions() {
		if (product_info != null && product_info.has("options"))
			try {
				JSONArray options = product_info.getJSONArray("options");
				int[] pids = { R.id.option1_group, R.id.option2_group, R.id.option3_group, R.id.option4_group, R.id.option5_group };
				for (int i = 0; i < pids.length; i++) {
					View group = findViewById(pids[i]);
					if (i < options.length()) {
						group.setVisibility(View.VISIBLE);
						JSONArray e = options.getJSONArray(i);
						int opt_id = e.getInt(0);
						int item_id = e.getInt(1);

						// The option's items are searched for item_id so that the row shows the
						// chosen item's name.
						JSONObject opt = KuaimaBaseApplication.theOne.menu.findOption(opt_id);
						set(R.id.tv_name, opt.getString("opt_name"), pids[i]);
						findViewByIds(pids[i], R.id.tv_name).setTag(opt_id);
						JSONArray items = opt.getJSONArray("items");
						for (int j = 0; j < items.length(); j++) {
							JSONObject obj = items.getJSONObject(j);
							if (obj.getInt("item_id") == item_id) {
								String name = obj.getString("item_name");
								set(R.id.tv_value, name, pids[i]);
								findViewByIds(pids[i], R.id.tv_value).setTag(name);
								break;
							}
						}

						// Tapping a row opens its option window, and a long press opens the
						// context menu. Both read opt_id back from the name label's tag.
						group.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showProductOptionWindow((int) v.findViewById(R.id.tv_name).getTag());
							}
						});

						group.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
							@Override
							public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
								menu.setHeaderTitle(R.string.operation);
								int opt_id = (int) v.findViewById(R.id.tv_name).getTag();
								// Group 1 means edit and group 2 means delete; the item id carries
								// opt_id, which onContextItemSelected reads.
								menu.add(1, opt_id, 0, R.string.menu_edit);
								menu.add(2, opt_id, 0, R.string.menu_delete);
							}
						});

						group.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View view) {
								view.showContextMenu();
								return true;
							}
						});
					} else {
						group.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Returns null when the key is absent, so callers can apply their own default with Api.ifNull.
	 */
	Object getItemValue(String name) {
		try {
			if (product_info.has(name))
				return product_info.get(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int group = item.getGroupId();
		final int item_id = item.getItemId();
		// The menu item id here is the opt_id stored when the context menu was built.
		if (group == 1) {
			// edit option
			showProductOptionWindow(item_id);
		} else if (group == 2) {
			// delete option
			confirm("您确定要删除该选项吗？", new IOK() {
				@Override
				public void onOK() {
					// After the deletion succeeds, the option rows are redrawn.
					KuaimaBaseApplication.theOne.deleteProductOption(product_id, item_id, new IOKFAILED() {
						@Override
						public void ok() {
							refreshOptions();
						}

						@Override
						public void failed(String result) {
							toast(result);
						}
					}, CreateProductOldActivity.this);
				}
			});
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		// A new product gets an OK button. An existing product with set items, or an application
		// with no options defined, gets no button. Otherwise it gets an add-option button.
		if (product_id == 0)
			return new HeaderView.MenuButtonInfo(R.raw.ok, 22.0f);
		if (has_set_items) {
			return null;
		}
		if (KuaimaBaseApplication.theOne.menu.getOptions().length() == 0)
			return null;
		else
			return new HeaderView.MenuButtonInfo(R.raw.add, 22.0f, "选项");
	}

	@Override
	public boolean onRightMenuClick() {
		// The same header button saves a new product but opens the add-option menu for an existing
		// one, matching the icons chosen in getRightMenu.
		if (product_id == 0) {
			onOK(null);
		} else {
			openOptionsMenu();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first because this runs before every showing, and the items would
		// otherwise pile up.
		menu.clear();
		menu.add(Menu.NONE, REQUEST_ADD_OPTION, 1, "添加选项属性");
		menu.add(Menu.NONE, REQUEST_ADD_OPTION_PRODUCT, 2, formatName("添加选项%s"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (REQUEST_ADD_OPTION == id) {
			// Lists every option defined in the application as an [opt_id, opt_name] pair for the
			// check picker.
			JSONArray options = new JSONArray();
			JSONArray orig_options = KuaimaBaseApplication.theOne.menu.getOptions();
			for (int i = 0; i < orig_options.length(); i++) {
				try {
					JSONObject obj = orig_options.getJSONObject(i);
					Integer opt_id = obj.getInt("opt_id");
					String opt_name = obj.getString("opt_name");
					JSONArray el = new JSONArray();
					el.put(opt_id);
					el.put(opt_name);
					options.put(el);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The chosen option returns as REQUEST_ADD_OPTION and its option window is then shown.
			String action = Api.buildURL("check", "request_code", REQUEST_ADD_OPTION, "title", "选项", "options", options);
			getStack().doAction(action, this);
			return true;
		} else if (REQUEST_ADD_OPTION_PRODUCT == id) {
			// The option selector returns under REQUEST_ADD_OPTION_PRODUCT, and onActivityResult
			// then opens the product options screen and closes this one.
			String action = String.format("option_selector?request_code=%d&product_id=%d", REQUEST_ADD_OPTION_PRODUCT, product_id);
			getStack().doAction(action, this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Copies the widgets into product_info before another screen covers this one, so that
		// showProduct in onStart can restore them.
		saveInfo();
	}

	/**
	 * Writes every form field into product_info and returns false only if a put fails. Text fields
	 * are trimmed, the price goes through Api.getNumber, and the in-price fraction is reduced as
	 * in the focus listener.
	 */
	boolean saveInfo() {
		// ================status-> product_status================
		try {
			product_info.put("product_name", get(R.id.et_value, R.id.name_group).toString().trim());
			product_info.put("product_spec", get(R.id.et_value, R.id.spec_group).toString().trim());
			product_info.put("product_brand", get(R.id.et_value, R.id.brand_group).toString().trim());
			product_info.put("product_status", get(R.id.cb_value, R.id.status_group));

			product_info.put("product_price", Api.getNumber(get(R.id.et_value, R.id.price_group)));
			product_info.put("product_unit", get(R.id.tv_value, R.id.unit_group).toString().trim());
			product_info.put("product_exp_days", get(R.id.et_value, R.id.product_exp_days_group));
			product_info.put("product_barcode", get(R.id.et_value, R.id.barcode_group).toString().trim());
			product_info.put("product_code", get(R.id.et_value, R.id.product_code_group).toString().trim());

			product_info.put("product_orgin_count", get(R.id.et_value, R.id.origin_count_group));
			product_info.put("product_orgin_exp_date", get(R.id.tv_value, R.id.origin_exp_date_group));
			String in_price = get(R.id.et_value, R.id.origin_in_price_group).toString();
			if (in_price.contains("/")) {
				String[] vals = in_price.split("/", -1);
				double value = Api.getNumber(vals[0], 0.0d).doubleValue() / Api.getNumber(vals[1], 1.0d).doubleValue();
				in_price = Api.trimFloat(value);
			}
			product_info.put("product_orgin_in_price", in_price);

			// Category is written only for projects; other products keep the value they were
			// loaded or created with.
			if (product_cate == 2) {
				product_info.put("product_cate", product_cate);
			}

			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void onOK(View view) {
		try {
			// Service fields are written after saveInfo, so the project values, such as exp days
			// in days, replace what saveInfo stored.
			saveInfo();

			if (isServiceProject()) {
				// A project needs a non-empty, non-zero count. An entered validity of 6 months is
				// stored as 180 days, and an empty validity stays null.
				Integer project_number_of_times = Api.getInt(get(R.id.et_value, R.id.project_number_of_times_group));
				if (Api.isNullOrEmpty(project_number_of_times)) {
					toast("疗程次数不能为空！");
					return;
				} else if (project_number_of_times == 0) {
					toast("疗程次数不能为0！");
					return;
				}

				Integer exp_days = Api.getInt(get(R.id.et_value, R.id.product_exp_days_group));
				if (exp_days != null) {
					if (exp_days == 0) {
						toast("有效期不能为0个月！");
						return;
					}
					exp_days *= 30;
				}

				product_info.put("product_params", new Api.JsonField(product_info.optString("product_params")).update("beauty.project_number_of_times", Integer.parseInt(project_number_of_times.toString())));
				product_info.put("product_params", new Api.JsonField(product_info.optString("product_params")).update("beauty.project_work_cms_formula", get(R.id.et_value, R.id.project_work_cms_formula_group)));
				product_info.put("product_exp_days", exp_days);
				product_info.put("product_cms_formula", get(R.id.et_value, R.id.product_cms_formula_group));
			}

			// Checks run in a fixed order and stop at the first failure: name, then price, then
			// unit. A missing unit also reopens the unit picker.
			if (Api.isNullOrEmpty(product_info.optString("product_name"))) {
				findViewByIds(R.id.name_group, R.id.et_value).requestFocus();
				toast("名称不能为空！");
				return;
			} else if (Api.isNullOrEmpty(product_info.optString("product_price"))) {
				findViewByIds(R.id.price_group, R.id.et_value).requestFocus();
				toast("价格不能为空！");
				return;

			} else if (Api.isNullOrEmpty(product_info.optString("product_unit"))) {
				findViewByIds(R.id.unit_group, R.id.tv_value).requestFocus();
				if (isServiceProject()) {
					toast("类型不能为空！");
				} else {
					toast("单位不能为空！");
				}
				getStack().doAction(getUnitTag(), this);
				return;
			} else if (!(Api.isNullOrEmpty(product_info.get("product_orgin_count")) && Api.isNullOrEmpty(product_info.get("product_orgin_in_price")))) {
				if (Api.isNullOrEmpty(product_info.get("product_orgin_count")) || Api.isNullOrEmpty(product_info.get("product_orgin_in_price"))) {
					toast("初始库存和初始价格必须一起填写！");
					return;
				}
			}
			// An invalid barcode does not block saving; the confirm dialog lets the user commit
			// anyway or go back and edit.
			Object barcode = product_info.get("product_barcode");
			if (!Api.isNullOrEmpty(barcode) && !BarcodeCheck.isValidBarcode(barcode.toString())) {
				confirm("条码校验失败,请核对是否输入错误？", new IOK() {
					@Override
					public void onOK() {
						doCommit();
					}
				}, new String[] { "没错，就是它！", "错了，再改一下" });
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		doCommit();
	}

	void doCommit() {
		// Sends product_info under the current product_id. A transport failure is silent, and a
		// non-zero status shows the server's message.
		rpc(15, product_id, product_info, new IResponse() {
			@Override
			public void onResponse(boolean success, Object[] rarg) {
				if (!success)
					return;
				if ((int) rarg[0] != 0) {
					alert((String) rarg[1]);
					return;
				}

				KuaimaBaseApplication.theOne.setHostReviseID(rarg, 3);

				// The result is returned only after the menu has reloaded, so the calling screen
				// sees the saved product in the refreshed menu.
				KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
					@Override
					public void ok() {
						toast(product_id == 0 ? "添加成功！" : "保存成功！");
						finishWithResult(RESULT_OK);
					}

					@Override
					public void failed(String result) {
						alert(result);
					}
				}, CreateProductOldActivity.this);
			}
		});
	}

	@Override
	protected void onActivityResult(int request_code, int result_code, Intent intent) {
		super.onActivityResult(request_code, result_code, intent);
		// Cancelled pickers are ignored; each handled code matches one picker opened by this
		// screen.
		if (result_code == RESULT_OK) {
			if (request_code == REQUEST_ADD_OPTION) {
				Bundle extras = intent.getExtras();
				int option_id = extras.getInt("value");
				showProductOptionWindow(option_id);
			} else if (request_code == REQUEST_ADD_OPTION_PRODUCT) {
				String action = String.format("product_options?product_pid=%d", product_id);
				getStack().doAction(action, this);
				finishWithResult(RESULT_OK);
			} else if (request_code == 1005 || request_code == 1006) {
				Bundle extras = intent.getExtras();
				String name = extras.getString("name");
				Object value = extras.get("value");
				try {
					if (product_info != null) {
						product_info.put(name, value);
						showProduct();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (request_code == REQUEST_PROMOTION) {
				Bundle extras = intent.getExtras();
				extras.getString("name");
				// The id and display name are both stored in product_params, so the promotion row
				// can show the name without a server call.
				Integer promt_id = extras.getInt("value");
				String promt_name = extras.getString("text");
				setProductParam("promotion.promt_id", promt_id);
				setProductParam("promotion.promt_name", promt_name);
			} else if (request_code == REQUEST_EDIT_PARAM) {
				Bundle extras = intent.getExtras();
				String name = extras.getString("name");
				String value = extras.getString("value");
				setProductParam(name, value);
			} else {
				toast(String.format("unknown request code: %d", request_code));
			}
		}
	}

	<T> T getProductParam(String key, T def_value) {
		// A product with no product_params makes get throw, and the default is then returned; keys
		// are dotted paths such as promotion.promt_id.
		try {
			String params = Api.ifNull(product_info.get("product_params"), "").toString();
			return new Api.JsonField(params).get(key, def_value);
		} catch (JSONException e) {
			e.printStackTrace();
			return def_value;
		}
	}

	/**
	 * The whole product_params string is rewritten with the one key changed and put back into
	 * product_info.
	 */
	void setProductParam(String key, Object value) {
		try {
			String params = Api.ifNull(product_info.get("product_params"), "").toString();
			params = new Api.JsonField(params).update(key, value);
			product_info.put("product_params", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads both the option and the product from the application's menu rather than from
	 * product_info. The product's current item for this option becomes the preselected value, and
	 * the popup's choice returns through onSelectResult.
	 */
	private void showProductOptionWindow(int opt_id) {
		JSONObject option = KuaimaBaseApplication.theOne.menu.findOption(opt_id);
		if (option == null) {
			toast("无效的选项!");
			return;
		}

		JSONObject obj = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
		if (obj == null) {
			toast(formatName("无效的%s!"));
			return;
		}

		try {
			JSONArray options = obj.getJSONArray("options");
			String value = "";
			for (int i = 0; i < options.length(); i++) {
				JSONArray option_item = options.getJSONArray(i);
				int oid = option_item.getInt(0);
				if (oid != opt_id)
					continue;
				int item_id = option_item.getInt(1);
				JSONArray items = option.getJSONArray("items");
				for (int j = 0; j < items.length(); j++) {
					JSONObject item = items.getJSONObject(j);
					int id = item.getInt("item_id");
					if (id == item_id) {
						value = item.getString("item_name");
					}
				}
			}

			// The popup lists the option's items by name only.
			JSONArray items = JSONHelper.array(option.getJSONArray("items")).selectToArray(new IPicker<JSONObject, Object>() {
				@Override
				public String pick(int i, JSONObject obj) {
					try {
						return obj.getString("item_name");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return null;
				}
			});

			String action = Api.buildURL("single_select_window", new Object[] { "title", option.getString("opt_name"), "items", items.toString(), "tip", "请设定默认值",
				"value", value }, "popup");

			getStack().doAction(action, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSelectResult(BasePopupWindow wnd, String request, List<?> objects) {
		super.onSelectResult(wnd, request, objects);

		// The first selected entry's two parts are passed to setProductOption. On success,
		// product_info is reloaded from the menu so that the rows show the new default.
		Object[] result = (Object[]) objects.get(0);
		KuaimaBaseApplication.theOne.setProductOption(product_id, result[0].toString(), result[1].toString(), new IOKFAILED() {
			@Override
			public void ok() {
				product_info = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
				refreshOptions();
			}

			@Override
			public void failed(String result) {
				toast(result);
			}
		}, this);
	}
}
