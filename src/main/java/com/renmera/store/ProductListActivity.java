/*
 * Shows a product list screen with eight identical product cells whose content comes entirely from
 * their layout. The right header button carries the cart route.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;

public class ProductListActivity extends NavigateActivity {
    @Override
    public boolean isNeedSession() { return true;}

    ListView listview=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_base_listview_without_line);

        this.listview = this.findViewById(R.id.listview);

        this.setTitle("耗材专区");

        this.listview.setAdapter(new MultiCellAdapter(this.getLayoutInflater()) {
            @Override
            protected Integer[] getLayoutOfRows() {
                // The list always has exactly eight rows, because this array length is the row
                // count.
                return new Integer[]{
                        R.layout.cell_product_h,//商品
                        R.layout.cell_product_h,
                        R.layout.cell_product_h,
                        R.layout.cell_product_h,
                        R.layout.cell_product_h,
                        R.layout.cell_product_h,
                        R.layout.cell_product_h,
                        R.layout.cell_product_h};
            }
            @Override
            public void renderView(int i, Object object, View view) {

            }
        });

    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        // This is the same cart button, route and size that the home screen uses.
        return new HeaderView.MenuButtonInfo(R.raw.cart, 30.0F, null, "buy_cart");
    }
}
