/*
 * Base list activity that keeps a static pointer to the page currently shown. It restarts the
 * shared session whenever the page is created or started with no live connection. Network calls go
 * through ShopApplication.theOne.session, with this page as the default context. Static refresh
 * and refreshImage let other code redraw whichever page is current on the main thread. ConfirmExit
 * shows a non-cancelable yes/no dialog that can finish the page or the whole app.
 */
package com.pelvorio.comm.ui.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.app.ui;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.utils.IHandler;

public class MyListActivity extends ListActivity {
    protected final int REQUEST_SCAN = 1;
    /**
     * Set in onCreate and onStart, and cleared in finish and onDestroy only if it still points to
     * this page, so a newer page's value is kept.
     */
    public static MyListActivity theCurrentActivity = null; // 当前已显示的page
    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theCurrentActivity = this;
        // The live check is repeated in onStart, so a page coming back from the background also
        // starts the session again if the connection dropped.
        if (ShopApplication.theOne.session.isConnectionAlive()) {
            ;
        } else {
            ShopApplication.theOne.session.start();
        }
    }
    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    protected void onStart() {
        super.onStart();
        theCurrentActivity = this;
        if (ShopApplication.theOne.session.isConnectionAlive()) {
            ;
        } else {
            ShopApplication.theOne.session.start();
        }
    }

    protected void Goto(Class<?> pageClass, boolean bFinishCurrent, Bundle bundle, int requestCode)
    {
        ui.Goto(this, pageClass, bFinishCurrent, bundle, requestCode);
    }

    /**
     * Public entry point for delivering a result. It returns whatever onRequest decides, so
     * subclasses control the handled flag.
     */
    public boolean postRequest(int requestCode, int resultCode, Object data)
    {
        return onRequest(requestCode, resultCode, data);
    }
    /**
     * Default handling ignores the codes and data and only posts a full redraw, onRefresh with an
     * empty message, to the main thread. It reports false, meaning not handled.
     */
    protected boolean onRequest(int requestCode, int resultCode, Object data)
    {
        MainThread.run(this, new Runnable() {
            @Override
            public void run() {
                onRefresh("");
            }
        });
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (theCurrentActivity == this) {
            theCurrentActivity = null;
        }
    }

    /**
     * The two-argument forms bind this page as the context. The overloads taking a Context let
     * callers pass another one. get goes to session.get and post goes to session.rpc.
     */
    protected boolean get(int method, int tag, String url, IHandler found_it)
    {
        return ShopApplication.theOne.session.get(method, tag, url, found_it, this);
    }

    protected boolean post(int method, int tag, String json, IHandler found_it)
    {
        return ShopApplication.theOne.session.rpc(method, tag, json, found_it, this);
    }

    protected boolean get(int method, int tag, String url, IHandler found_it, Context context)
    {
        return ShopApplication.theOne.session.get(method, tag, url, found_it, context);
    }

    protected boolean post(int method, int tag, String json, IHandler found_it, Context context)
    {
        return ShopApplication.theOne.session.rpc(method, tag, json, found_it, context);
    }

    @Override
    public void finish() {
        super.finish();
        if (theCurrentActivity == this) {
            theCurrentActivity = null;
        }
    }

    /**
     * Closes this page only while it is still the current one, then asks NetApp to exit if an
     * application instance exists. When called after finish(), as ConfirmExit does,
     * theCurrentActivity is already null for this page, so only app.exit runs.
     */
    protected void finishApp()
    {
        if (theCurrentActivity == this) {
            theCurrentActivity.finish();
        }
        NetApp app = NetApp.getApplication();
        if (app == null) {
        } else {
            app.exit();
        }
    }

    protected void ConfirmExit(int req_text, int yes_text, int no_text, final boolean bExit)
    {
        String strRequest = getString(req_text);
        String btnTextYes = getString(yes_text);
        String btnTextNo  = getString(no_text);
        ConfirmExit(strRequest, btnTextYes, btnTextNo, bExit);
    }

    /**
     * The dialog can't be dismissed by back or an outside tap. The only ways out are the two
     * buttons.
     */
    protected void ConfirmExit(String strRequest, String btnTextYes, String btnTextNo, final boolean bExit)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strRequest);
        builder.setCancelable(false);
        builder.setPositiveButton(btnTextYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                MyListActivity.this.finish();
                // Yes always finishes this page. It also exits the app only when bExit was passed
                // as true.
                if (bExit == true)
                    MyListActivity.this.finishApp();
            }
        });
        builder.setNegativeButton(btnTextNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    protected void onRefresh(String msg)
    {

    }
    protected void onRefreshImage(String uri)
    {

    }

    /**
     * The null check is repeated inside the runnable because the page can be finished or destroyed
     * between posting and running. At run time the message goes to whichever page is current then,
     * which may not be the one that was current when it was posted.
     */
    public static void refresh(final String msg)
    {
        if (theCurrentActivity == null) return;
        MainThread.run(theCurrentActivity, new Runnable() {
            @Override
            public void run() {
                if (theCurrentActivity == null) return;
                theCurrentActivity.onRefresh(msg);
            }
        });
    }
    public static void refreshImage(final String uri)
    {
        if (theCurrentActivity == null) return;
        MainThread.run(theCurrentActivity, new Runnable() {
            @Override
            public void run() {
                if (theCurrentActivity == null) return;
                theCurrentActivity.onRefreshImage(uri);
            }
        });
    }
}
