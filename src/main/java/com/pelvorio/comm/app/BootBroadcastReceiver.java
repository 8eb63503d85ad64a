/*
 * On the boot-completed broadcast, starts the class that the subclass names through
 * getStartupClass. An Activity is started in a new task, a Service with startService, and any
 * other class only produces an "invalid class" toast.
 */
package com.pelvorio.comm.app;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public abstract class BootBroadcastReceiver extends BroadcastReceiver
{
    static final String action_boot = "android.intent.action.BOOT_COMPLETED";

    public abstract Class<?> getStartupClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with other actions are ignored.
        if (intent.getAction().equals(action_boot)) {
            Class<?> mcls = getStartupClass();
            if(Activity.class.isAssignableFrom(mcls))
            {
                Intent mBootIntent = new Intent(context, mcls);
                // A receiver's context is not an activity, so starting an activity from it needs a
                // new task.
                mBootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mBootIntent);
            }
            else if(Service.class.isAssignableFrom(mcls))
            {
                Intent mBootIntent = new Intent(context, mcls);
                context.startService(mBootIntent);
            }
            else
            {
                Toast.makeText(context, "invalid class", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
