/*
 * Plays a camera stream inside a web page. onCreate reads the device, play type, rate, playback
 * range and token from the launching intent, keeping the field defaults for any missing extra.
 * When the page at getURL() finishes loading, onPageFinished calls either window.live or
 * window.playback in the page, passing those values as escaped string literals. The page can call
 * back through the object registered as "host". The custom WebViewClient routes onPageFinished
 * back to the activity, hands app-launch links to the system and cancels loads that hit SSL
 * errors.
 */
package com.pelvorio.kuaima.setup.device;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renmera.store.ui.WebActivity;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.webview.BaseJSInterface;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.comm.ui.webview.WebAppJSInterface;
import com.pelvorio.comm.utils.Config;

import java.util.HashMap;
import java.util.Map;

public class WebCameraActivity extends WebActivity{
    WebAppJSInterface device=null;

    String device_id="";
    /**
     * Any value other than "live" selects playback, which also passes playback_from and
     * playback_to.
     */
    String play_type="live";
    String play_rate="";
    String playback_from="";
    String playback_to="";
    String token="YOUR_ACCESS_TOKEN";

    @Override
    protected boolean shouldShowBanner(BannerView.BANNER_TYPE type){
        // License expiry banners are hidden on this screen, and every other banner type is left to
        // show.
        return (type!=BannerView.BANNER_TYPE.LICENSE_WILL_BE_EXPIRED
                && type!=BannerView.BANNER_TYPE.LICENSE_EXPIRED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            if(extras.containsKey("device_id")){
                device_id=extras.getString("device_id");
            }
            if(extras.containsKey("play_type")){
                play_type=extras.getString("play_type");
            }
            if(extras.containsKey("play_rate")){
                play_rate=extras.getString("play_rate");
            }
            if(extras.containsKey("playback_from")){
                playback_from=extras.getString("playback_from");
            }
            if(extras.containsKey("playback_to")){
                playback_to=extras.getString("playback_to");
            }
            if(extras.containsKey("token")){
                token=extras.getString("token");
            }
        }
    }
    @Override
    public Map<String,BaseJSInterface> getJavascriptInterfaces(final RichWebView webView){
        Map<String,BaseJSInterface> maps=new HashMap<>();
        // The interface object is built once and reused, so repeated calls register the same
        // instance under "host".
        if(device==null){
            device=new WebAppJSInterface("host",webView){
                @JavascriptInterface
                public void finish(final int id){
                    WebCameraActivity.this.finishWithResult(id);
                }
                @Override
                @JavascriptInterface
                public void alert(String info){
                    WebCameraActivity.this.toast(info);
                }
                @JavascriptInterface
                public void confirm(String info){
                    // The user's answer reaches the page asynchronously, by calling its onConfirm
                    // with true or false, not as a return value.
                    WebCameraActivity.this.confirm(info, new MyDialog.IYESNO() {
                        @Override
                        public void yes() {
                            Object[] args={true};
                            call("onConfirm",args);
                        }

                        @Override
                        public void no() {
                            Object[] args={false};
                            call("onConfirm",args);
                        }
                    });
                }
                @Override
                @JavascriptInterface
                public boolean print(String settings){
                    return false;
                }
                @Override
                public void scan(String name){

                }
                @Override
                public boolean back2Root(){
                    return false;
                }

            };
        }
        maps.put("host",device);
        return maps;
    }
    @Override
    public String getURL(){
        return String.format("http://%s/kuaima/ys.html",Config.SERVER_PORT);
    }
    @Override
    protected void onPageFinished(WebView view, String url) {
        super.onPageFinished(view,url);

        // Example: a device_id of "A1" with an empty rate and token gives
        // javascript:window.live('A1','','');
        view.loadUrl(play_type.equals("live")
            ?String.format("javascript:window.live(%s,%s,%s);",jsString(device_id),jsString(play_rate),jsString(token))
            :String.format("javascript:window.playback(%s,%s,%s,%s,%s);",jsString(device_id),jsString(play_rate),jsString(token),jsString(playback_from),jsString(playback_to)));
    }
    private static String jsString(String value){
        String s=String.valueOf(value);
        StringBuilder sb=new StringBuilder(s.length()+2);
        sb.append('\'');
        for(int i=0;i<s.length();i++){
            char c=s.charAt(i);
            if((c>='0'&&c<='9')||(c>='a'&&c<='z')||(c>='A'&&c<='Z')){
                sb.append(c);
            }else{
                sb.append(String.format("\\u%04x",(int)c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }
    @Override
    public WebViewClient getWebViewClient(){
        return new WebViewClient() {
            public boolean parseScheme(String url) {
                // Only URLs containing platformapi/startApp are taken over; everything else
                // returns false and loads in the web view.
                if (url.contains("platformapi/startApp"))
                    return true;
                else if (url.contains("web-other"))
                    return false;
                return false;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (parseScheme(url)) {
                    try {
                        Uri.parse(url);
                        // The link is parsed as an intent URI and limited to BROWSABLE activities,
                        // with its explicit component cleared. A parse or launch failure is
                        // ignored, but true is still returned, so the web view never loads such a
                        // link.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        startActivity(intent);
                    } catch (Exception ex) {}
                    return true;
                }
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view,url);
                // Forwards to the activity so that its onPageFinished, which starts playback, runs
                // while this client is in use.
                WebCameraActivity.this.onPageFinished(view,url);
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load on any certificate error instead of proceeding.
                handler.cancel();
            }
        };
    }
}
