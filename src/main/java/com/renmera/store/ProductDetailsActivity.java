/*
 * Shows the product details page as fifteen fixed cell layouts: a gallery, section headers, tag
 * rows, images, three reviews and similar products. renderView writes static text into chosen rows
 * by index. The right header button opens a share popup route.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;

/**
 * 商品详情   页面
 */
public class ProductDetailsActivity extends NavigateActivity {
    ListView listview=null;

    @Override
    public boolean isNeedSession() { return true; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_base_listview_without_line);

        this.listview = findViewById(R.id.listview);

        this.setTitle("商品详情");

        this.listview.setAdapter(new MultiCellAdapter(this.getLayoutInflater()) {
            @Override
            protected Integer[] getLayoutOfRows() {
                // Each index in renderView refers to a position in this array, so any insertion or
                // removal here shifts every later branch.
                return new Integer[]{
                        R.layout.cell_0,//图集
                        R.layout.cell_header,//header Layout
                        R.layout.cell_1,//吊牌1
                        R.layout.cell_1,//吊牌1
                        R.layout.cell_image,//图片
                        R.layout.cell_image,
                        R.layout.cell_image,
                        R.layout.cell_header,//header Layout
                        R.layout.cell_evaluation,//商品评价
                        R.layout.cell_evaluation,
                        R.layout.cell_evaluation,
                        R.layout.cell_header,//header Layout
                        R.layout.cell_two_products,//同类商品
                        R.layout.cell_two_products,
                        R.layout.cell_two_products};
            }
            @Override public void renderView(int i, Object object, View view) {
                // Indices 1, 7 and 11 are the three cell_header rows and receive their section
                // titles; rows 0, 4 to 6 and 12 to 14 stay as inflated.
                if (i == 1)
                {
                    TextView textView = view.findViewById(R.id.title);
                    textView.setText("产品详情");
                } else if (i == 2) {
                    TextView textView = view.findViewById(R.id.tv_name);
                    textView.setText("描述:");
                    TextView textValue= view.findViewById(R.id.tv_value);
                    // The embedded \n breaks the value into two displayed lines.
                    textValue.setText("规格：1*1\n每条100克 超细纤维毛巾；每条35*75cm");
                } else if (i == 3) {
                    TextView textView = view.findViewById(R.id.tv_name);
                    textView.setText("特点:");
                    TextView textValue= view.findViewById(R.id.tv_value);
                    textValue.setText("好用，实惠!");
                } else if(i==7){
                    TextView textView = view.findViewById(R.id.title);
                    textView.setText("商品评价(3)");
                } else if(i==8){
                    TextView textView = view.findViewById(R.id.evaluation);
                    textView.setText("不错哦!");
                } else if(i==9){
                    TextView textView = view.findViewById(R.id.evaluation);
                    textView.setText("很喜欢,没想到这么便宜的毛巾如此之好，太超值了！下次还要多买几包。");
                } else if(i==10){
                    TextView textView = view.findViewById(R.id.evaluation);
                    textView.setText("啥也不说了,\n赞!");
                    // Index 10 is the last review, so its divider is hidden. INVISIBLE keeps the
                    // divider's space, so row height does not change.
                    View lineView = view.findViewById(R.id.line);
                    lineView.setVisibility(View.INVISIBLE);
                } else if(i==11){
                    TextView textView = view.findViewById(R.id.title);
                    textView.setText("同类商品");
                }

            }
        });
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        // A route string and a 24-size icon are passed to the header button, the same way the
        // other screens pass theirs.
        return new HeaderView.MenuButtonInfo(R.raw.share_button, 24.0F, null, "popup://share_method");
    }
}
