/*
 * Shows the promotions of one category (1 for in-store, any other value for WeChat marketing) and
 * lets the user open, add, edit or delete them. The category comes from the "cate" extra in
 * onCreate. Every onStart reloads the data through the application singleton and then rebuilds the
 * adapter from the category-filtered list. A tap opens the URL stored in the cell's tag. A long
 * press records the position and opens a context menu whose edit and delete handlers index that
 * same filtered list.
 */
package com.pelvorio.kuaima.setup.esales.promotion;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionsActivity extends NavigateActivity {
	/**
	 * Row of the last long press; -1 until the first one, which suppresses the context menu.
	 */
	int longClickPosition = -1;
	ListView listview = null;
	int promt_cate = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base_listview);

		listview = (ListView) findViewById(R.id.listview);
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Without a recorded long press no menu items are added, so an empty menu is not
				// shown.
				if (longClickPosition < 0) {
					return;
				}

				menu.setHeaderTitle(R.string.operation);
				// ContextMenu.add(int groupId, int itemId, int order, int titleRes)
				menu.add(1, 2, 0, R.string.menu_edit);
				menu.add(1, 3, 0, R.string.menu_delete);
			}
		});

		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				longClickPosition = position;
				listview.showContextMenu();
				// Returning true consumes the long click, so the tap handler does not also run.
				return true;
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The tag is the "promotion?promt_id=N" string set in renderView.
				String url = v.getTag().toString();
				doAction(url);
			}
		});

		Bundle ext = getIntent().getExtras();
		// Without extras there is no category, so the screen closes before the title is set.
		if (ext == null) {
			finish();
			return;
		}
		promt_cate = Api.getInt(ext.getString("cate"));
		setTitle(promt_cate == 1 ? "店内促销" : "微信营销");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading here makes the list current again after returning from an edit screen or after
		// a delete.
		refresh();
	}

	@Override
	protected void onTip() {
		String url = "promotion?promt_id=%d&promt_cate=%d";
		// Id 0 with the current category opens the editor for a new promotion, the same as the
		// right header button.
		doAction(url, 0, promt_cate);
	}

	void refresh() {
		// The list is rebuilt only on success; on failure the message is toasted and the old
		// adapter stays.
		KuaimaBaseApplication.theOne.reloadPromotions(new IOF() {
			@Override
			public void onFailed(String failedTip) {
				toast(failedTip);
			}

			@Override
			public void onOK() {
				showPromotions();
			}
		}, this);
	}

	BaseAdapter createAdapter() {
		List<Map<String, Object>> lstPromotions = KuaimaBaseApplication.theOne.getPromotions(promt_cate);
		return new SingleArrayAdapter<Map<String, Object>>(this, R.layout.cell_promotion, lstPromotions) {
			@Override
			public void renderView(View cellView, Map<String, Object> item, int position) {
				PromotionsActivity.this.set(R.id.tv_name, item.get("promt_name"), cellView);

				// promt_cate, promt_status and promt_id must be Integer values here; any other
				// type throws ClassCastException.
				String strCate = ((Integer) item.get("promt_cate")).intValue() == 1 ? "店内促销" : "微信营销";
				PromotionsActivity.this.set(R.id.tv_cate, String.format("类别：%s", strCate), cellView);

				// A missing or non-numeric discount falls back to 1.0 through Api.getNumber's
				// default.
				String strDiscount = Api.getNumber(item.get("promt_discount_rate"), 1.0).toString();
				PromotionsActivity.this.set(R.id.tv_discount, String.format("折扣：%s", strDiscount), cellView);

				PromotionsActivity.this.set(R.id.tv_cms_percent,
						String.format("提成：%.2f%%", Api.getNumber(item.get("share_cms_percent")), 0), cellView);

				PromotionsActivity.this.set(R.id.tv_status,
						String.format("状态：%s",
								((Integer) item.get("promt_status")).intValue() == 1 ? "启用" : "停用"),
						cellView);

				String url = String.format("promotion?promt_id=%d", ((Integer) item.get("promt_id")).intValue());
				cellView.setTag(url);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View cellView = super.getView(position, convertView, parent);
				// A non-clickable cell lets taps and long presses reach the ListView listeners.
				cellView.setClickable(false);
				return cellView;
			}
		};
	}

	void showPromotions() {
		// The tip is decided by the length of the app-wide promotions array, not of this
		// category's list.
		if (KuaimaBaseApplication.theOne.promotions.length() == 0) {
			showTip("创建促销方案，通过微信无限扩展您的销售网络。", "添加促销方案");
		} else {
			showTip(null, null);
		}
		listview.setAdapter(createAdapter());
	}

	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		return new HeaderView.MenuButtonInfo(R.raw.add, 28f);
	}

	@Override
	public boolean onRightMenuClick() {
		String url = "promotion?promt_id=%d&promt_cate=%d";
		doAction(url, 0, promt_cate);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		item.getGroupId();
		int id = item.getItemId();
		try {
			// Converts the Map at the long-pressed row into a JSONObject so getInt and getString
			// can read its fields.
			JSONObject model = new JSONObject(KuaimaBaseApplication.theOne.getPromotions(promt_cate).get(longClickPosition));
			final int promt_id = model.getInt("promt_id");
			final String promt_name = model.getString("promt_name");

			if (id == 2) {
				String url = "promotion?promt_id=%d";
				doAction(url, promt_id);
			} else if (id == 3) {
				String tip = String.format("您确定要删除[%s]吗？", promt_name);
				confirm(tip, new MyDialog.IYESNO() {
					@Override
					public void yes() {
						// The promotion is deleted only after the user confirms, and the list is
						// reloaded only after the delete succeeds.
						KuaimaBaseApplication.theOne.deletePromotion(promt_id, new IOF() {
							@Override
							public void onFailed(String failedTip) {
								alert(failedTip);
							}

							@Override
							public void onOK() {
								refresh();
							}
						});
					}

					@Override
					public void no() {
					}
				});
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
}
