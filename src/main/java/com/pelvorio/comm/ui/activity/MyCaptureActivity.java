/*
 * Barcode capture screen from the journeyapps scanner library, held in portrait orientation. Each
 * time it pauses, it reports this to ShopApplication.updateLastPauseTime, like other pages do.
 */
package com.pelvorio.comm.ui.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.pelvorio.comm.app.ShopApplication;

public class MyCaptureActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 在代码中强制设置为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Records the pause time with this capture screen as the paused page.
        ShopApplication.updateLastPauseTime(this);
    }
}
