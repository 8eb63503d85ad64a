/*
 * Reuses all the promotion editing logic of PromotionActivity but inflates the discount layout
 * instead.
 */
package com.pelvorio.kuaima.setup.esales.promotion;

import com.pelvorio.kuaima.R;

public class PromotionDiscountActivity extends PromotionActivity {
    @Override
    protected int getActivityLayout() {
        return R.layout.activity_promotion_discount;
    }
}
