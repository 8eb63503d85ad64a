/*
 * A popup that lists the application's importable menu entries, lets the user tick some, and
 * imports the ticked ones. The content view sets a title built from the product label and binds
 * the list to an ImportMenuAdapter over importable_menu. Item taps go to the adapter first and
 * fall back to the hosting activity. OK asks for confirmation, then sends the selected entries as
 * one JSON array to importProducts. Cancel asks for confirmation only when something is selected.
 */
package com.pelvorio.kuaima.setup.product;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.setup.adapter.ImportMenuAdapter;

import java.util.List;

import org.json.JSONObject;

public class ImportMenuWindow extends BasePopupWindow {
	ListView lstView;
	ImportMenuAdapter adapter;

	public ImportMenuWindow(StackActivity act, Bundle data) {
		super(act, R.layout.popup_import_menu, data);
	}

	@Override
	protected void onCreateContentView(View contentView) {
		TextView tv = (TextView) contentView.findViewById(R.id.tv_title);
		tv.setText(String.format("请选择您需要导入的%s",
				KuaimaBaseApplication.theOne.getProductLabel()));
		lstView = (ListView) contentView.findViewById(R.id.lst_menu);
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The adapter gets the tap first, and true means it consumed it. The adapter is
				// assigned below, before any tap can arrive, because the listener only runs after
				// this method returns.
				if (adapter.onItemClick(v, position) == true)
					return;
				getActivity().onClick(v);
			}
		});
		adapter = new ImportMenuAdapter(context, KuaimaShouyinApplication.theOne.importable_menu);
		lstView.setAdapter(adapter);
		
	}

	@Override
	public void onClick(View v) {
		// Button ids other than OK and Cancel fall through to adapter.onClick, so the adapter's
		// own controls are handled there.
		if (v.getId() == R.id.btn_ok) {
			// Kept as a named reference so the nested IOK and IOF callbacks can reach this
			// window's adapter and dismiss it.
			ImportMenuWindow self = this;
			getActivity().confirm(
					String.format("您确定要导入选定的%s吗？",
							KuaimaBaseApplication.theOne.getProductLabel()),
							new IOK() {
						@Override
						public void onOK() {
							self.adapter.updatePathOfMenu(KuaimaBaseApplication.theOne.importable_menu, "/");
							// The selection is read only after updatePathOfMenu has run over the
							// whole importable menu from the root "/".
							List<JSONObject> selectedMenus = self.adapter.getSelectedProducts();
							KuaimaBaseApplication.theOne.importProducts(JSONHelper.toJsonArray(selectedMenus), new IOF(){
								@Override
								public void onFailed(String message) {
									getActivity().alert(message);
								}
								@Override
								public void onOK() {
									// On success the window is dismissed before the activity is
									// refreshed.
									getActivity().toast("导入成功！");
									self.dismiss();
									getActivity().refreshCurrentActivity();
								}                                                                                           
							}, context);
						}
					});
		} else if (v.getId() == R.id.btn_cancel) {
			// With nothing selected there is nothing to lose, so Cancel closes at once without a
			// prompt.
			if (adapter.getSelectedProducts().size() > 0) {
				getActivity().confirm(
						String.format("您确定要放弃导入选定的%s吗？",
								KuaimaBaseApplication.theOne.getProductLabel()),
						new IOK() {
							@Override
							public void onOK() {
								dismiss();
							}
						});
			} else
				dismiss();
		} else
			adapter.onClick(v);
	}

	/**
	 * Dismissal does nothing extra for this window.
	 */
	@Override
	public void onDismiss() {}

	@Override
	protected RelativeLayout.LayoutParams getContentViewLayout() {
		// The popup content fills its container in both directions.
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
	}
}
