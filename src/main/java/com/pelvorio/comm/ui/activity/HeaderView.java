/*
 * Title bar whose title text and left and right SVGButtons are found by id among its own children
 * and filled from MenuButtonInfo values that an IHeaderDelegate supplies. refreshMenus asks the
 * delegate for both buttons and applies them; a null info, or one with no icon and no text, hides
 * that button. Clicks go to the delegate, and on the right an unhandled click falls back to the
 * stack action in the button's tag.
 */
package com.pelvorio.comm.ui.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvorio.comm.ui.view.SVGButton;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.common.R;

public class HeaderView extends RelativeLayout{

    /**
     * Icon resource, icon width (28 by default), optional text and a tag; a resource id of 0 means
     * no icon.
     */
    public static class MenuButtonInfo {
        private Object tag;
        private String text;
        private int svg_res_id;
        private float svg_width;
        
        public MenuButtonInfo(int resid) {
            svg_res_id = resid;
            svg_width = 28;
            text = null;
            tag = null;
        }

        public MenuButtonInfo(int resid, float width) {
            svg_res_id = resid;
            svg_width = width;
            text = null;
            tag = null;
        }
        
        public MenuButtonInfo(int resid, float width, String atext) {
            svg_res_id = resid;
            svg_width = width;
            text = atext;
            tag = null;
        }

        public MenuButtonInfo(int resid, float width, String atext, Object atag) {
            svg_res_id = resid;
            svg_width = width;
            text = atext;
            tag = atag;
        }

    }
    
    /**
     * Only onRightMenuClick's result is used: false lets the button's tag action run. The result
     * of onLeftMenuClick is ignored.
     */
    public interface IHeaderDelegate {
        MenuButtonInfo getLeftMenu() ;
        MenuButtonInfo getRightMenu() ;
        boolean onLeftMenuClick();
        boolean onRightMenuClick();
    }
    

    /**
     * May be null; the menus then come back null and are hidden, and clicks do nothing.
     */
    IHeaderDelegate delegate;

    /**
     * The constructors inflate nothing, so the title and buttons must come from the layout that
     * holds this view; each setter does nothing or returns false when its id is missing.
     */
    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setDelegate(IHeaderDelegate delegate) {
        this.delegate = delegate;
    }
    
    public void refreshMenus() {
        refreshLeftMenu();
        refreshRightMenu();
    }
    
    public void setTitle(CharSequence title) {
        TextView sb = (TextView) this.findViewById(R.id.header_title);
        if (sb != null)
            sb.setText(title);
    }
    
    /**
     * Returns true only when the button exists and is shown; MenuButtonInfo(0, 28, "") hides it
     * and returns false.
     */
    public boolean setLeftMenu(MenuButtonInfo btn) {
        SVGButton sb = (SVGButton) this.findViewById(R.id.header_left);
        
        if (sb == null)
            return false;
        
        if (btn == null || (btn.svg_res_id == 0 && Api.isNullOrEmpty(btn.text))) {
            sb.setVisibility(View.GONE);
            return false;
        }
        
        sb.setImageRawResource(btn.svg_res_id, btn.svg_width);
        sb.setText(btn.text);
        sb.setTag(btn.tag);
        sb.setVisibility(View.VISIBLE);
        sb.setOnClickListener((new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate == null)
                    return;
                delegate.onLeftMenuClick();
            }
        }));

        return true;
    }

    public boolean setRightMenu(MenuButtonInfo btn) {
        SVGButton sb = (SVGButton) this.findViewById(R.id.header_right);
        
        if (sb == null)
            return false;
        
        if (btn == null || (btn.svg_res_id == 0 && Api.isNullOrEmpty(btn.text))) {
            sb.setVisibility(View.GONE);
            return false;
        }
                
        sb.setImageRawResource(btn.svg_res_id, btn.svg_width);
        sb.setText(btn.text);
        sb.setTag(btn.tag);
        sb.setVisibility(View.VISIBLE);
        sb.setOnClickListener((new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fallback needs the context to be an IStackActivity and a non-null tag;
                // doAction then briefly disables the button.
                if (delegate == null)
                    return;
                // A menu the delegate leaves unhandled runs the action in its tag.
                if (!delegate.onRightMenuClick() && v.getTag() != null && getContext() instanceof IStackActivity)
                    ((IStackActivity) getContext()).getStack().doAction(v, (IStackActivity) getContext());
            }
        }));

        return true;
    }
    
    /**
     * Both refreshes re-read the delegate, so call refreshMenus after its answers change.
     */
    protected void refreshLeftMenu() {
        setLeftMenu(getLeftMenu());
    }

    protected void refreshRightMenu() {
        setRightMenu(getRightMenu());
    }

    private MenuButtonInfo getLeftMenu() {
        if (delegate == null)
            return null;
        
        return delegate.getLeftMenu();

    }
    
    private MenuButtonInfo getRightMenu() {
        if (delegate == null)
            return null;
        
        return delegate.getRightMenu();

    }
}
