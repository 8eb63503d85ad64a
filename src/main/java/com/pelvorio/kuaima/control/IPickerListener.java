/*
 * Callbacks a picker fires before opening its chooser and after a pick.
 */
package com.pelvorio.kuaima.control;

import android.net.Uri;

public interface IPickerListener {
    void startPicker(Object key);

    void onResult(Object key, Uri uri, String path);
}
