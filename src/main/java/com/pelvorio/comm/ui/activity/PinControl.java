/*
 * Four-digit PIN pad drawn over a view, used to unlock, check, create, change or clear a PIN. show
 * inflates the pad into the target view's parent and wires the digit, delete and cancel buttons.
 * Each digit press adds to strInputted, and the fourth digit triggers check, which either moves
 * the flow forward in onOK or resets the entry in onFailed. Create and update flows span several
 * entries using firstInputted and checked. cancelPin reports the result to the subclass through
 * onComplete and removes the pad.
 */
package com.pelvorio.comm.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.pelvorio.common.R;

@SuppressWarnings({"ResultOfMethodCallIgnored", "FieldCanBeLocal", "UnusedAssignment", "Convert2Lambda", "SwitchStatementWithoutDefaultBranch", "SpellCheckingInspection"})
public abstract class PinControl {
    // The context and the parent of aboveOf are taken from the view passed to show. pinView is
    // non-null exactly while the pad is attached.
    Context context = null;
    View pinView = null;
    View aboveOf = null;
    TextView title = null;
    Bitmap bmp = null;

    CHECK_TYPE  check_type = CHECK_TYPE.CT_NONE;
    // Only used to show how many tries remain. With a limit of 4, the first wrong entry shows 3.
    private int wrongTimes = 0;
    private int wrongTimesLimit = 4;
    // In create and update flows, holds the first entry of the new PIN so the repeat entry can be
    // compared against it. It is reset to null on any failure or on close.
    private String  firstInputted = null; // 在创建和更新密码时使用
    private String  strInputted = "";

    public enum CHECK_TYPE 
    {
        CT_NONE,
        CT_LOCK,
        CT_CHECK_PIN,
        CT_CREATE_PIN,
        CT_UPDATE_PIN,
        CT_CLEAR_PIN
    };

    // Subclasses verify an entered PIN here. It is called for every mode except create, and in
    // update mode only for the old PIN.
    protected abstract boolean checkPin(String strInputted);
    // Called exactly once per close, with the mode at that moment, whether it succeeded, and the
    // last digits entered. This call happens before the state is reset.
    protected abstract void onComplete(CHECK_TYPE check_type, boolean ok, String strInputted);



    void setTitle(String strTitle)
    {
        title = (TextView) pinView.findViewById(R.id.pass_atv1);
        title.setText(strTitle);
    }

    public void show(View view, final CHECK_TYPE check_type)
    {
        aboveOf = view;
        context = aboveOf.getContext();
        if (pinView == null) {
            // The pad is inflated only when none is attached, choosing the landscape layout by
            // current orientation. It is added to aboveOf's parent, so aboveOf must already have a
            // ViewGroup parent.
            int resId= context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? R.layout.password_land : R.layout.password;
            pinView = LayoutInflater.from(context).inflate(resId, (ViewGroup) view, false);
            ((ViewGroup) aboveOf.getParent()).addView(pinView);
        }
        if (check_type == CHECK_TYPE.CT_CREATE_PIN)
            setTitle("创建密码");
        else if (check_type == CHECK_TYPE.CT_UPDATE_PIN)
            setTitle("请输入老密码");
        else
            setTitle("请输入密码");
        this.check_type = check_type;

        Button button;
        button = (Button) pinView.findViewById(R.id.cancel_check);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPin(false);
            }
        });

        button = (Button) pinView.findViewById(R.id.delete_pin);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePin();
            }
        });

        button = (Button) pinView.findViewById(R.id.forgot_pin);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPin();
            }
        });
        int[] btn_ids = new int[] {
                R.id.pass_b0,   R.id.pass_b1,   R.id.pass_b2,   R.id.pass_b3,   R.id.pass_b4,
                R.id.pass_b5,   R.id.pass_b6,   R.id.pass_b7,   R.id.pass_b8,   R.id.pass_b9,
        };
        for (int i = 0; i < btn_ids.length; ++ i) {
            button = (Button) pinView.findViewById(btn_ids[i]);
            // The tag carries the digit value, so button i appends the digit i.
            button.setTag( Integer.valueOf ( i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPress( (Button) v, ((Integer)v.getTag()).intValue());
                }
            });
        }
        refresh();
    }

    // A success hands off to onOK. A failure refreshes the dots, shakes all four, then lets
    // onFailed set the error title and clear the entry.
    private void check() {
        if (isPinOK()) {
            onOK();
        } else {
            refresh();
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake_x);
            int[] ids = new int[] {R.id.mima_b1, R.id.mima_b2, R.id.mima_b3, R.id.mima_b4};
            for (int i = 0; i < ids.length; ++ i) {
                Button b = (Button) pinView.findViewById(ids[i]);
                b.startAnimation(animation);
            }
            onFailed();
        }
    }

    private void onPress(Button btn, int i) {
        // Presses after four digits are ignored until the entry is cleared. The dot refresh runs
        // before the length check so the fourth dot is drawn.
        if (strInputted.length() >= 4) return;
        strInputted += String.format("%d", i);
        refresh();
        if (strInputted.length() < 4) {
            return;
        }
        // 当长度达到4时，自动检查密码
        final Handler h = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        check();
                    }
                });
            }
        }).start();
    }

    private void refresh()
    {
        int[] ids = new int[] {R.id.mima_b1, R.id.mima_b2, R.id.mima_b3, R.id.mima_b4};
        int k;
        Button b;

        if (pinView == null) return;

        for (k = 0; k < ids.length; ++ k) {
            b = (Button) pinView.findViewById(ids[k]);
            // Dot k is filled when more than k digits are entered. For example, "27" fills the
            // first two of the four dots.
            b.setBackgroundResource( strInputted.length() > k ? R.drawable.text_button2 : R.drawable.text_button1);
        }
        b = (Button) pinView.findViewById(R.id.forgot_pin );
        b.setVisibility(View.GONE);
        b = (Button) pinView.findViewById(R.id.cancel_check);
        // Cancel is offered only before any digit is typed, and never in lock mode, so the lock
        // screen can't be dismissed without the PIN.
        b.setVisibility(strInputted.isEmpty() && this.check_type != CHECK_TYPE.CT_LOCK ? View.VISIBLE : View.GONE);
        b = (Button) pinView.findViewById(R.id.delete_pin  );
        b.setVisibility(!strInputted.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void cancelPin(boolean success)
    {
        // The callback runs even if no pad is attached. The reset below happens only when one is.
        onComplete(this.check_type, success, strInputted);
        if (pinView != null) {
            this.check_type = CHECK_TYPE.CT_NONE;
            ((ViewGroup) aboveOf.getParent()).removeView(pinView);
            pinView = null;
            firstInputted = null;
            strInputted = "";
            wrongTimes = 0;
            checked = false;
        }
    }

    private void deletePin()
    {
        if (strInputted.length() > 0) {
            strInputted = strInputted.substring(0, strInputted.length() - 1);
            refresh();
        }
    }

    boolean checked = false;
    // Create mode accepts the first entry and then requires the repeat to match. Update mode
    // checks the old PIN until checked is set, then behaves like create for the new PIN. All other
    // modes defer to checkPin and mark checked on success.
    private boolean isPinOK()
    {
        if (this.check_type == CHECK_TYPE.CT_CREATE_PIN) {
            if (firstInputted == null) return true;
            return firstInputted.equals(strInputted);
        } else if (this.check_type == CHECK_TYPE.CT_UPDATE_PIN) {
            if (!checked) {
                if (checkPin(strInputted)) {
                    return true;
                }
            } else {
                if (firstInputted == null) return true;
                return firstInputted.equals(strInputted);
            }
            return false;
        } else {
            if (checkPin(strInputted)) {
                checked = true;
                return true;
            }
            return false;
        }
    }

    // Update mode walks through three entries: the old PIN, which sets checked; the new PIN, which
    // stores firstInputted; and the repeat, which closes with success. Create mode needs two
    // entries. Lock, check and clear modes close on the first success.
    private void onOK()
    {
        wrongTimes = 0;
        if (this.check_type == CHECK_TYPE.CT_LOCK) {
            cancelPin(true);
            return;
        }

        if (this.check_type == CHECK_TYPE.CT_CHECK_PIN) {
            cancelPin(true);
            return;
        } else if (this.check_type == CHECK_TYPE.CT_CREATE_PIN) {
            if (firstInputted == null) {
                firstInputted = strInputted;
                setTitle("请再输入一次");
                strInputted = "";
                refresh();
                return;
            }
            cancelPin(true);
            return;
        } else if (this.check_type == CHECK_TYPE.CT_UPDATE_PIN) {
            if (!checked) {
                checked = true;
                strInputted = "";
                setTitle("请输入新的密码");
                refresh();
                return;
            }
            if (firstInputted == null) {
                firstInputted = strInputted;
                strInputted = "";
                setTitle("请再输入一次新密码");
                refresh();
                return;
            }
            cancelPin(true);
            return;
        } else if (this.check_type == CHECK_TYPE.CT_CLEAR_PIN) {
            cancelPin(true);
            return;
        }
    }

    private void onFailed() {
        // Only wrong-PIN failures count toward wrongTimes. A mismatch on the repeat entry does
        // not. Clearing firstInputted sends create and update flows back to the first new-PIN
        // entry, while update mode keeps checked so the old PIN isn't asked for again.
        if (this.check_type == CHECK_TYPE.CT_CREATE_PIN) {
            setTitle("两次输入不一致，请重输!");
        } else if (this.check_type == CHECK_TYPE.CT_UPDATE_PIN) {
            if (!checked) {
                wrongTimes ++;
                setTitle(String.format("密码错误，请重试!(最多%d次)", wrongTimesLimit - wrongTimes));
            } else {
                setTitle("两次输入不一致，请重输!");
            }
        } else {
            wrongTimes++;
            setTitle(String.format("密码错误，请重试!(最多%d次)", wrongTimesLimit - wrongTimes));
        }
        firstInputted = null;
        strInputted = "";
        refresh();
    }

    private void forgotPin() {
    }
}
