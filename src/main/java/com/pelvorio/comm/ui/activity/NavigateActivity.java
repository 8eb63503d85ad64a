/*
 * Stack-hosted activity that wires an optional header bar and banner found in the layout. It
 * serves as the header's delegate for title, left and right menus and their clicks. The left menu
 * is a back button labelled with the previous page's title, and clicking it runs onBackspace.
 * Helpers show a tip strip with an optional button, show and hide the soft keyboard after a delay,
 * and open an options popup whose chosen tag is handed to a waiter.
 */
package com.pelvorio.comm.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.window.OptionsPopupWindow;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.common.R;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public class NavigateActivity extends StackActivity
        implements
        HeaderView.IHeaderDelegate
        {

    /**
     * Both stay null until setContentView finds them, and each header and banner method checks for
     * null, so layouts without these views still work.
     */
    private HeaderView header = null;
    private BannerView banner = null;

    /**
     * Does nothing if the layout has no tip strip. A null argument hides its part. For example,
     * tip null with btnText "Retry" keeps the strip visible, hides the icon and text, and shows
     * the button. If both are null the whole strip is hidden.
     */
    public void showTip(String tip, String btnText)
    {
        if (findViewById(R.id.ll_tip) == null)
            return;
        set(R.id.tv_tip, tip);
        findViewById(R.id.ll_tip).setVisibility( (tip == null && btnText == null) ? View.GONE : View.VISIBLE);
        findViewById(R.id.svg_tip).setVisibility(tip == null ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_tip).setVisibility(tip == null ? View.GONE : View.VISIBLE);
        set(R.id.tv_tip_btn, btnText);
        findViewById(R.id.tv_tip_btn).setVisibility( (btnText == null) ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_tip_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTip();
            }
        });
    }

    protected  boolean shouldShowBanner(BannerView.BANNER_TYPE type) {
        // Licence-expiry banners are shown only to admins. Every other type, and admins, fall
        // through to the inherited rule.
        if ((type == BannerView.BANNER_TYPE.LICENSE_WILL_BE_EXPIRED
                || type == BannerView.BANNER_TYPE.LICENSE_EXPIRED)
                ) {
            if (!ShopApplication.theOne.is_admin) {
                return false;
            }
        }
        return super.shouldShowBanner(type);
    }

    protected void showKeyboard(final EditText et, final boolean select_all)
    {
        // Runs 300 ms later, optionally selecting all text first. It toggles the soft input
        // instead of forcing it open, so if the keyboard is already up this may close it.
        MainThread.runDelay(this, new Runnable() {
            @Override
            public void run() {
                if (select_all) {
                    et.selectAll();
                }
                InputMethodManager m = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 300);
    }
    protected void hideKeyBoard(final View edit_view) {
        // Posted with zero delay, so hiding happens on a later main-thread pass. It runs only if
        // the input method reports it is active.
        MainThread.runDelay(this, new Runnable() {
            @Override
            public void run() {
                InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (m.isActive())
                    m.hideSoftInputFromWindow(edit_view.getWindowToken(), 0);  // 软键盘隐藏
            }
        }, 0);

    }

    /**
     * The header and banner can only be looked up after the layout is inflated. A title set before
     * this call reaches the header only through refreshHeader or a later setTitle.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        this.header = (HeaderView) findViewById(R.id.header);
        if (this.header != null) {
            this.header.setDelegate(this);
        }

        banner  = (BannerView) findViewById(R.id.banner);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (this.header != null)
            this.header.setTitle(title);
    }


    ////////////////////////////////////////////////
    // HeaderView.IHeaderDelegate
    public void refreshHeader()
    {
        // Pushes the current title and both menus into the header. The banner is then updated only
        // if the layout has one.
        if (this.header != null) {
            this.header.setTitle(getTitle());
            this.header.refreshMenus();
        }
        
        if (banner == null) return;
        
        updateBanner(banner);
    }
    
    public void refreshLeftMenu()
    {
        if (this.header == null)
            return;
        this.header.refreshLeftMenu();
    }
    public void refreshRightMenu()
    {
        if (this.header == null)
            return;
        this.header.refreshRightMenu();
    }
    public boolean setLeftMenu(HeaderView.MenuButtonInfo btn)
    {
        if (this.header == null)
            return false;
        return this.header.setLeftMenu(btn);
    }
    public boolean setRightMenu(HeaderView.MenuButtonInfo btn) {
        if (this.header == null)
            return false;
        return this.header.setRightMenu(btn);
    }
    /**
     * Returns null when there is no stack or no history page, so no back button is offered on the
     * first page. Otherwise the label is the title of the most recent history page.
     */
    public HeaderView.MenuButtonInfo getLeftMenu()
    {
        ActivityStack stack = getStack();
        if (stack == null)
            return null;
        if (stack.historyPages.size() == 0)
            return null;
        return new HeaderView.MenuButtonInfo(R.raw.fanhui, 25, stack.historyPages.get(stack.historyPages.size() - 1).getTitle().toString(), null);
    }
    public boolean onLeftMenuClick()
    {
        return onBackspace();
    }
    public boolean onRightMenuClick()
    {
        return false;
    }


    /**
     * The menu list travels to the popup in a bundle under the key "menus". A click on a view
     * without a tag is ignored. Otherwise the popup is dismissed at once, and the tag string
     * reaches the caller's waiter about 200 ms later through Waiter.
     */
    public  boolean createOptionsMenu(final ArrayList<OptionsPopupWindow.MenuInfo> menus, final Waiter.IWaitListener<String> waiter) {
        Bundle options = new Bundle();
        options.putParcelableArrayList("menus", menus);
        OptionsPopupWindow popupWindow = new OptionsPopupWindow(this, options) {
            public void onClick(View v) {
                if (v.getTag() == null) return;
                final String tag = v.getTag().toString();
                new Waiter().startWait(200, new Waiter.IWaitListener() {
                    @Override
                    public void onResult(Object data) {
                        waiter.onResult(tag);
                    }
                }, NavigateActivity.this);
                dismiss();
            }
            public void onDismiss() {
            }
        };
        popupWindow(popupWindow);

        return true;
    }

    /**
     * Each row must be {String, Integer, String} in the order the MenuInfo constructor takes them.
     * A shorter row or a wrong type throws during the cast.
     */
    public boolean createOptionsMenu(Object[][] ops, Waiter.IWaitListener<String> waiter) {
        ArrayList<OptionsPopupWindow.MenuInfo> menus = new ArrayList<>();
        for (Object[] op : ops)
            menus.add(new OptionsPopupWindow.MenuInfo( (String)op[0], (int)op[1], (String)op[2]));
        return createOptionsMenu(menus, waiter);
    }

    public boolean isScanning() {
        return false;
    }


    public boolean onPerform(String cmd)
    {
        return false;
    }
}
