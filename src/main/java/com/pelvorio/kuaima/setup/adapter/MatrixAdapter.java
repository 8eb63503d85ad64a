/*
 * Base adapter for multi-layout lists whose rows come from a subclass-supplied matrix. getRows
 * drops null entries from it, and each remaining row is an Object array whose first element is
 * taken as that row's layout id. getItem returns a row by index, or null when the index is out of
 * range.
 */
package com.pelvorio.kuaima.setup.adapter;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.utils.IPicker;
import com.pelvorio.comm.utils.JSONHelper;

public abstract class MatrixAdapter extends MultiCellAdapter {

    protected StackActivity activity;

    public MatrixAdapter(StackActivity activity, int[] cellLayouts) {
        super(activity.getLayoutInflater(), cellLayouts);

        this.activity = activity;
    }

    @Override
    public Object[] getItem(int index) {
        Object[] rows = getRows();
        if (index >= 0 && index < rows.length)
            return (Object[]) rows[index];
        return null;
    }

    @Override
    public Integer[] getLayoutOfRows() {
        Integer[] layouts = JSONHelper.array(getRows()).select(new IPicker<Object[], Integer>() {

            @Override
            public Integer pick(int index, Object[] data) {
                return (Integer) data[0];
            }

        });
        return layouts;
    }

    /**
     * Rebuilt from getMatrix on every call, so indexes count only the rows left after nulls are
     * removed.
     */
    Object[] getRows() {

        Object[] rows = JSONHelper.array(getMatrix()).removeNull();
        return rows;
    }

    /**
     * 返回布局id的矩阵，每一行为一个对象,仅自身的第一列有意义，指定布局id
     * 你也可以自己定义该布局的含义
     */
    protected abstract Object[] getMatrix();

}
