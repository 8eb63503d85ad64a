/*
 * Popup for picking at most one option. Its bundle supplies a title, a preset value, a tip and an
 * items JSON array. The options are rendered as buttons inside a single list row, and value holds
 * the chosen text. Tapping a button through onSelect toggles value and clears the other buttons.
 * The OK button hands the title and a one-element list holding value to the activity's
 * onSelectResult. value is shared by the rendering, the tap handling and OK, so each button's
 * selected state follows the last tap.
 */
package com.pelvorio.kuaima.common;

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
import com.pelvorio.kuaima.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SingleSelectionWindow extends BasePopupWindow {
    StackActivity delegate;
    String title;
    String tip;
    /**
     * Text of the chosen option, or "" when nothing is chosen.
     */
    String value;
    JSONArray items;
    ListView lv;
    public SingleSelectionWindow(StackActivity activity, Bundle params){
        super(activity, R.layout.popup_select,params);
        delegate=activity;
    }

    @Override
    protected void onCreateContentView(View view) {
        TextView tvTitle=(TextView)view.findViewById(R.id.title);

        // Missing keys fall back to defaults: the title to "请选择", value and tip to "", and items
        // to an empty array, which is also used when the items text fails to parse.
        if(bundle.containsKey("title")) {
            title=bundle.getString("title");
        }else{
            title="请选择";
        }
        if(bundle.containsKey("value")) {
            value=bundle.getString("value");
        }else{
            value="";
        }
        if(bundle.containsKey("tip")) {
            tip=bundle.getString("tip");
        }else{
            tip="";
        }
        if(bundle.containsKey("items")) {
            try {
                // Any stored object whose toString gives JSON array text is accepted, whether it
                // is a String or a JSONArray.
                items= new JSONArray(bundle.get("items").toString());
            } catch (JSONException e) {
                e.printStackTrace();
                items= new JSONArray();
            }
        }else{
            items= new JSONArray();
        }
        tvTitle.setText(title);

        lv=(ListView)view.findViewById(R.id.listview);

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> vals = new ArrayList<String>();
                // The list always has exactly one element, so choosing nothing sends [""].
                vals.add(value);
                delegate.onSelectResult(SingleSelectionWindow.this,title,vals);
            }
        });
        lv.setAdapter(new MultiCellAdapter(context){
            @Override
            public Integer[] getLayoutOfRows() {
                return new Integer[]{
                    R.layout.cell_option_radio
                };
            }

            @Override
            public void renderView(int idx, Object item, View view) {
                TextView cap=((TextView)view.findViewById(R.id.caption));
                cap.setText(tip);
                // The divider line is shown only for row index 1.
                view.findViewById(R.id.line).setVisibility((idx==1)?View.VISIBLE:View.GONE);
                RightDownLayout layout=(RightDownLayout)view.findViewById(R.id.options);
                CellsAdapter a = layout.getAdapter();
                // An existing adapter is only refreshed, so the items are added once rather than
                // on every render.
                if (a!= null) {
                    a.notifyDataSetChanged();
                }else{
                    a= new CellsAdapter<String>(context,
                            R.layout.cell_radio_button){
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View ret=convertView;
                            if(ret==null) {
                                ret=super.getView(position, convertView, parent);
                            }
                            String txt=getItem(position);

                            Button btn=(Button)ret;
                            btn.setText(txt);
                            btn.setTag(txt);
                            // The selected state is recomputed from value on every getView, so it
                            // stays in step with onSelect.
                            btn.setSelected(value.equals(txt));
                            return ret;
                        }

                        @Override
                        public void onLayout(LinearLayout linearLayout, int widthMode) {
                            switch(widthMode){
                                // The list height is recomputed only when the width is measured
                                // exactly.
                                case View.MeasureSpec.EXACTLY:

                                    updateListViewHeightBasedOnChildren(lv,false);
                                    break;
                            }
                        }
                    };

                    for (int i=0;i<items.length();i++) {
                        try {
                            a.add(items.getString(i));
                        } catch (JSONException e) {
                            // An item that cannot be read is logged and skipped.
                            e.printStackTrace();
                        }
                    }
                    layout.setAdapter(context,a);
                }
            }
        });
    }

    /**
     * Recurses through nested groups and deselects only leaf views, never the groups themselves,
     * skipping selectedView and its subtree.
     */
    private void deselectAllButtons(ViewGroup viewGroup, View selectedView) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child != selectedView) {
                if (child instanceof ViewGroup) {
                    deselectAllButtons((ViewGroup) child, selectedView);
                } else {
                    child.setSelected(false);
                }
            }
        }
    }

    @Override
    public boolean onSelect(View view){
        // Tapping the selected button clears value, and tapping another sets it to that button's
        // tag text. For example, with "A" chosen, tapping "A" gives "" and tapping "B" gives "B".
        if(view.isSelected()){
            value="";
        }else{
            value=view.getTag().toString();
        }
        view.setSelected(!view.isSelected());

        // The grandparent of the tapped view is taken as the container holding all option buttons.
        deselectAllButtons((ViewGroup)view.getParent().getParent(),view);
        return true;
    }

    @Override
    public void onDismiss() {

    }
}
