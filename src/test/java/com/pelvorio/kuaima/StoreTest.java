package com.pelvorio.kuaima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.almelix.pulltorefresh.PullToRefreshBase;
import com.almelix.pulltorefresh.PullToRefreshListView;
import com.pelvorio.comm.utils.IHandler;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.host.NetPrinter;
import com.pelvorio.kuaima.setup.supplier.BuyCartActivity;
import com.pelvorio.weike.control.Device;
import com.pelvorio.weike.control.MessagerFolder;
import com.pelvorio.weike.control.OrderCtrl;
import com.pelvorio.weike.control.OrderFolder;
import com.pelvorio.weike.control.ShopMessager;
import com.renmera.store.AddressActivity;
import com.renmera.store.AddressesActivity;
import com.renmera.store.CommentActivity;
import com.renmera.store.DeliveryActivity;
import com.renmera.store.FavoritesActivity;
import com.renmera.store.HistoryOrdersActivity;
import com.renmera.store.InputActivity;
import com.renmera.store.MineActivity;
import com.renmera.store.ProductDetailsActivity;
import com.renmera.store.ProductListActivity;
import com.renmera.store.ProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Store front screens (product list, details, mine, profile, addresses ...) and the shared pickers. */
public class StoreTest extends ShopTestBase {

	/** The result the picker in front finished with. */
	Bundle result(Activity picker) {
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent().getExtras();
	}

	@Test
	public void productListDetailsAndBuyPopup() throws Exception {
		loginShop(1, true);
		next(com.pelvorio.kuaima.main.MainActivity.class);
		ProductListActivity list = open("product_list", ProductListActivity.class);
		assertTrue(texts().contains("耗材专区"));
		assertEquals(8, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
		rightMenu(); // the cart
		next(BuyCartActivity.class);
		front.finish();
		next(ProductListActivity.class);

		open("details", ProductDetailsActivity.class);
		String t = texts();
		assertTrue(t, t.contains("产品详情") && t.contains("描述:") && t.contains("好用，实惠!") && t.contains("商品评价(3)"));
		((ProductDetailsActivity) front).doAction("popup://buy_product");
		Launcher_run();
		tap("绿");
		Button green = (Button) find(popup().getContentView(), "绿");
		assertTrue(green.isSelected());
		assertTrue(find(popup().getContentView(), "请选择图案") != null);
		tap("绿");
		assertTrue(!green.isSelected());
	}

	@Test
	public void mineProfileAndAddresses() throws Exception {
		loginShop(1, true);
		next(com.pelvorio.kuaima.main.MainActivity.class);
		open("mine", MineActivity.class);
		String t = texts();
		assertTrue(t, t.contains("我的收藏") && t.contains("我的优惠券") && t.contains("历史订单") && t.contains("待付款"));
		tap("我的收藏");
		next(FavoritesActivity.class);
		front.finish();
		next(MineActivity.class);
		tap("历史订单");
		HistoryOrdersActivity history = next(HistoryOrdersActivity.class);
		// each order shows the four items its rows layout is filled with
		assertEquals(2 * 4, count(history.getWindow().getDecorView(), R.id.iv_icon));
		front.finish();
		next(MineActivity.class);

		open("profile", ProfileActivity.class);
		t = texts();
		assertTrue(t, t.contains("网民张") && t.contains("92817711") && t.contains("QQ"));
		tap("名字");
		InputActivity input = next(InputActivity.class);
		assertEquals("网民张", ((EditText) input.findViewById(R.id.edit_text)).getText().toString());
		front.finish();
		next(ProfileActivity.class);
		tap("我的地址");
		next(AddressesActivity.class);
		assertTrue(texts().contains("添加新地址"));

		AddressActivity address = open("address", AddressActivity.class);
		assertEquals("收货人", ((EditText) ((ListView) address.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.edit_text)).getHint());
		rightMenu(); // ok goes back
		assertTrue(address.isFinishing());
		next(AddressesActivity.class);

		open("delivery", DeliveryActivity.class);
		assertTrue(texts().contains("物流信息"));
		open("comment", CommentActivity.class);
		assertTrue(texts().contains("评价"));
	}

	int reloads, loads;
	void reload() { reloads++; }
	boolean loadMore() { loads++; return false; }

	@Test
	public void pullToRefreshListRefreshesOnPullDownAndLoadsMoreAtTheEnd() throws Exception {
		Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"1", "2", "3"});
		// the README's example as written
		PullToRefreshListView ptr = new PullToRefreshListView(activity);
		ptr.setScrollLoadEnabled(true);
		ptr.getRefreshableView().setAdapter(adapter);
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> v) { ptr.post(() -> { reload(); ptr.onPullDownRefreshComplete(); }); }
			public void onPullUpToRefresh(PullToRefreshBase<ListView> v) { ptr.post(() -> { boolean more = loadMore(); ptr.onPullUpRefreshComplete(); ptr.setHasMoreData(more); }); }
		});
		activity.setContentView(ptr);
		ptr.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		ptr.layout(0, 0, 480, 800);
		// the finger goes down on the list and pulls it 300 px down
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 340}})
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		assertTrue(find(ptr, "松开后刷新") != null);
		ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 340, 0));
		assertTrue(find(ptr, "正在刷新...") != null);
		Launcher_run();
		assertEquals(1, reloads);
		assertEquals(0, ptr.getScrollY());
		// the short list shows its end: settling there loads more, until there is no more
		ptr.onScrollStateChanged(ptr.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(find(ptr, "正在加载...") != null);
		Launcher_run();
		assertEquals(1, loads);
		assertTrue(find(ptr, "没有更多数据了") != null && find(ptr, "正在加载...") == null);
		ptr.onScrollStateChanged(ptr.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Launcher_run();
		assertEquals(1, loads);
	}

	@Test
	public void weikeControlsKeepOrdersMessagersAndLogTheDeviceIn() throws Exception {
		loginShop(1, true);
		next(com.pelvorio.kuaima.main.MainActivity.class);
		OrderFolder orders = new OrderFolder();
		orders.fillOrders(new JSONArray("[{odr_id:7,buyer_addr:'a',buyer_phone:'p',buyer_name:'n',shop_name:'s',shop_phone:'sp',"
				+ "shop_addr:'sa',odr_dt:'2024-05-01',odr_status:20,status_string:'已付款',items:[[1,'毛巾','条',9.5,'',2]]}]"));
		OrderCtrl o = orders.find(7);
		java.util.List<java.util.Map<String, Object>> items = org.robolectric.util.ReflectionHelpers.getField(o, "mItems");
		assertTrue(items.size() == 1 && "毛巾".equals(items.get(0).get("title")) && items.get(0).get("count").equals(2));
		assertTrue(o.show_send_order(false) && !o.show_complete_order(true) && !o.isComplete());
		assertTrue(orders.setOrderStatus(7, 50, "已完成") && o.isComplete());
		assertTrue(!orders.setOrderStatus(8, 50, "已完成"));

		MessagerFolder folder = new MessagerFolder(1, "客户");
		folder.fill(new JSONArray("[[2,5,1,'','微客','138'],[1,6,0,'','小店','139','地址','标签']]"));
		assertEquals(2, folder.size());
		assertEquals(1, folder.getOnlineCount());
		assertEquals("小店", ((ShopMessager) folder.findMessager(1, 6)).getShop_name());

		final String[] got = {null};
		IOKFAILED cb = new IOKFAILED() {
			public void ok() { got[0] = "ok"; }
			public void failed(String e) { got[0] = e; }
		};
		Device.loginDevice("weike", "1", cb);
		waitUntil(() -> got[0] != null);
		assertEquals("设备未登记", got[0]);
		got[0] = null;
		Device.requestEnroll("weike", "1", new IHandler() {
			public void onResult(String r) { got[0] = r; }
			public void onFailed(String r) { got[0] = r; }
		});
		waitUntil(() -> got[0] != null);
		got[0] = null;
		Device.loginDevice("weike", "1", cb);
		waitUntil(() -> got[0] != null);
		assertEquals("ok", got[0]);
		assertEquals(shop.table("weike_devices").getJSONObject(0).getString("dvc_barcode"), Device.dvc_barcode);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void webPrintShowsItsSampleAndPrintsTheRotatedBitmap() throws Exception {
		NetPrinter printer = new NetPrinter();
		newShop(1, true);
		shop.sys_vars.put("app", new JSONObject().put("kuaima", new JSONObject().put("printer_1", new JSONObject()
				.put("adapter_type", "network").put("printer_ip", printer.address()))));
		login();
		next(com.pelvorio.kuaima.main.MainActivity.class);
		front.startActivity(new Intent(front, WebPrintActivity.class));
		WebPrintActivity page = next(WebPrintActivity.class);
		assertTrue(texts().contains("票据打印"));
		String html = shadowOf((android.webkit.WebView) page.findViewById(R.id.webbiew)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<td height=30>椅子</td><td>25.0</td><td>4</td>"));
		rightMenu();
		// demo.png is 48 x 24: turned a quarter it goes out as GS v 0 of 3 bytes by 48 rows
		waitUntil(() -> printer.bytes().length >= 8 + 3 * 48);
		assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0, 3, 0, 48, 0}, java.util.Arrays.copyOf(printer.bytes(), 8));
		printer.close();
	}

	static void waitUntil(java.util.function.BooleanSupplier ok) {
		long end = System.currentTimeMillis() + 10000;
		while (!ok.getAsBoolean() && System.currentTimeMillis() < end)
			com.pelvorio.host.Launcher.run(50);
		assertTrue(ok.getAsBoolean());
	}

	static int count(View v, int id) {
		int n = v.getId() == id ? 1 : 0;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				n += count(((android.view.ViewGroup) v).getChildAt(i), id);
		return n;
	}

	static void Launcher_run() {
		com.pelvorio.host.Launcher.run(300);
	}
}
