package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelvorio.host.Launcher;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.setup.member.ConsumesActivity;
import com.pelvorio.kuaima.setup.member.CreditsActivity;
import com.pelvorio.kuaima.setup.member.MemberActivity;
import com.pelvorio.kuaima.setup.member.MembersActivity;
import com.pelvorio.kuaima.setup.member.ProjectsActivity;
import com.pelvorio.kuaima.setup.member.ScoresActivity;
import com.pelvorio.kuaima.setup.payment.IncomesActivity;
import com.pelvorio.kuaima.setup.payment.PayMethodsActivity;
import com.pelvorio.kuaima.setup.payment.PaymentsActivity;
import com.pelvorio.kuaima.setup.payment.PayoffMethodActivity;
import com.pelvorio.kuaima.setup.payment.PayoffSetupActivity;
import com.pelvorio.kuaima.setup.payment.WalletActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class MembersPaymentsTest extends ShopTestBase {

	/** Logs in to a shop of the category whose vars and tables already hold what was set and sold before. */
	void shopWith(int bsns_cate, String vars, Object... tableRows) throws Exception {
		newShop(bsns_cate, true);
		if (vars != null)
			shop.sys_vars.put("app", new JSONObject(vars));
		for (int i = 0; i < tableRows.length; i += 2)
			shop.table((String) tableRows[i]).put(new JSONObject(tableRows[i + 1].toString()));
		login();
		next(MainActivity.class);
	}

	static final String MEMBER = "{mber_id:501,mber_name:'王五',mber_phone:'13912345678',mber_discount_rate:0.9,mber_score_rate:1}";

	JSONObject var(String path) throws Exception {
		JSONObject o = shop.sys_vars;
		for (String p : path.split("\\."))
			o = o.getJSONObject(p);
		return o;
	}

	@Test
	public void membersAreAddedByTheRulesAndDeleted() throws Exception {
		shopWith(1, null);
		open("members", MembersActivity.class);
		tap("添加会员");
		next(MemberActivity.class);
		rightMenu();
		assertEquals("请至少输入会员名或手机号中的一项！", toast());
		type("手机号:", "1391234");
		rightMenu();
		assertEquals("请输入11位手机号！", toast());
		type("手机号:", "12345678901");
		rightMenu();
		assertEquals("请输入准确有效的手机号码！", toast());
		type("会员名:", "王五");
		type("手机号:", "13912345678");
		type("会员折扣:", "1.2");
		rightMenu();
		assertEquals("折扣率通常为小于1的小数，您确定该会员的折扣率是正确的的吗？", dialog());
		answer(null);
		assertEquals("添加成功！", toast());
		next(MembersActivity.class);
		assertShows("王五|手机：13912345678|积分：0|");
		assertEquals(1.2, shop.table("members").getJSONObject(0).getDouble("mber_discount_rate"), 0.001);
		menuOn("王五", 3);
		assertEquals("您确定要删除[王五]吗？", dialog());
		answer(null);
		assertEquals(0, shop.table("members").length());
		assertShows("启用会员机制，为会员设置折扣率或进行积分。|");
	}

	/** 王五 with 120 points earned, his score list open. */
	void openScoresOf120() throws Exception {
		shopWith(1, null, "members", MEMBER,
				"scores", "{score_id:601,mber_id:501,score_cate:1,score_value:120,score_create_dt:'2026-01-02 10:00:00'}");
		open("members", MembersActivity.class);
		tap("王五");
		next(MemberActivity.class);
		tap("共120分");
		next(ScoresActivity.class);
	}

	@Test
	public void scoresAreRedeemedUpToTheMembersScore() throws Exception {
		openScoresOf120();
		assertShows("2026-01-02 10:00:00|+120 |");
		rightMenu();
		answer("200");
		assertEquals("最多仅可消兑120分！", toast());
		answer("50");
		assertEquals("您确定要消兑积分50分吗？", dialog());
		answer(null);
		assertEquals("消兑成功", toast());
		front.onBackPressed();
		next(MemberActivity.class);
		tap("共70分");
		next(ScoresActivity.class);
		assertShows("|-50 |");
		menuOn("+120 ", 3);
		assertEquals("仅消兑记录可被删除，该积分不能在此处删除！", toast());
		menuOn("-50 ", 3);
		answer(null);
		assertEquals("删除成功", toast());
		assertEquals(1, shop.table("scores").length());
	}

	@Test
	public void aRedemptionLowersTheLimitOfTheNext() throws Exception {
		openScoresOf120();
		rightMenu();
		answer("50");
		answer(null);
		assertEquals("消兑成功", toast());
		assertShows("|-50 |");
		rightMenu();
		answer("100");
		assertEquals("最多仅可消兑70分！", toast());
	}

	@Test
	public void creditsArePaidOff() throws Exception {
		shopWith(1, null, "members", MEMBER,
				"credits", "{pp_id:611,mber_id:501,pp_dt:'2026-01-03 12:00:00',sales_products:'可乐×2',pp_value:35.5,pp_paid_dt:null}");
		open("members", MembersActivity.class);
		assertShows("欠款：35.5|");
		tap("王五");
		next(MemberActivity.class);
		tap("35.50");
		next(CreditsActivity.class);
		assertShows("欠款35.5元|", "2026-01-03 12:00:00|可乐×2|35.5|");
		rightMenu();
		assertEquals("请选择会员清账付款方式", toast());
		shadowOf(front).clickMenuItem(1);
		assertEquals("您确定该会员已经支付了¥35.5元吗？", dialog());
		answer(null);
		assertShows("该会员没有欠款。|");
		assertEquals(1, shop.table("credits").getJSONObject(0).getInt("pay_method"));
	}

	@Test
	public void projectsShowTheirConsumesWhichCanBeDeleted() throws Exception {
		shopWith(60, null, "members", MEMBER,
				"projects", "{agr_id:701,mber_id:501,product_id:801,product_name:'洗剪吹',agr_start_dt:'2026-01-01',project_number_of_times:10,remain_number_of_times:8}",
				"consumes", "{csum_id:901,agr_id:701,product_id:801,csum_date:'2026-01-05',csum_number_of_times:2}");
		open("members", MembersActivity.class);
		assertShows("持有：1项8次|");
		tap("王五");
		next(MemberActivity.class);
		tap("1项8次");
		next(ProjectsActivity.class);
		assertShows("2026-01-01|共10次|洗剪吹，剩余|8|");
		tap("消减记录");
		next(ConsumesActivity.class);
		assertShows("2026-01-05|2次 |");
		menuOn("2026-01-05", 3);
		answer(null);
		assertEquals("删除成功", toast());
		assertEquals(10, shop.table("projects").getJSONObject(0).getInt("remain_number_of_times"));
	}

	@Test
	public void payMethodsAreSwitchedOnAndOff() throws Exception {
		shopWith(1, null);
		open("payments", PaymentsActivity.class);
		assertShows("钱包余额|查看余额和提现|");
		tap("支付方式");
		next(PayMethodsActivity.class);
		assertShows("现金|开启|", "支付宝收款|顾客扫支付宝收款码，输入金额完成付款。|开启|", "收款码内容|未设置|",
				"聚合收款|顾客使用微信或支付宝扫聚合码完成付款。|关闭|");
		assertTrue(texts(), !texts().contains("聚合码内容") && !texts().contains("收款记录"));
		pick("聚合收款", "on");
		pick("付款码", "on");
		pick("支付宝收款", "off");
		assertEquals("on", var("app.kuaima.payment.pay_methods").getString("unipay"));
		assertShows("聚合码内容|未设置|", "收款记录|", "支付宝收款|顾客扫支付宝收款码，输入金额完成付款。|关闭|");
	}

	@Test
	public void payoffSetupKeepsTheAccounts() throws Exception {
		shopWith(1, null);
		open("payoff_setup", PayoffSetupActivity.class);
		assertShows("支付费率|0.6%|", "单笔限额|5000元|", "支付宝结算账号|未设定|", " * 结算款项将在1个工作日内到账。|");
		pick("支付宝结算账号", "pay@example.com");
		pick("收款人真实姓名", "张三");
		pick("隔日自动结算", "off");
		JSONObject payment = var("app.kuaima.payment");
		assertEquals("pay@example.com", payment.getString("ali_payoff_account"));
		assertEquals("张三", payment.getString("ali_payoff_account_realname"));
		assertEquals("off", payment.getString("auto_payoff_nextday"));
		assertShows("支付宝结算账号|pay@example.com|收款人真实姓名|张三|");
	}

	@Test
	public void payoffRealNamesAreThoseOfTheAttestation() throws Exception {
		newShop(1, true).attest_status = 10;
		shop.sys_vars.put("app", new JSONObject("{kuaima:{attestation:{person_name:'赵六'},payment:{ali_payoff_account_realname:'张三'}}}"));
		login();
		next(MainActivity.class);
		open("payoff_setup", PayoffSetupActivity.class);
		assertShows("收款人真实姓名|赵六|");
		assertTrue(texts(), !texts().contains("张三"));
		tap("赵六");
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void balanceIsPaidOffToTheAlipayAccount() throws Exception {
		shopWith(1, "{kuaima:{payment:{ali_payoff_account:'pay@example.com',ali_payoff_account_realname:'张三'}}}",
				"incomes", "{sbi_id:621,sbi_type:1,sbi_title:'收款',sbi_subject:'订单1',sbi_value:25.5,sbi_date:'2026-01-06 09:00:00'}");
		open("payoff", PayoffMethodActivity.class);
		Launcher.run(300);
		tap("支付宝");
		assertEquals("您确定要将余额25.50元提现到支付宝[pay@example.com,张三]吗?", dialog());
		answer(null);
		assertEquals("提现成功， 请查收！", dialog());
		assertEquals(-25.5, shop.table("incomes").getJSONObject(1).getDouble("sbi_value"), 0.001);
		assertEquals(10, shop.table("incomes").getJSONObject(1).getInt("sbi_type"));
	}

	@Test
	public void walletShowsBalancesAndARechargeWaitsForItsPayment() throws Exception {
		shopWith(1, null, "incomes", "{sbi_id:621,sbi_type:1,sbi_title:'收款',sbi_subject:'订单1',sbi_value:25.5,sbi_date:'2026-01-06 09:00:00'}",
				"incomes", "{sbi_id:622,sbi_type:11,sbi_title:'收款',sbi_subject:'订单2',sbi_value:12.5,sbi_date:'2026-01-06 10:00:00'}");
		open("wallet", WalletActivity.class);
		assertShows("¥ 38.00|可用: 38.00|", "余额: 25.50, 可用: 25.50|", "余额: 12.50, 可用: 12.50|",
				"收款|26-01-06 10:00:00 订单2|+12.50|收款|26-01-06 09:00:00 订单1|+25.50|");
		grant("android.permission.QUERY_ALL_PACKAGES");
		rightMenu();
		front.onPrepareOptionsMenu(new RoboMenu());
		tap("商户充值");
		answer("100");
		// WeChat (not installed here) never pays it: the recharge waits, the balance stays
		assertEquals("启动支付失败！", toast());
		assertEquals(false, shop.table("recharges").getJSONObject(0).getBoolean("paid"));
		tap("手动结算");
		next(PayoffMethodActivity.class);
	}

	@Test
	public void incomesAreRefundedUpToWhatIsLeft() throws Exception {
		shopWith(1, null, "incomes", "{sbi_id:621,sbi_type:1,sbi_title:'收款',sbi_subject:'订单1',sbi_value:25.5,sbi_date:'2026-01-06 09:00:00'}");
		open("incomes", IncomesActivity.class);
		menuOn("+25.50", 3);
		answer("30");
		assertEquals("退款金额不应超过25.50", toast());
		answer("10.5");
		assertShows("退款|", "-10.50|");
		menuOn("-10.50", 3);
		assertEquals("仅收款记录可退款", toast());
		// the app checks against the receipt; the server against what is left of it
		menuOn("+25.50", 3);
		answer("20");
		assertEquals("退款金额不应超过15.00", toast());
		JSONArray incomes = shop.table("incomes");
		assertEquals(2, incomes.length());
		assertEquals(-10.5, incomes.getJSONObject(1).getDouble("sbi_value"), 0.001);
	}

	@Test
	public void incomesOfWholeAmountsAreListed() throws Exception {
		shopWith(1, null, "incomes", "{sbi_id:621,sbi_type:1,sbi_title:'收款',sbi_subject:'订单1',sbi_value:40,sbi_date:'2026-01-06 09:00:00'}",
				"incomes", "{sbi_id:622,sbi_type:10,sbi_title:'提现',sbi_subject:'pay@example.com',sbi_value:-5,sbi_date:'2026-01-06 10:00:00'}");
		open("incomes", IncomesActivity.class);
		assertShows("提现|26-01-06 10:00:00 pay@example.com|-5.00|收款|26-01-06 09:00:00 订单1|+40.00|");
	}
}
