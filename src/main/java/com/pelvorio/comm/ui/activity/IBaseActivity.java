/*
 * Contract for an activity that can navigate to another page class, optionally finishing itself
 * and passing a bundle and request code.
 */
package com.pelvorio.comm.ui.activity;

import android.os.Bundle;

public interface IBaseActivity {
    @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
    boolean Goto(Class<?> pageClass, boolean bFinishCurrent, Bundle bundle, int requestCode);
}
