package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvorio.kuaima.setup.supplier.BuyCartActivity;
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

import org.junit.Test;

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
