/*
 * Base for popups that dim the screen with an overlay view, the block, added into a ViewGroup the
 * caller supplies. The constructor inflates the layout through the overridable createContentView,
 * hands it to the subclass's onCreateContentView, and installs it as the content view.
 * showAtLocation keeps the content in the PopupWindow and shows it over a fading black block. show
 * instead places the content view inside the block itself. Both paths rely on the block field:
 * dismiss returns early when it is null, so a popup that was never shown this way, or was already
 * dismissed, does nothing.
 */
package com.pelvorio.comm.ui.window;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.pelvorio.comm.ui.activity.StackActivity;

public abstract class BasePopupWindow extends PopupWindow implements View.OnClickListener {
    protected StackActivity context;
    protected Bundle bundle;

    /**
     * Overlay created by show or showAtLocation and cleared by dismiss; null means the popup is
     * not currently shown through either path.
     */
    private View block;

    /**
     * 点击遮罩时是否允许关闭pop
     */
    public boolean dissable = true;

    /**
     * Called from inside the base constructor, after inflation but before the view is set, so
     * fields that a subclass constructor assigns are still unset here; context and bundle are
     * already set.
     */
    protected abstract void onCreateContentView(View view);

    public abstract void onDismiss();

    public BasePopupWindow(StackActivity context, int layout_id, Bundle bundle) {
        super(context);
        this.bundle = bundle;
        this.context = context;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable(null, ""));
        // Runs on PopupWindow dismissal, including the super.dismiss() in dismiss(). By then block
        // has been nulled, so this 380 ms fade only acts when the window closed some other way;
        // the subclass onDismiss still runs.
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                showBlock(block, false, 380);
                BasePopupWindow.this.onDismiss();
            }
        });

        // Subclasses fill the view before it becomes the content. Clicks on the content background
        // reach onClick.
        View contentView = createContentView(context, layout_id);
        onCreateContentView(contentView);
        contentView.setOnClickListener(this);
        setContentView(contentView);
    }

    /**
     * Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException where
     * the result is used.
     */
    @SuppressWarnings("unchecked")
    public <T extends StackActivity> T getActivity() {
        return (T) context;
    }

    protected View createContentView(Context context, int layout_id) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so layout params on the layout's root element are not applied.
        View popView = inflater.inflate(layout_id, null);
        return popView;
    }

    /**
     * Fades the block out over 100 ms (it detaches itself when the fade ends) and clears the
     * field, so a second call returns at once. Then asks the activity to dismiss and closes the
     * PopupWindow.
     */
    public void dismiss() {
        if (block == null) {
            return;
        }
        showBlock(block, false, 100);
        block = null;
        getActivity().dismiss();
        super.dismiss();
    }

    /**
     * Detaches a view so it can be added to another parent; does nothing for null or for a view
     * without a ViewGroup parent.
     */
    public static void removeView(View view) {
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view.getParent();
            vp.removeView(view);
        }
    }

    /**
     * Fades the overlay between alpha 0 and 0.5; fill-after keeps the end alpha instead of
     * snapping back. On hide, the block is detached from its parent once the fade ends.
     */
    private static void showBlock(final View block, boolean show, int duration) {
        if (block == null) return;
        if (show) {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 0.5f);
            animation.setDuration(duration);
            animation.setFillAfter(true);
            block.startAnimation(animation);
        } else {
            AlphaAnimation animation = new AlphaAnimation(0.5f, 0.0f);
            animation.setDuration(duration);
            animation.setFillAfter(true);
            block.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    removeView(block);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * 在遮罩层上显示PopupWindow
     * @param rootView 主窗口显示view
     * @param gravity  显示方向
     * @param y 参数无效，始终为0
     */
    @Override
    public void showAtLocation(View rootView, int gravity, int x, int y) {
        // rootView must be a ViewGroup or the cast below throws. The block is opaque black, and
        // the 0 to 0.5 fade turns it into a half-transparent dimmer.
        block = new RelativeLayout(context);
        block.setBackgroundColor(0xFF000000);
        ((ViewGroup) rootView).addView(block);
        block.setClickable(true);
        block.setFocusable(true);
        block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BasePopupWindow.this.dismiss();
            }
        });
        showBlock(block, true, 380);
        // Anchored to the new block rather than to rootView.
        super.showAtLocation(block, gravity, x, 0);
    }

    public void showAtBottom(View parent) {
        show(parent, Gravity.BOTTOM, true);
    }

    public void showAtCenter(View parent) {
        show(parent, Gravity.CENTER_VERTICAL, true);
    }

    /**
     * Unlike showAtLocation, this never shows the PopupWindow itself. The content view becomes a
     * child of the block, which appears at once with no fade; its own 0x88 alpha gives the dim.
     */
    public void show(View parent, int where, boolean dissable) {
        block = new RelativeLayout(context);
        block.setBackgroundColor(0x88000000);
        ((ViewGroup) parent).addView(block);
        block.setClickable(true);
        block.setFocusable(true);
        this.dissable = dissable;
        // With dissable false the overlay still takes touches, but a click on it does not dismiss.
        if (dissable) {
            block.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BasePopupWindow.this.dismiss();
                }
            });
        }
        RelativeLayout layout = (RelativeLayout) block;
        // Used as the RelativeLayout's child gravity; e.g. Gravity.BOTTOM from showAtBottom pins
        // the content to the bottom edge.
        layout.setGravity(where);
        // A view can have only one parent, so the content is detached from any earlier host before
        // it is added here.
        removeView(this.getContentView());
        layout.addView(this.getContentView(), getContentViewLayout());
    }

    /**
     * Override to change how the content sits in the block; by default it spans the width and
     * wraps its height.
     */
    protected RelativeLayout.LayoutParams getContentViewLayout() {
        return new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 显示的元素点击事件回调，默认无实现
     *
     * @return 默认返回false
     */
    public boolean onSelect(View view) {
        return false;
    }

    /**
     * Empty by default. The content view and the option buttons register this as their click
     * listener, so subclasses override it to react.
     */
    @Override
    public void onClick(View view) {
    }
}
