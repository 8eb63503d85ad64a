/*
 * Builds the rows for the other-settings page: online delivery fee fields and the sharing link
 * fields, under two separators. All of them are gated on bit 0 of the e-commerce type.
 */
package com.pelvorio.kuaima.setup.esales.SalesMngt.layouts;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.ArrayList;

public class OthersLinearLayout extends SalesSetupLinearLayout{
    public OthersLinearLayout(Context context) {
        super(context);
    }

    public OthersLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OthersLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    Object[] getRows() {
        ArrayList list=new ArrayList();
        // This is the same bit-0 test as the online page. When the bit is clear, the page returns
        // an empty array rather than any rows.
        if((KuaimaBaseApplication.theOne.getECommerceType(0)&1)!=0) {
            list.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "线上邮费/配送费"});

            // The adapter turns the post_fee and post_free_limit rows into numeric, single-line
            // input targets tagged with REQUEST_EDIT.
            list.add(new Object[]{R.layout.cell_label_value_access,"post_fee"});

            list.add(new Object[]{R.layout.cell_label_value_access,"post_free_limit"});

            list.add(new Object[]{R.layout.cell_sep_title_sub, "sep", "线上销售链接"});

            // The adapter only sets an image for share_logo and builds no input URL, so this row's
            // tag stays the plain key.
            list.add(new Object[]{R.layout.cell_label_image_access,"share_logo"});
            list.add(new Object[]{R.layout.cell_label_value_access,"share_title"});
            // Unlike share_title, share_content's input URL omits the single flag.
            list.add(new Object[]{R.layout.cell_label_value_access,"share_content"});
        }

        return list.toArray();
    }

    @Override
    public String getTitle(){
        return "其它设置";
    }
}
