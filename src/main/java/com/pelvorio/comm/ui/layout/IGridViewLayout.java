/*
 * Supplies GridViewLayout.fill with the number of cells and the view for each index.
 */
package com.pelvorio.comm.ui.layout;

import android.view.View;

public interface IGridViewLayout {
    public int getViewCount(GridViewLayout layout);

    public View getView(GridViewLayout layout, int v_idx);
}
