/*
 * Builds the home screen as a list of fixed cell layouts: a banner row, a functions row and eight
 * two-product rows. The rows are left exactly as their layouts inflate them. The header gets a
 * left button with a popup route and a right cart button.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;

/**
 * 首页
 */
public class MainActivity extends NavigateActivity {
    @Override
    public boolean isNeedSession() {return true; }

    ListView listview=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);

        this.listview = this.findViewById(R.id.listview);

        // With no listview in the layout, setup stops here and no adapter is attached.
        if(this.listview == null) return;

        this.listview.setAdapter(new MultiCellAdapter(getLayoutInflater()) {
            @Override
            protected Integer[] getLayoutOfRows() {
                // Ten rows, always in this order; the list shows exactly this many cells.
                return new Integer[]{
                        R.layout.cell_main_banner,      //轮播图
                        R.layout.cell_main_functions,   //功能列表
                        R.layout.cell_two_products,
                        R.layout.cell_two_products,
                        R.layout.cell_two_products,
                        R.layout.cell_two_products,
                        R.layout.cell_two_products,
                        R.layout.cell_two_products,
                        R.layout.cell_two_products,
                        R.layout.cell_two_products
                };
            }
            @Override
            public void renderView(int i, Object object, View view) {

            }
        });


    }

    public HeaderView.MenuButtonInfo onCreateLeftMenu() {
        // The route string is handed to the header button, together with the icon resource and its
        // size of 30.
        return new HeaderView.MenuButtonInfo(R.raw.wo, 30.0F, null, "popup://login_method");
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.cart, 30.0F, null, "buy_cart");
    }
}
