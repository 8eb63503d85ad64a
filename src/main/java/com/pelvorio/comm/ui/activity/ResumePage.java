/*
 * Finishes as soon as it is created, so starting it shows nothing and returns to whatever page
 * lies beneath.
 */
package com.pelvorio.comm.ui.activity;

import android.app.Activity;
import android.os.Bundle;

public class ResumePage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
