package com.pelvorio.comm.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityStack {
    public ArrayList<IStackActivity> historyPages = new ArrayList<IStackActivity>();
    private Map<String, Object> actions = new HashMap<String, Object>();

    public void registAction(String action, Object o) {
        registAction(action, o, "goto");
    }

    public void registAction(String action, Object o, String scheme) {
        actions.put(scheme + "://" + action, o);
    }

    /**
     * Runs the action held in the view's tag and returns the resulting page; a view with an empty
     * tag is ignored and null is returned.
     */
    public IStackActivity doAction(final View view, final IStackActivity from) {
        if (Api.isNullOrEmpty(view.getTag()))
            return null;

        view.setEnabled(false);
        IStackActivity rc = doAction(view.getTag().toString(), from);
        // re-enable the view shortly afterwards to block repeated taps
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // wait needs the monitor of from; here it serves as a 300 ms pause before the
                    // view is enabled again, ending early if from is notified.
                    synchronized(from){
                        from.wait(300);
                    }
                    // Re-enabling goes back through MainThread.run because this runnable is on its
                    // own worker thread.
                    MainThread.run(view.getContext(), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                view.setEnabled(true);
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return rc;
    }

    public IStackActivity doAction(String action, IStackActivity from) {
        if (action.indexOf(",") >= 0) {
            String[] acts = action.split(",");
            for (String a : acts) {
                from = doAction(a, from);
                if (from == null) {
                    return null;
                }
            }
            return from;
        }

        try {
            if (action.equalsIgnoreCase("goback")) {
                // A page that consumes the back press itself stays current.
                if (from.onBackspace()) {
                    return from;
                }
                return goback(from, null);
            }

            if (action.indexOf("://") < 0) {
                action = "goto://" + action;
            }
            URI uri = new URI(action);
            String schema = uri.getScheme();

            if (schema == null || schema.equals("")) {
                schema = "goto";
            }

            String host = uri.getAuthority();
            String param = uri.getRawQuery();
            
            action = uri.getScheme() + "://" + host;
            Object target = actions.get(action);
            // Unregistered actions change no page; for the perform scheme the host name is instead
            // offered to the current page's onPerform.
            if (target == null) {
                if (schema.equals("perform")) {
                    if (from != null) {
                        if (!from.onPerform(host)) {
                            Logger.app_log(String
                                    .format("action %s has not be proceed",
                                            action));
                        }
                    } else {
                        Logger.app_log(String.format("no activity to deal action %s",
                                action));
                    }

                } else {
                    Logger.app_log(String.format("action %s has not be defined", action));
                }
                return from;
            }
            Bundle para = null;
            
            int rc = 0;
            
            // Each & piece is split at = and URL-decoded into the Bundle, and a piece without a
            // value gets ""; request_code is also parsed as the request code, so
            // "request_code=5&name=a%20b" gives rc 5 and name "a b".
            if (param != null) {
                para = new Bundle();
                String[] parts = param.split("&");
                for (String p : parts) {
                    String[] value = p.split("=");

                    String key = Api.toURLDecoded(value[0]);
                    String val = "";
                    if (value.length == 2)
                        val = Api.toURLDecoded(value[1]);

                    if (key.equals("request_code") && !val.isEmpty()) {
                        rc = Integer.parseInt(val);
                    }

                    para.putString(key, val);
                }

            }

            if (schema.equals("popup")) {
                if (target instanceof Integer) {
                    from.popupWindow((Integer) target, para);
                } else if (target instanceof Class<?>) {
                    from.popupWindow((Class<?>) target, para, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                            true);
                }
            } else if (schema.equals("goto")) {
                // The current page is dismissed before the target opens; without a page the target
                // starts from the application object.
                if (from != null) {
                    from.dismiss();
                    from.Goto((Class<?>) target, false, para , rc);
                } else {
                    Intent i = new Intent();
                    i.setClass(NetApp.theOne, (Class<?>)target);
                    NetApp.theOne.startActivity(i);
                }
            } else if (schema.equals("goback")) {
                if (from != null)
                    from = goback(from, (Class<?>) target);
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return from;
    }

    /**
     * Finishes from and returns the top of history; with to null the top is returned without being
     * removed. Otherwise pages are finished and popped until one of exact class to is on top: for
     * history [A, B, C] and to A, C and B are removed and A is returned. Null comes back when
     * history is or becomes empty.
     */
    public IStackActivity goback(IStackActivity from, Class<?> to) {
        IStackActivity activity = null;
        if (historyPages.size() > 0)
            activity = historyPages.get(historyPages.size() - 1);
 
        from.finish();

        while (to != null) {
            if (activity == null)
                break;

            if (activity.getClass().equals(to)) 
                break;

            activity.finish();

            historyPages.remove(historyPages.size() - 1);
            if (historyPages.size() == 0)
                return null;

            activity = historyPages.get(historyPages.size() - 1);
            if (historyPages.size() <= 0)
                return null;
        }

        return activity;
    }

    public IStackActivity gobackTo(Class<?> to) {
        return gobackTo(to, null);
    }

    /**
     * Only a page of exactly class to counts here, matching the loop, which stops only on an exact
     * class. When no such page exists, all history is finished and a fresh to is started. Null is
     * returned except on an exact match.
     */
    public IStackActivity gobackTo(Class<?> to, BaseActivity from) {
        if (hasExactHistory(to)) {
            // The current page survives only when it is itself an instance of to.
            if (from != null && !to.isInstance(from))
                from.finish();

            while (historyPages.size() > 0) {
                IStackActivity activity = historyPages.get(historyPages
                        .size() - 1);

                if (activity.getClass().equals(to))
                    return activity;

                historyPages.remove(historyPages.size() - 1);
                activity.finish();
            }
        } else {
            while (historyPages.size() > 0) {
                IStackActivity activity = historyPages.get(historyPages
                        .size() - 1);

                historyPages.remove(historyPages.size() - 1);
                activity.finish();
            }

            if (from == null) {
                NetApp.theOne.startActivity(to, null);
            } else {
                from.Goto(to, true, null, 0);
            }

        }

        return null;

    }

    public boolean isHistory(IStackActivity activity) {
        return historyPages.contains(activity);
    }

    private boolean hasExactHistory(Class<?> to) {
        for (IStackActivity activity : historyPages) {
            if (activity.getClass().equals(to))
                return true;
        }
        return false;
    }

    /**
     * Unlike hasExactHistory, subclasses of to also count here.
     */
    public boolean hasHistory(Class<?> to) {
        for (IStackActivity activity : historyPages) {
            if (to.isInstance(activity))
                return true;
        }
        return false;
    }
}
