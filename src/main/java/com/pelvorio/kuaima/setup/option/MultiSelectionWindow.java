/*
 * Pops up a list of option buttons built from JSON arrays in the bundle and lets the user toggle
 * any number of them. The bundle strings name, title, items and selected are read in
 * onCreateContentView. The items become buttons, and selected (a list of string forms) marks which
 * ones are on. onSelect flips a button and updates selected. The OK button hands name and the
 * current selected list to the delegate's onSelectResult.
 */
package com.pelvorio.kuaima.setup.option;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.CellsAdapter;
import com.renmera.store.ui.MultiCellAdapter;
import com.renmera.store.ui.RightDownLayout;
import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MultiSelectionWindow extends BasePopupWindow {
    StackActivity delegate;
    String name;
    String title;
    List<Object> items;
    /**
     * Holds the string forms of chosen items; every check and update compares with toString(), so
     * an item counts as chosen only when its string form is in the list.
     */
    List<Object> selected;

    public MultiSelectionWindow(StackActivity delegate, Bundle bundle) {
        super(delegate, R.layout.popup_select, bundle);
        this.delegate = delegate;
    }

    /**
     * When false, already-selected buttons are disabled so they cannot be turned off; nothing in
     * this class sets it to false.
     */
    boolean deselect_able = true;//是否可以取消选项。

    @Override
    protected void onCreateContentView(View v) {
        TextView mTitle = (TextView) v.findViewById(R.id.title);
        // name must be in the bundle, since a missing key makes this call throw. It becomes the
        // window heading and is passed back with the result.
        name = bundle.get("name").toString();
        if (bundle.containsKey("title"))
            title = bundle.get("title").toString();
        else
            title = "请选择需要的项目";
        try {

            // A missing or empty selected array yields an empty list; a malformed one is only
            // printed and leaves this list unset.
            String str = bundle.getString("selected", null);
            if (!Api.isNullOrEmpty(str)) {
                selected = JSONHelper.toList(new JSONArray(str));
            } else {
                selected = new ArrayList<>();
            }

            str = bundle.getString("items", null);
            if (!Api.isNullOrEmpty(str)) {
                items = JSONHelper.toList(new JSONArray(str));
            } else {
                items = new ArrayList<>();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mTitle.setText(name);
        final ListView lv = (ListView) v.findViewById(R.id.listview);
        v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delegate.onSelectResult(MultiSelectionWindow.this, name, selected);
            }
        });
        lv.setAdapter(new MultiCellAdapter(context) {
            @Override
            public void renderView(int row, Object item, View cellView) {
                TextView tv_caption = (TextView) cellView.findViewById(R.id.caption);
                // The single row shows title as its caption and lays every item out as a button
                // inside it.
                tv_caption.setText(title);
                cellView.findViewById(R.id.line).setVisibility(row == 1 ? View.VISIBLE : View.GONE);
                RightDownLayout options = (RightDownLayout) cellView.findViewById(R.id.options);
                CellsAdapter adapter = new CellsAdapter(MultiSelectionWindow.this.context, R.layout.cell_option_button) {

                    @Override
                    public View getView(int n, View v, ViewGroup parent) {
                        Button btn = (Button) super.getView(n, v, parent);
                        Object it = this.getItem(n);
                        btn.setText(it.toString());
                        // The tag holds the item itself; onSelect reads it back in string form.
                        btn.setTag(it);
                        if (!deselect_able) {
                            btn.setEnabled(selected.indexOf(it.toString()) < 0);

                        }
                        btn.setSelected(selected.indexOf(it.toString()) >= 0);
                        return btn;
                    }

                    @Override
                    public void onLayout(LinearLayout layout, int widthMode) {

                        // Once the options are laid out at an exact width, the list height is
                        // recomputed so all the wrapped buttons fit.
                        if (widthMode == View.MeasureSpec.EXACTLY) {
                            updateListViewHeightBasedOnChildren(lv, false);
                        }
                    }
                };
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        adapter.add(items.get(i));
                    }
                }
                options.setAdapter(MultiSelectionWindow.this.context, adapter);
            }

            @Override
            public Integer[] getLayoutOfRows() {
                return new Integer[]{
                        R.layout.cell_product_multi_option
                };
            }
        });
    }


    @Override
    public boolean onSelect(View v) {
        // Toggles the pressed button and keeps selected free of duplicates: an item is added only
        // if absent and removed only if present. For example, tapping the same button twice leaves
        // selected as it started.
        v.setSelected(!v.isSelected());
        if (v.isSelected()) {
            if (selected.indexOf(v.getTag().toString()) < 0)
                selected.add(v.getTag().toString());
        } else {
            if (selected.indexOf(v.getTag().toString()) >= 0)
                selected.remove(v.getTag().toString());
        }
        return true;
    }


    @Override
    public void onDismiss() {

    }
}
