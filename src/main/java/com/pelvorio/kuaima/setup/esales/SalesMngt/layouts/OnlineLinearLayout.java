/*
 * Builds the rows for the online (WeChat) promotion page. The rows are a separator, one row per
 * category-2 promotion and an add row, in the same {layout, key, argument} row shape as the other
 * sales setup layouts. All of them appear only when bit 0 of the e-commerce type is set.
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

public class OnlineLinearLayout extends SalesSetupLinearLayout{
    @Override
    Object[] getRows() {
        ArrayList list=new ArrayList();
        // Only the lowest bit is tested. For example, type 3 or 1 shows the rows, while type 2 or
        // 0 leaves the list empty and the page shows nothing.
        if((KuaimaBaseApplication.theOne.getECommerceType(0)&1)!=0){
            // Category 2 matches the cate=2 target the adapter links for online_promotions.
            List<Map<String,Object>> promotions= KuaimaBaseApplication.theOne.getPromotions(2);
                list.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "微信营销"});
                for (Map p : promotions) {
                    // Like in_shop_promotion, this row carries the promotion id for renderView to
                    // look up. Only the icon chosen there differs.
                    list.add(new Object[]{R.layout.cell_image_title_info_value_access, "wechat_promotion", p.get("promt_id")});
                }
                list.add(new Object[]{R.layout.cell_image_label_value, "add_online_promotion"});
        }

        return list.toArray();
    }
    public OnlineLinearLayout(Context context) {
        super(context);
    }

    public OnlineLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getTitle(){
        return "网络营销";
    }
}
