/*
 * Message strip that inflates rl_banner_view and shows or hides it by BANNER_TYPE, with an icon
 * character and a text. showBanner needs the inflated layout to be a ViewGroup whose first two
 * children are TextViews, icon then text.
 */
package com.pelvorio.comm.ui.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvorio.common.R;

public class BannerView extends RelativeLayout {

    public BannerView(Context context) {
        super(context);
        create(context);
    }


    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        create(context);
    }


    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        create(context);
    }
    
    /**
     * The inflated layout is the only child, which is what getChildAt(0) in showBanner relies on.
     */
    private void create(Context context){
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.rl_banner_view, null, false);
        this.addView(v);
    }
    
    public enum BANNER_TYPE{
        NONE,CONNECT_FAILED,LICENSE_WILL_BE_EXPIRED,LICENSE_EXPIRED,NOT_CONFIG,WIFI_NEED_SET_AS_NEVER_CLOSE,DEVICE_OFFLINE,BLIND_SCAN_NOT_VALID
    }
    
    public BANNER_TYPE bannerType = BANNER_TYPE.NONE;
    
    public void showBanner(final BANNER_TYPE bt, final String text, OnClickListener onClickListener){
    	// NONE uses GONE, so the strip takes no space; bannerType is kept for click handlers that
    	// read it later.
    	this.setVisibility(bt == BANNER_TYPE.NONE ? View.GONE : View.VISIBLE);
    	bannerType = bt;
    	ViewGroup layout = (ViewGroup) this.getChildAt(0);
    	TextView cicon = (TextView)layout.getChildAt(0);
    	TextView ctext = (TextView)layout.getChildAt(1);
    	
    	// "X" marks a failed connection, "!" every other type.
    	cicon.setText(bt == BANNER_TYPE.CONNECT_FAILED ? "X" : "!");
    	ctext.setText(text);
    	
    	this.setOnClickListener(onClickListener);
    }
}
