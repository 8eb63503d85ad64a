/*
 * Builds the 我 page as a fixed sequence of cell layouts in a list. renderView fills only the three
 * access rows, giving each an icon, a title and a string tag. fillRows adds two order-item views
 * to whatever RowsLayout the base class passes in.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.layout.RowsLayout;
import com.pelvorio.comm.ui.view.SVGView;

/**
 * 我  页面
 */
public class MineActivity extends NavigateActivity {
    @Override
    public boolean isNeedSession() { return true; }

    ListView listview=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_base_listview_without_line);

        this.listview = findViewById(R.id.listview);

        this.setTitle("我");

        this.listview.setAdapter(new MultiCellAdapter(this.getLayoutInflater()) {
            @Override
            protected Integer[] getLayoutOfRows() {
                // The position of each layout here is the index that renderView checks, so
                // reordering this array requires changing those index branches too.
                return new Integer[]{
                        R.layout.cell_mine_header,//用户头像
                        R.layout.cell_sep,
                        R.layout.cell_image_label_value_access,//我的收藏
                        R.layout.cell_image_label_value_access,//我的优惠券
                        R.layout.cell_image_label_value_access,//历史订单
                        R.layout.cell_mine_function_call,
                        R.layout.cell_sep,
                        R.layout.cell_order_tabbar,
                        R.layout.cell_order,
                        R.layout.cell_sep,
                        R.layout.cell_order};
            }
            @Override public void renderView(int i, Object object, View view) {
                // Rows are told apart only by index; rows 0, 1 and 5 to 10 keep their inflated
                // content.
                if (i == 2) {
                    SVGView svgView = view.findViewById(R.id.svg_view);
                    svgView.setImageRawResource(R.raw.shoucang, null);

                    TextView textView = view.findViewById(R.id.title);
                    textView.setText("我的收藏");

                    // The tag string is set on the row view itself and is the only data that tells
                    // the three access rows apart.
                    view.setTag("favorites");
                } else if (i == 3) {
                    SVGView svgView = view.findViewById(R.id.svg_view);
                    svgView.setImageRawResource(R.raw.youhuiquan, null);

                    TextView textView = view.findViewById(R.id.title);
                    textView.setText("我的优惠券");

                    view.setTag("vouchers");
                } else if (i == 4) {
                    SVGView svgView = view.findViewById(R.id.svg_view);
                    svgView.setImageRawResource(R.raw.lishi, null);

                    TextView textView = view.findViewById(R.id.title);
                    textView.setText("历史订单");

                    view.setTag("history_orders");
                }
            }
        });
    }

    @Override
    public void fillRows(RowsLayout rowsLayout) {
        // Inflating with the parent but without attaching gives the view that parent's layout
        // params; addView then attaches it explicitly.
        View view = getLayoutInflater().inflate(R.layout.cell_order_item, rowsLayout, false);
        // The divider line is made visible on both items.
        view.findViewById(R.id.line).setVisibility(View.VISIBLE);
        rowsLayout.addView(view);

        view = getLayoutInflater().inflate(R.layout.cell_order_item, rowsLayout, false);
        view.findViewById(R.id.line).setVisibility(View.VISIBLE);
        rowsLayout.addView(view);
    }
    
}
