/*
 * Hosts a RichWebView inside a fragment. The web view is built once and reloaded on start when it
 * reports that it needs a reload. On resume its script bridge is notified if the application's
 * revision has moved past this fragment's. Back presses go to the web view's own history.
 */
package com.pelvorio.kuaima.common;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.renmera.store.ui.BaseFragment;
import com.pelvorio.comm.ui.webview.IRichWebViewHost;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.main.IRun;

public abstract class WebFragment extends BaseFragment implements IRichWebViewHost, IRun {
    private RichWebView webView = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Because the view is reused across repeated onCreateView calls, the web view is
        // initialised only once; rootView is read after super.onCreateView, which is relied on to
        // assign it.
        if (rootView != null) {
            return rootView;
        }
        super.onCreateView(inflater, container, savedInstanceState);

        webView = (RichWebView) rootView.findViewById(R.id.webbiew);
        if (webView != null) webView.init(this);

        return rootView;
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_web;
    }


    @Override
    public WebViewClient getWebViewClient() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (webView != null && webView.jsInterface != null && webView.isNeedReload()) {
            refresh();
        }
    }

    public void resume1() {

    }

    @Override
    public void refresh() {
        if (webView != null) webView.load();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null && webView.jsInterface != null && webView.jsInterface.isConnected()) {
            // Fires only while frame_revise_id is below the application's host revision ID, for
            // example 3 against 5, and not when the two are equal.
            if (frame_revise_id < KuaimaBaseApplication.theOne.getHostReviseID()) {
                webView.jsInterface.onResume();
            }
        }
    }

    @Override
    public boolean onBackspace() {
        if (webView != null) {
            return webView.back();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts; held-key repeats return false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //按下的如果是BACK，同时没有重复
            if (webView != null) {
                return webView.back();
            }
        }
        return false;
    }

    @Override
    public String getData() {
        return null;
    }

}
