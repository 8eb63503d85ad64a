/*
 * Popup for choosing product options, with a list of two cell_option_select rows captioned to ask
 * for a colour and a pattern. Each row builds its own CellsAdapter of button cells and hands it to
 * the row's RightDownLayout. Row 0 gets six colour choices and row 1 gets three pattern choices.
 * Row 1 shows its separator line, while row 0 hides it.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.CellsAdapter;
import com.renmera.store.ui.MultiCellAdapter;
import com.renmera.store.ui.RightDownLayout;
import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;

public class BuyProductWindow extends BasePopupWindow {
	public BuyProductWindow(StackActivity context, Bundle params) {
		super(context, R.layout.popup_buy_product, params);
	}

	@Override 
	protected void onCreateContentView(View content){
    	ListView listview = (ListView)content.findViewById(R.id.listview);
    	listview.setAdapter(new MultiCellAdapter(context.getLayoutInflater()) {
			@Override
			protected Integer[] getLayoutOfRows() {
            	return new Integer[]{R.layout.cell_option_select, R.layout.cell_option_select, };
			}
			@Override
			public void renderView(int row, Object data, final View v) {
				// names is indexed by row, so it only works with these two rows; a third row would
				// read past the end and throw.
				String[] names = { "请选择颜色", "请选择图案" };
				((TextView)v.findViewById(R.id.caption)).setText(names[row]);
				v.findViewById(R.id.line).setVisibility(row == 1 ? View.VISIBLE : View.GONE);
				
				RightDownLayout layout = (RightDownLayout)v.findViewById(R.id.options);
				// A new adapter is created on every renderView call, so each render starts from a
				// fresh option list instead of adding to an earlier one.
				CellsAdapter<String> adapter = new CellsAdapter<String>(BuyProductWindow.this.context, R.layout.cell_option_button) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						Object data = getItem(position);
						((Button)view).setText(data.toString());
						return view;
					}
				};
				if (row == 0){
					adapter.add("黑");
					adapter.add("绿");
					adapter.add("白");
					adapter.add("兰");
					adapter.add("紫");
					adapter.add("青");
				} else if (row == 1){
					adapter.add("花");
					adapter.add("鸟");
					adapter.add("无");
				}
				layout.setAdapter(BuyProductWindow.this.context, adapter);
			}
    	});
	}
	@Override
	public void onDismiss() {
	}
}
