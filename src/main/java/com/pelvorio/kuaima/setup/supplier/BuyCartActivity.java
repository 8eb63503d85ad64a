/*
 * Lets the user pick products from a supplier's menu into a purchase cart and submit it as an
 * order. refresh loads the supplier menu with rpc(120, 1) into ssm, and PageAdapter renders its
 * pages and product cells. Each cell's check, plus, minus and count-input controls all lead to
 * setProductBuyCount, which updates the BuyCart, then redraws that cell and the cart total. The
 * cart is a JSONArray of entries holding buy_count, product_id, product_info and product_sub_info.
 * Submitting passes the cart as JSON to confirm_order, and a successful result is forwarded to the
 * caller, ending this activity.
 */
package com.pelvorio.kuaima.setup.supplier;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.nb.IDo;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.view.SVGButton;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Param;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.ShopMenu;
import com.pelvorio.kuaima.control.SupplierShopMenu;
import com.pelvorio.kuaima.setup.adapter.PageAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class BuyCartActivity extends NavigateActivity {
	PageAdapter adapter;
	ListView listview = null;
	/**
	 * Cart entries keyed by product_id; setProductCount reuses an existing entry, so each product
	 * appears at most once.
	 */
	static class BuyCart{
		JSONArray items = new JSONArray();
		public BuyCart() {
			super();
		}
		public BuyCart(JSONArray items) {
			super();
			this.items = items;
		}
		/**
		 * Linear search returning the first matching entry; optInt reads a missing product_id as
		 * 0.
		 */
		public JSONObject findProduct(int product_id){
			for(int i=0;i < items.length();i++){
				JSONObject o = items.optJSONObject(i);
				if(o.optInt("product_id") == product_id) return o;
			}
			return null;
		}
		/**
		 * An absent product counts as 0, which the cell views treat as not in the cart.
		 */
		public double getProductCount(int product_id){
			JSONObject pi = findProduct(product_id);
			return pi == null ? 0 : pi.optDouble("buy_count");
		}
		/**
		 * product_info and product_sub_info are written only when the entry is first created;
		 * later calls update buy_count alone, so pi is needed only the first time. A new entry is
		 * appended before its fields are filled. Returns false only if a JSONException occurs.
		 */
		public boolean setProductCount(int product_id, double count, JSONObject pi, ShopMenu shopMenu){
			JSONObject p = this.findProduct(product_id);
			
			if(p == null)
			{
				p = new JSONObject();
				items.put(p);
			}
			try {
				p.put("buy_count", count);
				if(p.has("product_info")){
					return true;
				}else{
					p.put("product_id", product_id);
					p.put("product_info", pi);
					JSONArray set_items = pi.optJSONArray("set_items");
					String set_items_info = "";
					if(set_items != null && set_items.length()>0){
						// Only products with set items get a description from the shop menu; the
						// others store an empty string.
						set_items_info += shopMenu.getProductSetInfo(product_id, false, true);
					}
					p.put("product_sub_info", set_items_info);
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		/**
		 * JSONArray.remove exists from API 19; older versions rebuild the array without index i
		 * and replace items. Returns the removed entry, or null when the product is absent.
		 */
		public Object removeProduct(int product_id){
			for(int i=0;i < items.length();i++){
				JSONObject o = items.optJSONObject(i);
				int p_id = o.optInt("product_id");
				if(p_id == product_id){
					if(Build.VERSION.SDK_INT >= 19)
						return items.remove(i);
					else 
					{
						this.items = (JSONHelper.array(items)).removeJsonArrayItem(i);
						return o;
					}
				}
			}		
			return null;
		}
		/**
		 * Sum of product_price times buy_count, e.g. 12.5 x 2 plus 3 x 1.5 gives 29.5.
		 */
		public double getAmount(){
			double amount = 0;
			for(int i=0;i < items.length();i++){
				try {
					JSONObject o = items.getJSONObject(i);
					amount += o.optJSONObject("product_info").optDouble("product_price") * o.optDouble("buy_count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	
			return amount;
		}
	}
	BuyCart buy_cart = new BuyCart();
	SupplierShopMenu ssm = new SupplierShopMenu();
	String supplier_no = "";
	String supplier_name = "";
	/**
	 * Id of the page being shown, where 0 is the top page; set both on item click and in
	 * onPageChanged.
	 */
	int current_page_id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_buy_cart);
		listview = (ListView)findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final PageAdapter.ItemInfo ii = adapter.getItemInfo(position);
				// only page items open a sub page
				if(ii.item_type != 1) return;
				// The id is recorded at once, while the page switch itself waits 200 ms through
				// Waiter.
				current_page_id = ii.item_id;
				new Waiter<>().startWait(200, new Waiter.IWaitListener(){
					@Override
					public void onResult(Object result) {
						adapter.setPage(ii.item_id);
					}}, BuyCartActivity.this);
			}
			
		});
		
		this.setTitle("设备选购");
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey("supplier_no")){
				supplier_no = bundle.getString("supplier_no");
				supplier_name = bundle.getString("supplier_name");
			}
		}			
		
		adapter = new PageAdapter(this, false, ssm, 0, 2){
			@Override
			public void onPageChanged(int page_id, int level, String title) {
				BuyCartActivity.this.current_page_id = page_id;
				BuyCartActivity.this.setTitle(BuyCartActivity.this.current_page_id == 0 ? "设备选购" : title);
			}

			@Override
			protected void renderPage(int page_id, JSONObject page_object,
					final View view_of_cell) {
				super.renderPage(page_id, page_object, view_of_cell);
				view_of_cell.findViewById(R.id.tv_info).setVisibility(View.GONE);
				view_of_cell.findViewById(R.id.tv_info).setVisibility(View.GONE);
				// Param serves as a mutable total inside the callback, since captured locals must
				// be final.
				final Param buy_count_of_page = new Param(new Double(0));
				// Sums the cart counts of this page's products, e.g. 2 + 1.5 shows 3.5 on the page
				// cell; a zero total shows an empty value.
				if(BuyCartActivity.this.current_page_id == 0 || page_id > 0)
					BuyCartActivity.this.ssm.foreachProduct(new IDo<JSONArray>(){
	
						@Override
						public void doWhat(JSONArray product_object, Object obj) {
							// Product rows are arrays indexed by the PRODUCT_COLUMNS_ID ordinals.
							int product_id = product_object.optInt(ShopMenu.PRODUCT_COLUMNS_ID.product_id.ordinal());
							JSONObject p = buy_cart.findProduct(product_id);
							if(p != null){
								buy_count_of_page.set(((Double)buy_count_of_page.get()) + p.optDouble("buy_count"));
							}
						}}, page_object, buy_count_of_page);
	
				if(((Double)buy_count_of_page.get()) > 0)
					BuyCartActivity.this.set(R.id.tv_value, Api.trimDouble((Double)buy_count_of_page.get(), 2), view_of_cell);
				else
					BuyCartActivity.this.set(R.id.tv_value, "", view_of_cell);
			}
			@Override
			protected void renderProduct(int xy, JSONObject product_object, 
					final View cell_view) {
				BuyCartActivity.this.set(R.id.tv_title, product_object.optString("product_name"), cell_view);
				BuyCartActivity.this.set(R.id.tv_info, 
						String.format("¥：%s/%s", 
								product_object.optString("product_price"), 	product_object.optString("product_unit")), cell_view);
				final int product_id = product_object.optInt("product_id");
	
				final JSONArray set_items = product_object.optJSONArray("set_items");
				if(set_items != null && set_items.length() > 0){
					String set_items_info = "";
					set_items_info = BuyCartActivity.this.ssm.getProductSetInfo(product_id, false, true);
					BuyCartActivity.this.set(R.id.set_items, set_items_info, cell_view);
					cell_view.findViewById(R.id.set_items).setVisibility(View.VISIBLE);
				}
				else
					cell_view.findViewById(R.id.set_items).setVisibility(View.GONE);
				
				// Listeners are set on every render because list cells are reused, so each click
				// must bind to the product now shown.
				updateViewsOfProductCell(product_id, cell_view);
				
				((SVGButton)cell_view.findViewById(R.id.btn_check)).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Only the check button passes product info, because it creates the cart
						// entry; plus and minus show only for products already in the cart.
						JSONObject pi = BuyCartActivity.this.ssm.findProductObject(product_id);
						addProduct(product_id, 1, pi, cell_view);
					}
				});
				((SVGButton)cell_view.findViewById(R.id.btn_reduce)).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						addProduct(product_id, -1, null, cell_view);
					}
				});
				((SVGButton)cell_view.findViewById(R.id.btn_add)).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						addProduct(product_id, 1, null, cell_view);
					}
				});
				((TextView)cell_view.findViewById(R.id.tv_buy_count)).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						BuyCartActivity.this.input_or_cancel_decimal("请输入采购数量", ((TextView)v).getText().toString(), new MyDialog.IINPUTCANCEL(){

							@Override
							public boolean check(String value) {
								// Non-numeric input is rejected and the dialog stays open; zero or
								// a negative value removes the product.
								if(!Api.isNumber(value))
								{
									BuyCartActivity.this.toast("请输入正确的数量");
									return false;
								}
								return true;
							}

							@Override
							public void input(String value) {
								setProductBuyCount(product_id, Double.parseDouble(value), null, cell_view);
							}

							@Override
							public void cancel() {							
							}						
						});
					}
				});
			}
			@Override
			protected int getProductCellLayoutId() {
				return R.layout.cell_product_buy;
			}
		};
		listview.setAdapter(adapter);
		this.refresh();
	}
	/**
	 * New count = existing + delta, e.g. 2 + (-1) = 1; a product not yet in the cart starts from
	 * 0.
	 */
	void addProduct(int product_id, int count, JSONObject pi, View cell_view){
		JSONObject pi_exists = buy_cart.findProduct(product_id);
		double exist_count = pi_exists != null ? pi_exists.optDouble("buy_count") : 0;
		this.setProductBuyCount(product_id, exist_count + count, pi, cell_view);
	}
	void setProductBuyCount(int product_id, double count, JSONObject pi, View cell_view){
		// Counts of zero or less remove the entry instead of storing it.
		if(count > 0)
		{
			buy_cart.setProductCount(product_id, count, pi, ssm);
		}
		else
		{
			JSONObject pi_exists = buy_cart.findProduct(product_id);
			if(pi_exists != null)
				buy_cart.removeProduct(product_id);
		}
		updateViewsOfProductCell(product_id, cell_view);
	}
	void updateViewsOfProductCell(int product_id, View cell_view){
		double buy_count = buy_cart.getProductCount(product_id);
		// The check button shows only at count 0 and the add/reduce group only above 0, so the two
		// never show together.
		cell_view.findViewById(R.id.btn_check).setVisibility(buy_count == 0 ? View.VISIBLE : View.GONE);
		cell_view.findViewById(R.id.ll_add_reduce).setVisibility(buy_count > 0 ? View.VISIBLE : View.GONE);
		((SVGButton)cell_view.findViewById(R.id.btn_check)).setImageRawResource((buy_count > 0 ? R.raw.checked : R.raw.checkbox), 50);
		((TextView)cell_view.findViewById(R.id.tv_buy_count)).setText(Api.trimDouble(buy_count, 2));
		
		// Locale.US keeps the decimal point as a dot so the split works; e.g. 29.5 becomes
		// "29.50", shown as "¥29" and ".50".
		String[] amount_info = String.format(Locale.US, "%.2f", buy_cart.getAmount()).split("\\.");
		BuyCartActivity.this.set(R.id.tv_amount_int, "¥"+amount_info[0]);
		BuyCartActivity.this.set(R.id.tv_amount_float, "."+amount_info[1]);		
	}
	void refresh(){
		rpc(120, 1, new Object[]{
				"supplier_no", this.supplier_no
		}, new IResponse(){

			@Override
			public void onResponse(boolean ok, Object[] response) {
				if(!ok)
				{
					BuyCartActivity.this.toast("请求失败！");
					return;
				}
				if((Integer)response[0] != 0)
				{
					BuyCartActivity.this.toast(response[1].toString());								
					return;
				}
				// response[2] holds the supplier menu object; the adapter redraws from ssm
				// afterwards.
				ssm.setSupplierInfo((JSONObject)response[2]);
				adapter.refresh();
			}});
	}
	@Override
	public boolean onBackspace(){
		// The adapter first handles back by leaving a sub page; the activity goes back only when
		// it does not.
		if(adapter.onBackspace()) return true;
		
		return super.onBackspace();
	}
	@Override
	public void onClick(View view){
		if(view.getId() == R.id.btn_submit){
			// An empty cart is not submitted.
			if(this.buy_cart.items.length() == 0){
				this.toast("请选购想要的商品！");
				return;
			}
			// REQUEST_CONFIRM_ORDER ties the confirm_order result to onActivityResult below.
			String action = Api.buildURL("confirm_order", new Object[]{
					"request_code", REQUEST_CONFIRM_ORDER,
					"supplier_no", this.supplier_no, 
					"supplier_name", this.supplier_name,
					"buy_cart", this.buy_cart.items.toString()});
			
			this.doAction(action);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// A successful order forwards its result extras and ends this activity. AppBillsActivity
		// reads pay_method from those extras under REQUEST_CODE_BUY.
		if(resultCode == RESULT_OK && requestCode == REQUEST_CONFIRM_ORDER && data != null){
			this.finishWithResult(RESULT_OK, data.getExtras());
		}
	}	
}
