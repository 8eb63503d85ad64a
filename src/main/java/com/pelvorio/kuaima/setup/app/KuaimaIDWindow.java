/*
 * Popup that shows the app_uid of KuaimaShouyinApplication.theOne as a QR code. The constructor
 * inflates popup_kuaima_id through the base window, and onCreateContentView then renders the code
 * into iv_barcode; onDismiss does nothing.
 */
package com.pelvorio.kuaima.setup.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

public class KuaimaIDWindow extends BasePopupWindow {

    public KuaimaIDWindow(StackActivity presentActivity, Bundle params) {
        super(presentActivity, R.layout.popup_kuaima_id, params);
    }

    @Override
    protected void onCreateContentView(View layout) {
        ImageView imageView = (ImageView) layout.findViewById(R.id.iv_barcode);
        // Width and height are both 150 dp converted to pixels for the device's density, so the
        // code is square.
        Bitmap bitmap = Api.createZxingqrCode(KuaimaShouyinApplication.theOne.app_uid, Api.dp2px(context, 150), Api.dp2px(context, 150));
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onDismiss() {
    }
}
