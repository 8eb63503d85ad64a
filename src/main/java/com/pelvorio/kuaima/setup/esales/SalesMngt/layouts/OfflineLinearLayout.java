/*
 * Builds the rows for the in-shop promotion page and supplies its title. The rows are a separator,
 * one row per category-1 promotion and a closing add row. Each row is an Object[] holding a layout
 * id at index 0, a key at index 1 and an optional argument at index 2, the shape
 * SalesManagementAdapter.renderView reads.
 */
package com.pelvorio.kuaima.setup.esales.SalesMngt.layouts;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OfflineLinearLayout extends SalesSetupLinearLayout {
    public OfflineLinearLayout(Context context) {
        super(context);
    }

    public OfflineLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OfflineLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    Object[] getRows() {
        ArrayList list=new ArrayList();
        // Category 1 is the same category the adapter counts for offline_promotions. With no
        // promotions, only the separator and the add row remain.
        List<Map<String,Object>> promotions= KuaimaBaseApplication.theOne.getPromotions(1);
            list.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "店内促销"});
            for (Map p : promotions) {
                // The promt_id stored at index 2 is cast with (int) in renderView, so it must be
                // an Integer there; a Long or a null would throw.
                list.add(new Object[]{R.layout.cell_image_title_info_value_access, "in_shop_promotion", p.get("promt_id")});
            }
            list.add(new Object[]{R.layout.cell_image_label_value, "add_offline_promotion"});
        return list.toArray();
    }

    @Override
    public String getTitle(){
        return "店内促销";
    }
}
