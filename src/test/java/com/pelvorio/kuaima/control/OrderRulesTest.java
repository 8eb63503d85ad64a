package com.pelvorio.kuaima.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.pelvorio.comm.utils.TimeoutWatcher;
import com.pelvorio.host.Launcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** The rules the order screen rests on: amount and count, expressions, pay codes, cash change, states and prompts. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
	UserOrder order;

	@Before
	public void shopWithMenu() throws Exception {
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// the menu as the server's reply carries it: 可乐 (id 1, 3.5) and 面包 (id 2, 6)
		JSONArray rows = new JSONArray("[[1,'可乐','瓶',3.5,0,'',1,'','','','6901234567892'],[2,'面包','个',6,0,'',1,'101','','','']]");
		KuaimaBaseApplication.theOne.menu.setMenu(new JSONObject().put("id", 0).put("pages", new JSONArray()).put("products", rows));
		order = new UserOrder();
	}

	@After
	public void endProcess() {
		TimeoutWatcher w = TimeoutWatcher.getInstance();
		synchronized (ReflectionHelpers.getField(w, "obj_queue")) {
			((List<?>) ReflectionHelpers.getField(w, "obj_queue")).clear();
			((Map<?, ?>) ReflectionHelpers.getField(w, "objs")).clear();
		}
	}

	List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	@Test
	public void amountAndCountTakeFractionsAndChildren() {
		// 2 可乐 with 1 面包 attached, and half a 面包
		assertTrue(order.setOrderingBill(0, "[[1,-1,2,3.5,3.5,1,{},[[2,-2,1,6,6,1,{},[],0,0]],0,0],[2,-3,0.5,6,6,1,{},[],0,0]]", 0));
		assertEquals(16, order.getAmount(), 1e-9);
		assertEquals(3.5, order.getOrderCount(), 1e-9);
		assertEquals("3.5", order.getOrderCountString());
		assertEquals("[[1,1,2,3.5,3.5,1,{},[[2,-2,1,6,6,1,{},[],0,0]],0,0],[2,3,0.5,6,6,1,{},[],0,0]]", order.getTempItems().toString());
		order.startOrdering(false);
		order.addProduct(1, true);
		order.addProduct(1, true);
		order.addProduct(2, true);
		order.addProduct(1, true);
		assertEquals("[[1,-1,2],[2,-2,1],[1,-3,1]]", columns(order.getOrderItems(), 3));
		assertEquals("两", new UserOrder() {{ setOrderingBill(0, "[[2,-1,2,6,6]]", 0); }}.getOrderCountString());
	}

	static String columns(JSONArray items, int n) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < items.length(); i++) {
			JSONArray r = items.optJSONArray(i);
			sb.append(i > 0 ? ",[" : "[");
			for (int k = 0; k < n; k++)
				sb.append(k > 0 ? "," : "").append(r.opt(k));
			sb.append("]");
		}
		return sb.append("]").toString();
	}

	@Test
	public void expressionsWorkOnTheLastItem() {
		order.startOrdering(false);
		assertFalse(order.onExpression("+1"));
		assertTrue(spoken().contains("空单不能操作"));
		order.addProduct(2, false);
		assertTrue(order.onExpression("+2"));
		assertEquals(18, order.getAmount(), 1e-9);
		assertTrue(order.onExpression("*"));
		assertTrue(order.onExpression("/4"));
		assertEquals(0.75, order.getOrderCount(), 1e-9);
		assertEquals(4.5, order.getAmount(), 1e-9);
		assertFalse(order.onExpression("/0"));
		assertEquals(0.75, order.getOrderCount(), 1e-9);
		assertTrue(order.onExpression("-1"));
		assertTrue(order.isEmpty());
	}

	@Test
	public void payCodesOfWeixinAndAlipay() {
		for (String ok : new String[]{"134567890123456789", "102345678901234567", "2812345678901234", "301234567890123456789012"})
			assertTrue(ok, order.isPayCode(ok));
		for (String no : new String[]{"164567890123456789", "13456789012345678", "2412345678901234", "3012345678901234567890123", "6901234567892"})
			assertFalse(no, order.isPayCode(no));
	}

	@Test
	public void cashChangeAndPayWords() throws Exception {
		PayInfo cash = new PayInfo(new JSONObject("{pay_method:1,pay_value:9.5,pay_cash:20,pay_cash_return:10.5}"));
		assertEquals("现金收款：20元,找零：10.5元", cash.getPayWords());
		PayInfo exact = new PayInfo(new JSONObject("{pay_method:1,pay_value:9.5,pay_cash:9.5,pay_cash_return:0}"));
		assertEquals("现金收款：9.5元,找零：0元", exact.getPayWords());
		PayInfo code = new PayInfo();
		code.setPayInfo(PayInfo.PAY_METHOD_PAYCODE, 9.5, "2812345678901234");
		assertEquals("支付宝收款：9.5元", code.getPayWords());
		code.setPayInfo(PayInfo.PAY_METHOD_PAYCODE, 9.5, "134567890123456789");
		assertEquals("微信收款：9.5元", code.getPayWords());
		code.setPayInfo(PayInfo.PAY_METHOD_WEIXIN_PAYCODE, 9.5);
		assertEquals("微信付款：9.5元", code.getPayWords());
		// short cash and a wrong non-cash sum are refused before anything is sent
		order.startOrdering(false);
		order.addProduct(1, true);
		order.addProduct(2, true);
		order.setAgr_id(7);
		assertFalse(order.payOff(1, 9.0, null));
		assertTrue(spoken().contains("金额不足"));
		assertFalse(order.payOff(60, 9.0, null));
		assertTrue(spoken().contains("金额不匹配"));
		assertFalse(order.hasPaid());
		assertTrue(order.isOrdering());
	}

	@Test
	public void statesAndTimedPrompts() throws Exception {
		assertTrue(order.isReady());
		order.addProduct(1, true);
		assertTrue(order.isEmpty());
		assertTrue(spoken().contains("尚未开单！"));
		KuaimaBaseApplication.theOne.sys_vars = new JSONObject("{app:{kuaima:{sales_order:{back_auto_start_order:'on'}}}}");
		order.addProduct(1, true);
		assertTrue(order.isOrdering());
		assertEquals(3.5, order.getAmount(), 1e-9);
		// six seconds without another item: the sum is asked for
		waitToHear("请付款3.5元", 8000);
		assertTrue(order.startClosing());
		assertEquals(UserOrder.USER_STATUS.STATUS_WAIT_CLOSE, order.getUserStatus());
		// no answer within five seconds
		waitToHear("输入超时，命令已取消！", 7000);
		assertTrue(order.isOrdering());
		// the server's reply to a close sets it complete, and payments are then refused
		order.setOrder(new JSONObject("{agr_id:7,agr_state:2,items:{_columns:['product_id','item_order','pdt_cnt','out_price'],_rows:[[1,1,1,3.5]]}}"));
		assertTrue(order.isComplete());
		assertTrue(order.payOff(1, 5.0, null));
		assertTrue(spoken().contains("订单已完成,请不要重复支付!"));
		assertFalse(order.startDeleting());
		order.startOrdering(false);
		assertFalse(order.startDeleting());
		assertTrue(spoken().contains("空单!"));
		order.addProduct(2, true);
		assertTrue(order.startCleaning());
		assertTrue(order.isCleaning());
		Launcher.run(300); // the cashier answers a moment later
		order.onFunction("cancel", "");
		waitToHear("命令取消！", 7000);
		assertTrue(order.isOrdering());
	}

	void waitToHear(String words, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!spoken().contains(words) && System.currentTimeMillis() < end)
			Launcher.run(100);
		assertTrue("heard " + spoken(), spoken().contains(words));
	}
}
