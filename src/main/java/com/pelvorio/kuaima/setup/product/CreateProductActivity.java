/*
 * Edits a single product's fields and sends them to the application for adding or updating,
 * working on one shared JSONObject, product_info. In onCreate that object is either looked up by
 * product_id or built with defaults for a new product. Two row adapters then render it and write
 * edits back into it. onStop saves the visible fields into it, and onStart redraws them. Values
 * chosen in other activities come back through onActivityResult, and onOK validates the object
 * before doCommit hands it to updateProductInfo.
 */
package com.pelvorio.kuaima.setup.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.renmera.store.ui.SegmentLayout;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.BarcodeCheck;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.Const;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateProductActivity extends NavigateActivity {

	/**
	 * Request codes that onActivityResult checks. The picker tags built in this class use 1005 and
	 * 1006 instead, and those are handled in a separate branch.
	 */
	static final int REQUEST_ADD_OPTION = 1;
	static final int REQUEST_ADD_OPTION_PRODUCT = 2;
	static final int REQUEST_PROMOTION = 4;
	static final int REQUEST_EDIT_PARAM = 5;

	ListView lstBasic;
	ListView lstAdvance;
	ListView lstPromote;

	/**
	 * The single product record that every row reads from and writes to. It is null only if
	 * findProductObject returns null for an existing id.
	 */
	JSONObject product_info = null;

	/**
	 * Zero means a new product is being added, and that choice changes the title, the toast and
	 * the branch taken in onCreate.
	 */
	int product_id = 0;
	int page_id = 0;
	boolean has_child_products = false;
	/**
	 * Category code that decides which rows are shown; category 1 adds the shelf-life and
	 * initial-stock rows. showProduct reloads it from product_info, so a category picked in the
	 * form changes the layout.
	 */
	int product_cate = 1;
	boolean is_product_set = false;

	/**
	 * True only for a beauty store editing a category-2 product. For this case getUnitTag offers a
	 * fixed type choice in place of free units, and onOK uses a different missing-unit message.
	 */
	boolean isServiceProject() {
		return KuaimaBaseApplication.theOne.isBeauty() && product_cate == 2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_product);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if(extras.containsKey("product_cate")) {
				// Extras arrive as strings, so a non-numeric value here throws
				// NumberFormatException from onCreate.
				product_cate = Integer.parseInt(extras.getString("product_cate"));
			}else {
				product_cate = 1;
			}
			if (extras.containsKey("product_id")) {
				product_id = Integer.parseInt(extras.getString("product_id"));
				if (product_id == 0) {
					if (extras.containsKey("page_id"))
						page_id = Integer.parseInt(extras.getString("page_id"));
				}
			}
			// The format string is filled in by formatName with either the set-meal word or the
			// store's product label.
			setTitle(formatName(product_id==0?"添加%s":"%s信息"));
			if (product_id == 0) {// adding product
				if (extras.containsKey("page_id"))
					page_id = Integer.parseInt(extras.getString("page_id"));
				
				if (extras.containsKey("pdt_info")) {
					try {
						product_info = new JSONObject(extras.getString("pdt_info"));
						// A passed-in pdt_info template is used as given, apart from being moved
						// to the current page.
						product_info.put("page_id", page_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (product_info == null) {
					product_info = new JSONObject();
					try {
						product_info.put("product_status", 1);
						product_info.put("product_cate", product_cate);
						product_info.put("page_id", page_id);
						
						// Only restaurants get a default unit; other stores must pick one before
						// onOK will commit.
						if (KuaimaBaseApplication.theOne.isRestaurant()) {
							product_info.put("product_unit", "份");
						}
						if (page_id != 0) {
							JSONObject page = KuaimaBaseApplication.theOne.menu.findMenuPage(page_id, null);
							if (page != null) {
								int page_type = page.optInt("type");
								// A menu page of type 100 makes new products attachments with
								// attach type 10. Any nonzero attach type makes isAttachment true
								// and changes the basic rows.
								int attach_type = page_type == 100 ? 10 : 0;
								product_info.put("product_attach_type", attach_type);
								if (attach_type != 0) {
									setTitle("添加附加项");
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				product_info = KuaimaBaseApplication.theOne.menu.findProductObject(product_id);
			}
		} else {
			// Without extras there is nothing to edit, so the activity closes before any views are
			// bound.
			finish();
			return;
		}
		
		SegmentLayout segment = (SegmentLayout) findViewById(R.id.seg_product_pages);
		segment.setListener(new SegmentLayout.IStateListener() {

			@Override
			public void onChanged(int segid, int index, Object tag0, Object tag1) {
				FrameLayout layout = (FrameLayout) findViewById(R.id.seg_frames);
				int count = layout.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = layout.getChildAt(i);
					Object tag = child.getTag();
					// Shows only the frame whose tag equals the selected segment's tag1 and hides
					// the rest. A child with no tag therefore stays hidden.
					child.setVisibility(tag != null && tag.equals(tag1) ? View.VISIBLE : View.GONE);
				}
			}

			@Override
			public boolean onWillChange(int segid, int index, Object tag0, Object tag1) {
				return true;
			}
		});

		lstBasic = (ListView) findViewById(R.id.lst_basic);
		lstAdvance = (ListView) findViewById(R.id.lst_advance);
		lstPromote = (ListView) findViewById(R.id.lst_promote);

		// Only the basic and advanced lists get adapters here; saveInfo and showProduct assume
		// both are set.
		lstBasic.setAdapter(createBasicAdapter());
		lstAdvance.setAdapter(createAdvanceAdapter());
	}
	
	
	
	MultiCellAdapter createBasicAdapter() {
		return new ProductInfoAdapter(this, new int[] { R.layout.cell_label_edit, R.layout.cell_label_value_access, R.layout.cell_sep_title_sub }) {
			@Override
			Object[] getRows() {
				// layout, name, title, hint
				final boolean is_attachment = isAttachment();
				// The category picker row appears for attachments, and for restaurants when the
				// product is not a set meal (category 3).
				boolean show_product_cate = is_attachment
						|| (KuaimaShouyinApplication.theOne.isRestaurant() && product_cate != 3);
				final int product_attach_type = product_info.optInt("product_attach_type");
				// Each row is {layout, field name, title, hint}. Rows that don't apply are null,
				// and removeNull drops them, so positions shift as the product changes. Because
				// getRows is rebuilt on every call, the list always matches the current
				// product_info.
				Object[][] rows = new Object[][] {
					show_product_cate?new Object[]{R.layout.cell_label_value_access, "product_cate", "类别", "请选择"}:null,
					new Object[]{R.layout.cell_label_edit, "product_name", "名称", "必填"},
					new Object[]{R.layout.cell_label_edit, "product_price", "价格", "必填"},
					new Object[]{R.layout.cell_label_value_access, "product_unit", "单位", "请选择"},
					product_cate == 1?new Object[]{R.layout.cell_label_edit, "product_exp_days", "保质期(天)", ""}:null,
					is_attachment?new Object[]{R.layout.cell_sep_title_sub, "", "附加项", ""}:null,
					is_attachment?new Object[]{R.layout.cell_label_value_access, "product_attach_type", "附加方式", "请选择"}:null,
					is_attachment && product_attach_type == 60?new Object[]{R.layout.cell_label_edit, "post_free_limit", "满免金额"}:null,
					product_cate == 1?new Object[]{R.layout.cell_sep_title_sub, "", "初始库存", ""}:null,
					product_cate == 1?new Object[]{R.layout.cell_label_edit, "product_orgin_in_price", "进价(¥)", ""}:null,
					product_cate == 1?new Object[]{R.layout.cell_label_edit, "product_orgin_count", "库存数量", ""}:null,
					product_cate == 1?new Object[]{R.layout.cell_label_value_access, "product_orgin_exp_date", "保质期(至)", "请选择"}:null,
				};
				return JSONHelper.array(rows).removeNull();
			}
			
			boolean isAttachment() {
				// Reads the live value, so picking an attach type of 0 hides the attachment rows
				// on the next redraw.
				return Api.ifNull(getItemValue("product_attach_type"), 0) != 0;
			}

			@Override
			protected void renderView(int position, Object[] row, View view) {
				int layout_id = (Integer)row[0];
				if (row.length > 1) {// name
					String name = (String)row[1];
					Object value = product_info.opt(name);
					if (layout_id == R.layout.cell_label_edit) {
						set(R.id.et_value, value, view);
						EditText et_value = (EditText) view.findViewById(R.id.et_value);
						if (et_value != null) {
							if (!name.equals("product_name")) {
								// Every edit row except the name takes decimal numbers, which also
								// covers the code, spec, brand and barcode rows of the advanced
								// list.
								int type = InputType.TYPE_CLASS_NUMBER
										| InputType.TYPE_NUMBER_FLAG_DECIMAL;
								et_value.setInputType(type);
							}
							if (name.equals("product_orgin_in_price")) {
								// "total/count" is turned into the unit price when leaving the field
								et_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
									@Override
									public void onFocusChange(View v, boolean hasFocus) {
										// On losing focus, "total/count" is replaced by the unit
										// price. For example, "30/4" becomes Api.trimFloat(7.5).
										// An empty or unparsable divisor falls back to
										// Api.getNumber's default of 1.0.
										if (!hasFocus) {
											EditText me = (EditText) v;
											String text = me.getText().toString();
											if (text.contains("/")) {
												String[] args = text.split("/", -1);
												double d0 = Api.getNumber(args[0], 0.0);
												double d1 = Api.getNumber(args[1], 1.0);
												me.setText(Api.trimFloat(d0/d1));
											}
										}
									}
								});
							}else {
								// Views are reused across rows, so the listener is cleared to keep
								// the price conversion from following a recycled view.
								et_value.setOnFocusChangeListener(null);
							}
						}
					}

					if (name.equals("product_cate")) {

						JSONArray options = JSONHelper.toJsonArraysByPairs(Const.PRODUCT_CATE.name);

						// The tag is a "check" action URL carrying the current value and the
						// category options. It returns with request code 1006, and
						// onActivityResult stores the chosen value.
						view.setTag(Api.buildURL("check", "title", "产品类别", "name", name, "value", value, "options", options, "request_code", 1006));

						// The options are turned into a value-to-label map so the cell shows the
						// label rather than the stored code.
						Object inner_name = JSONHelper.arrays(options).toMap().get(value);
						set(R.id.tv_value, inner_name, view);// display value

					}else if (name.equals("product_unit")) {
						view.setTag(getUnitTag());

						set(R.id.tv_value, value, view);// display value
					}else if (name.equals("product_orgin_exp_date")) {
						view.setTag("perform://exp_date");

						set(R.id.tv_value, value, view);// display value
					}else if (name.equals("product_attach_type")) {
						JSONArray options = KuaimaShouyinApplication.theOne.getAttachTypes();

						view.setTag(Api.buildURL("check", "title", "附加方式", "name", name, "value", getItemValue("product_attach_type"), "options", options, "request_code", 1006));

						Object inner_name = JSONHelper.arrays(options).toMap().get(value);
						set(R.id.tv_value, inner_name, view);// display value

					}else if (name.equals("post_free_limit")) {
						set(R.id.et_value, Api.JsonField.get(product_info.optString("product_params"), name, ""), view);
						view.setTag(name);
					}
				}
				if (row.length > 2) {// title
					if(layout_id == R.layout.cell_label_edit || layout_id == R.layout.cell_label_value_access)
						set(R.id.tv_name, row[2] + ":", view);// display option
					else if(layout_id == R.layout.cell_sep_title_sub)
						set(R.id.tv_title, row[2], view);
				}
				
				// An empty hint leaves the view's existing hint in place.
				if(row.length > 3 && !row[3].equals("")) {
					if(layout_id == R.layout.cell_label_edit) {
						EditText et_value = (EditText)view.findViewById(R.id.et_value);
						et_value.setHint(row[3].toString());
					}else if(((Integer)row[0]) == R.layout.cell_label_value_access) {
						TextView tv_value = (TextView)view.findViewById(R.id.tv_value);
						tv_value.setHint(row[3].toString());
					}
				}
			}

			@Override
			protected boolean saveViewData(int position, View view) {
				// The base class first stores each edit field under its row name; the branch below
				// then overrides that for the rows that need special handling.
				super.saveViewData(position, view);

				// getItem returns null past the end of the current rows, which can happen after
				// the row list shrinks.
				Object name_value = getItem(position) == null ? null : getItem(position)[1];
				if (name_value == null)
					return true;
				if (view.findViewById(R.id.et_value) != null) {
					String str = (String)get(R.id.et_value, view);
					if(name_value.equals("product_orgin_in_price")) {
						if (str.contains("/")) {
							String[] args = str.split("/", -1);
							// Repeats the focus-loss conversion, so a "total/count" still in the
							// field when saving is stored as a unit price too.
							str = Api.trimFloat(Api.getNumber(args[0], 0.0) / Api.getNumber(args[1], 1.0));
						}
					}else if(name_value.equals("post_free_limit")) {
						// The base class has already written the raw text under post_free_limit;
						// this also writes it as a number into product_params and stores the
						// updated JSON under that key.
						str = Api.JsonField.update(product_info.optString("product_params"), name_value.toString(), Api.getNumber(str));
						name_value = "product_params";
					}
					try {
						product_info.put(name_value.toString(), str);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		};
	}
	
	MultiCellAdapter createAdvanceAdapter() {
		return new ProductInfoAdapter(this, new int[] { R.layout.cell_label_edit, R.layout.cell_label_value_access, R.layout.cell_sep_title_sub }) {
			@Override
			Object[] getRows() {
				// layout, name, title, hint
				Object[][] rows = new Object[][] {
					new Object[]{R.layout.cell_label_edit, "product_code", "内部编码", ""},
					product_cate == 1?new Object[]{R.layout.cell_label_edit, "product_spec", "规格/型号", ""}:null,
					product_cate == 1?new Object[]{R.layout.cell_label_edit, "product_brand", "品牌/商标", ""}:null,
					product_cate == 1?new Object[]{R.layout.cell_label_edit, "product_barcode", "商品条码", ""}:null,
				};
				return JSONHelper.array(rows).removeNull();
			}

		};
	}

	private String formatName(String fmt) {
		String g_name = KuaimaBaseApplication.theOne.getProductLabel();
		return String.format(fmt, product_cate == 3?"套餐":g_name);
	}
	

	/**
	 * Shared row adapter that maps each row's name to a key in product_info. Subclasses only
	 * supply getRows, and the adapter derives items and layouts from it on every call.
	 */
	abstract class ProductInfoAdapter extends MultiCellAdapter<Object[]> {
		public ProductInfoAdapter(Activity activity, int[] types) {
			super(activity.getLayoutInflater(), types);
		}
		
		 /**
		  * Renders a row.
		  * @param position
		  * @param row : Object[]{layout_id, name, title, hint}
		  * @param view
		  */
		@Override
		protected void renderView(int position, Object[] row, View view) {
			int layout_id = (Integer)row[0];
			if (row.length > 1) {// name
				String name = (String)row[1];
				Object value = product_info.opt(name);
				if (layout_id == R.layout.cell_label_edit) {
					set(R.id.et_value, value, view);
					
				}
			}
			if (row.length > 2) {// title
				if(layout_id == R.layout.cell_label_edit || layout_id == R.layout.cell_label_value_access)
					set(R.id.tv_name, row[2] + ":", view);// display option
				else if(layout_id == R.layout.cell_sep_title_sub)
					set(R.id.tv_title, row[2], view);
			}
			
			if(row.length > 3 && !row[3].equals("")) {
				if(layout_id == R.layout.cell_label_edit) {
					EditText et_value = (EditText)view.findViewById(R.id.et_value);
					et_value.setHint(row[3].toString());
				}else if(((Integer)row[0]) == R.layout.cell_label_value_access) {
					TextView tv_value = (TextView)view.findViewById(R.id.tv_value);
					tv_value.setHint(row[3].toString());
				}
			}
		}
		
		@Override
 		protected boolean saveViewData(int position, View view) {
			Object[] row = getItem(position);
			// Separator rows with no name are skipped; only edit cells are written back, and
			// always as strings.
			if (row == null || row.length < 2)
				return true;
			int layout_id = (Integer)row[0];
			String name = row[1].toString();
			if (layout_id == R.layout.cell_label_edit) {
				String str = (String)get(R.id.et_value, view);
				try {
					product_info.put(name, str);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return true;
		}

		@Override
		public Object[] getItem(int position) {
			Object[] rows = getRows();
			// Positions past the current row count yield null rather than an index error.
			if(position >= rows.length)
				return null;
			return (Object[]) rows[position];
		}

		@Override
		protected Integer[] getLayoutOfRows() {
			Object[] rows = getRows();
			Integer[] arr = new Integer[rows.length];
			for(int i=0;i<arr.length;i++) {
				// The first element of each row array is its layout id, which MultiCellAdapter
				// uses to pick the cell type.
				arr[i] = (Integer)((Object[])rows[i])[0];
			}
			return arr;
		}
		
		public View findView(String row_name, int id) {
			for(View view : views) {
				// Takes each view's id minus one as its row position, then returns the child with
				// the given id inside the first view whose row name matches. It returns null if no
				// view matches.
				String name = (String)getItem(view.getId()-1)[1];
				if(row_name.equals(name))
					return view.findViewById(id);
			}
			return null;
		}
		
		abstract Object[] getRows();
	}
	
	

	@Override
	public boolean onPerform(String action) {

		// Fired by the exp_date tag on the expiry row; any other action is reported as not
		// handled.
		if (action.equals("exp_date")) {
			// Saving first picks up shelf-life days that were just typed.
			saveInfo();
			String date = Api.ifNull(getItemValue("product_orgin_exp_date"), "").toString();
			// With no expiry date yet but a shelf life set, the picker starts at today plus that
			// many days. For example, 30 days from today gives the date 30 days ahead.
			if(date.isEmpty() && !Api.isNullOrEmpty(getItemValue("product_exp_days"))) {
				Integer exp_days = Api.getInt(getItemValue("product_exp_days"), 0);
				date = Api.datetime.formatDate(Api.datetime.nextDays(new Date(), exp_days));
			}
		    doAction(Api.buildURL("date", "name", "product_orgin_exp_date", "value", date, "request_code", 1005));
		}else {
			return false;
		}
		return true;
	}

	String getUnitTag() {
		
		// Service projects choose between two fixed types. Each option is a [value, label] pair,
		// and here both parts are the same string.
		if(isServiceProject()) {
			JSONArray options = new JSONArray();
			{
				JSONArray option = new JSONArray();
				option.put("单项");
				option.put("单项");
				options.put(option);
			}
			{
				JSONArray option = new JSONArray();
				option.put("疗程");
				option.put("疗程");
				options.put(option);
			}
			return Api.buildURL("check", "title", "类型", "name", "product_unit", "value", Api.ifNull(getItemValue("product_unit"), ""), "hint", "请选择项目类型", "options", options, "request_code", 1005);
		}else {
			JSONArray options = new JSONArray();
			for (String unit : KuaimaBaseApplication.theOne.getSuggestUnits()) {
				JSONArray option = new JSONArray();
				option.put(unit);
				option.put(unit);
				options.put(option);
			}
			// Other stores may type any unit or pick a suggested one. ifNullOrEmpty makes an empty
			// unit fall back to the empty string.
			return Api.buildURL("input_or_select", "title", "单位", "name", "product_unit", "value", Api.ifNullOrEmpty(getItemValue("product_unit"), ""), "hint", "请填写或选择单位", "options", options, "request_code", 1005);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws every time the activity becomes visible again, for example after returning from
		// a picker.
		showProduct();
	}

	void showProduct() {
		if (product_info != null) {
			// optInt gives 0 when the key is missing, so a product without a category shows no
			// category-1 rows.
			product_cate = product_info.optInt("product_cate");
		}
		((MultiCellAdapter) lstBasic.getAdapter()).notifyDataSetChanged();
		((MultiCellAdapter) lstAdvance.getAdapter()).notifyDataSetChanged();
	}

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
	public HeaderView.MenuButtonInfo getRightMenu() {
		return new HeaderView.MenuButtonInfo(R.raw.ok, 22);
	}

	@Override
	public boolean onRightMenuClick() {
		onOK(null);
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen, including opening a picker, writes the visible edits into
		// product_info so they survive the redraw.
		saveInfo();
	}

	boolean saveInfo() {
		((MultiCellAdapter)lstBasic.getAdapter()).saveRowsData();
		((MultiCellAdapter)lstAdvance.getAdapter()).saveRowsData();

		return true;
	}

	public void onOK(View view) {
		saveInfo();
		// Checks run in order: name, price, unit, stock pair, barcode. The first failure stops the
		// commit, and the name and price checks focus the failing field.
		if(Api.isNullOrEmpty(product_info.optString("product_name"))) {
			requestFocus(((ProductInfoAdapter)lstBasic.getAdapter()).findView("product_name", R.id.et_value));
			toast("名称不能为空！");
			return ;
		}
		if(Api.isNullOrEmpty(product_info.optString("product_price"))) {
			requestFocus(((ProductInfoAdapter)lstBasic.getAdapter()).findView("product_price", R.id.et_value));
			toast("价格不能为空！");
			return;
		}
		if(Api.isNullOrEmpty(product_info.optString("product_unit"))) {
			if(isServiceProject()) {
				toast("类型不能为空！");
			}else {
				toast("单位不能为空！");
			}
			// A missing unit opens the unit picker directly, using the same tag as the unit row.
			getStack().doAction(getUnitTag(), this);
			return;
		}
		// Initial stock count and purchase price pass only when both are filled or both are empty;
		// if just one is filled, the toast at the end is shown.
		if((Api.isNullOrEmpty(product_info.opt("product_orgin_count")) && Api.isNullOrEmpty(product_info.opt("product_orgin_in_price")))
				|| (!Api.isNullOrEmpty(product_info.opt("product_orgin_count"))&& !Api.isNullOrEmpty(product_info.opt("product_orgin_in_price")))) {
			Object barcode = product_info.opt("product_barcode");
			// A barcode that fails BarcodeCheck asks the user to confirm, and confirming still
			// commits it.
			if(Api.isNullOrEmpty(barcode) || BarcodeCheck.isValidBarcode(barcode.toString())) {
				doCommit();
			}else {
				confirm("条码校验失败,请核对是否输入错误？", new IOK() {
					
					@Override
					public void onOK() {
						doCommit();
					}
				}, new String[]{"没错，就是它！", "错了，再改一下"});
			}
		}else {
			toast("初始库存和初始价格必须一起填写！");				
		}
	}
	
	void doCommit() {
		KuaimaBaseApplication.theOne.updateProductInfo(product_id, product_info, new IOKFAILED() {
			
			@Override
			public void ok() {
				toast(product_id == 0?"添加成功！":"保存成功！");
				// Only a successful update closes the activity with RESULT_OK; a failure shows the
				// reason and leaves the form open.
				finishWithResult(RESULT_OK);
			}
			
			@Override
			public void failed(String reason) {
				alert(reason);
			}
		}, this);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (result == RESULT_OK) {
			if (request == REQUEST_ADD_OPTION) {
				data.getExtras().getInt("value");
			}else if (request == REQUEST_ADD_OPTION_PRODUCT) {// options
				String title = String.format("product_options?product_pid=%d", product_id);
				getStack().doAction(title, this);
				finishWithResult(RESULT_OK);
				
			}else if (request == 1005 || request == 1006) {
				Bundle extras = data.getExtras();
				String key = extras.getString("name");
				Object value = extras.get("value");
				try {
					if (product_info == null)
						return;
					// Choosing attach type 60 also forces category 2 and a fixed unit, and the
					// redraw then shows the free-shipping threshold row.
					if (key.equals("product_attach_type") && ((Integer)value)== 60) {
						product_info.put("product_cate", 2);
						product_info.put("product_unit", "单");
					}
					product_info.put(key, value);
					// The redraw rebuilds rows from product_info, so a new category or attach type
					// changes the visible rows at once.
					showProduct();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else if (request == REQUEST_PROMOTION) {
				Bundle extras = data.getExtras();
				String key = extras.getString("name");
				Integer periods = extras.getInt("value");
				String period_name = extras.getString("text");
				// The promotion id and name go into product_params under nested "promotion." keys.
				setProductParam("promotion.promt_id", periods);
				setProductParam("promotion.promt_name", period_name);
				
			}else if (request == REQUEST_EDIT_PARAM) {
				Bundle extras = data.getExtras();
				String key = extras.getString("name");
				String value = extras.getString("value");
				setProductParam(key, value);
				
			}else {
				toast(String.format("unknown request code: %d", request));
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	<T> T getProductParam(String key, T defVal) {
		try {
			String params = Api.ifNull(product_info.get("product_params"), "").toString();
			Api.JsonField field = new Api.JsonField(params);
			return (T)field.get(key, defVal);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return defVal;
	}
	
	void setProductParam(String key, Object value) {
		String params;
		try {
			params = product_info.optString("product_params");
			Api.JsonField field = new Api.JsonField(params);
			// Rewrites product_params with the updated key, leaving the other params in that JSON
			// text as they were.
			product_info.put("product_params", field.update(key, value));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
