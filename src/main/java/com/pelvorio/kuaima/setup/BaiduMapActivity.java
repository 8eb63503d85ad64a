/*
 * Lets the user mark a point on a web map page and returns it to the caller as a "lng,lat" string
 * under the passed-in name. Starting coordinates come from the intent extras. Failing those, they
 * come from the app's location controller once the page has loaded. Taps on the page come back
 * through onPick on the "android" JavaScript bridge and overwrite lng and lat.
 * getJavascriptInterfaces creates js, and onPageFinished uses it.
 */
package com.pelvorio.kuaima.setup;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.webview.BaseJSInterface;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.common.UserWebActivity;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BaiduMapActivity extends UserWebActivity {
    /**
     * name is only passed back in the result; lng and lat stay null until they are known.
     */
    String name = "";
    Double lng = null;
    Double lat = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            if (bundle.containsKey("name")) {
                this.name = bundle.getString("name");
            }
            // Coordinates arrive as strings, and a missing or empty extra leaves the field null.
            if (bundle.containsKey("lng") && !Api.isNullOrEmpty(bundle.getString("lng")))
                lng = Double.parseDouble(bundle.getString("lng"));
            if (bundle.containsKey("lat") && !Api.isNullOrEmpty(bundle.getString("lat")))
                lat = Double.parseDouble(bundle.getString("lat"));
        }
        // The activity closes if checkLocationPermission returns false, or if starting location
        // leaves no location controller.
        if(!checkLocationPermission(true, "")) {
            finish();
            return;
        }
        KuaimaShouyinApplication.theOne.startLocation();
        if(KuaimaShouyinApplication.theOne.locationController == null) {
            finish();
            return;
        }
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.ok, 18, "标注完成");
    }

    @Override
    public boolean onRightMenuClick() {
        // Returns nothing until both coordinates are set, either passed in or picked on the page.
        // %f writes six decimals with a dot in any locale, such as "116.400000,39.900000".
        if(lng != null && lat != null) {
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("value", String.format(Locale.US, "%f,%f", lng, lat));

            finishWithResult(Activity.RESULT_OK, bundle);
        }
        else
            alert("请在地图上点击标记您的位置！");
        return true;
    }

    @Override
    public Map<String, BaseJSInterface> getJavascriptInterfaces(RichWebView webView) {
        Map<String, BaseJSInterface> map = new HashMap<>();
        js = new BaseJSInterface("android", webView) {
            @Override
            @JavascriptInterface
            public void alert(String msg) {
                BaseActivity.s_alert(msg);
            }

            @JavascriptInterface
            public void onPick(String lat, String lng) {
                BaiduMapActivity.this.lng = Double.parseDouble(lng);
                BaiduMapActivity.this.lat = Double.parseDouble(lat);
            }


        };
        map.put("android", js);
        return map;
    }

    BaseJSInterface js = null;
    @Override
    protected void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // The fourth argument to "show" is true only when the caller supplied coordinates.
        if(lng != null && lat != null) {
            js.call("show", lng, lat, 20, true);
        } else {
            if(KuaimaShouyinApplication.theOne.locationController != null) {
                // Storing the current position means OK can return it even if the user never taps
                // the map.
                lng = KuaimaShouyinApplication.theOne.locationController.locationInfo.lng;
                lat = KuaimaShouyinApplication.theOne.locationController.locationInfo.lat;
            }
            js.call("show", lng, lat, 20, false);
        }

    }
}
