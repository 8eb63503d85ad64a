/*
 * Shows the payment-management menu: a wallet row with the balance, a pay-methods row and a
 * payoff-setup row, separated by divider rows. onCreate builds the adapter and then calls refresh,
 * which fetches the balance by rpc and writes it into the wallet row's value text view captured
 * during rendering.
 */
package com.pelvorio.kuaima.setup.payment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;

import org.json.JSONObject;

public class PaymentsActivity extends NavigateActivity {
	
	ListView listview = null;
	MultiCellAdapter adapter = null;
	JSONObject mber_info = new JSONObject();
	int mber_id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_listview);
		listview = (ListView) findViewById(R.id.listview);

		setTitle("支付管理");

		adapter = new MultiCellAdapter(this) {

			@Override
			public Integer[] getLayoutOfRows() {
				// Element 0 of every row is its layout id, and JSONHelper.matrix reads that column
				// to pick each position's cell.
				return JSONHelper.matrix(getRows()).toIntegerArray(0);
			}

			@Override
			public void renderView(int arg0, Object d, View v) {
				
				// Rows are looked up again by position rather than taken from d. Separator rows
				// have one element and are skipped.
				Object[] row = getRows()[arg0];
				if (row.length < 2) return;
				String key = (String)row[1];
				if (key.equals("pay_methods")) {
					set(new Object[] {
							R.id.svg_view, R.raw.method,
							R.id.tv_title, "支付方式",
							R.id.tv_info, "可供顾客选择的付款方式",
							R.id.tv_value, ""
					}, v);
				
					v.setTag(key);
				} else if (key.equals("payoff_setup")) {
					set(new Object[] {
							R.id.svg_view, R.raw.account,
							R.id.tv_title, "结算设置",
							R.id.tv_info, "设置商家的结算账号",
							R.id.tv_value, ""
					}, v);
				
					v.setTag(key);
				} else if (key.equals("wallet")) {
					set(new Object[] {
							R.id.svg_view, R.raw.pay,
							R.id.tv_title, "钱包余额",
							R.id.tv_info, "查看余额和提现",
							R.id.tv_value, ""
					}, v);
				
					v.setTag(key);
					// Kept so refresh can write the balance later; the view is replaced whenever
					// the wallet row is rendered again.
					balance_value_view = (TextView)v.findViewById(R.id.tv_value);
				} else if (key.equals("incomes")) {
					set(new Object[] {
							R.id.svg_view, R.raw.details,
							R.id.tv_title, "收款明细",
							R.id.tv_info, "查看收入明细和退款",
							R.id.tv_value, ""
					}, v);
				
					v.setTag(key);
				}
			}
			
		};
		
		listview.setAdapter(adapter);
		refresh();
	}
	
	TextView balance_value_view = null;
	protected void refresh() {
		rpc(70, 0, new IResponse() {
			
			@Override
			public void onResponse(boolean done, Object[] data) {
				if (done && data != null) {
					if ((Integer)data[0] == 0) {
						// A code of 0 in data[0] means data[2] holds the balance, so 12.5 shows as
						// ¥:12.50. The null check covers a response that arrives before the wallet
						// row has been rendered.
						Double b = Api.getNumber(data[2]);
						if (balance_value_view != null)
							balance_value_view.setText(String.format("¥:%.2f", b));
					} else toast(data[1].toString());
				} else toast("请求失败！");
			}
		});
	}

	Object[][] getRows() {
		return new Object[][] {
			new Object[] {R.layout.cell_image_title_info_value_access, "wallet"},
			new Object[] {R.layout.cell_sep},
			new Object[] {R.layout.cell_image_title_info_value_access, "pay_methods"},
			new Object[] {R.layout.cell_sep},
			new Object[] {R.layout.cell_image_title_info_value_access, "payoff_setup"}
		};
		
	}
}
