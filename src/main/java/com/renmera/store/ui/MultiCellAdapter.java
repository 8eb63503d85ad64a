package com.renmera.store.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * List adapter whose rows use different cell layouts: getLayoutOfRows() gives one layout id per
 * row, and its length is the row count (null means no rows). A row is inflated from its layout,
 * or a recycled row of the same layout is reused, its id set to position + 1, then renderView
 * fills it with getItem(position).
 * The layouts given to the constructor are the row types the list recycles by; without them
 * every row is one type and a recycled row is reused only when it has the wanted layout.
 */
public abstract class MultiCellAdapter<T> extends BaseAdapter {
    LayoutInflater inflater;
    int[] cellLayouts;
    /**
     * The rows made here, with the layout each was inflated from. Weak, so rows the list dropped go.
     */
    private final Map<View, Integer> layoutOfView = new WeakHashMap<View, Integer>();

    /**
     * Rows now shown in the list (a recycled row waiting for reuse has no parent).
     * The id of each is its position + 1.
     */
    protected final Iterable<View> views = new Iterable<View>() {
        @Override
        public Iterator<View> iterator() {
            List<View> shown = new ArrayList<View>();
            for (View view : layoutOfView.keySet()) {
                if (view.getParent() != null) shown.add(view);
            }
            return shown.iterator();
        }
    };

    public MultiCellAdapter(Context context) {
        this(LayoutInflater.from(context));
    }

    public MultiCellAdapter(LayoutInflater inflater, int... cellLayouts) {
        this.inflater = inflater;
        this.cellLayouts = cellLayouts;
    }

    /**
     * One layout id per row, in row order; null for no rows.
     */
    protected abstract Integer[] getLayoutOfRows();

    protected abstract void renderView(int position, T item, View view);

    /**
     * Items for getItem; null when the subclass keeps no item array.
     */
    protected T[] getItems() {
        return null;
    }

    /**
     * Reads the row's input back into the caller's data; false when it could not be saved.
     */
    protected boolean saveViewData(int position, View view) {
        return true;
    }

    /**
     * Calls saveViewData for every row shown; false when any of them failed.
     */
    public boolean saveRowsData() {
        boolean saved = true;
        for (View view : views) {
            saved &= saveViewData(view.getId() - 1, view);
        }
        return saved;
    }

    /**
     * A tap its host does not handle itself; rows that take taps set their own listeners.
     */
    public void onClick(View view) {
    }

    protected int getLayoutResouceId(int position) {
        return getLayoutOfRows()[position];
    }

    @Override
    public int getCount() {
        Integer[] layouts = getLayoutOfRows();
        return layouts == null ? 0 : layouts.length;
    }

    @Override
    public T getItem(int position) {
        T[] items = getItems();
        return items == null ? null : items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return Math.max(1, cellLayouts.length);
    }

    @Override
    public int getItemViewType(int position) {
        if (cellLayouts.length == 0) return 0;
        int layout = getLayoutResouceId(position);
        for (int i = 0; i < cellLayouts.length; i++) {
            if (cellLayouts[i] == layout) return i;
        }
        // a layout not given to the constructor is not recycled
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layout = getLayoutResouceId(position);
        View view = convertView;
        Integer layoutOfConvert = view == null ? null : layoutOfView.get(view);
        if (layoutOfConvert == null || layoutOfConvert != layout) {
            view = inflater.inflate(layout, parent, false);
            layoutOfView.put(view, layout);
        }
        view.setId(position + 1);
        renderView(position, getItem(position), view);
        return view;
    }
}
