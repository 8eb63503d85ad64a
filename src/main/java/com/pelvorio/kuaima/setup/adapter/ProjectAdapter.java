/*
 * Abstract list adapter that shows one project agreement per row, taken from the JSONArray a
 * subclass returns in getRows. getView inflates cell_project only when no recycled view is passed
 * in, then renderView fills the start date, total times, product name and remaining times.
 * renderView also tags the buttons: the view button with a consumes URL and the delete button with
 * the row's JSON object.
 */
package com.pelvorio.kuaima.setup.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProjectAdapter extends BaseAdapter {
    NavigateActivity activity;

    public ProjectAdapter(NavigateActivity activity) {
        this.activity = activity;
    }

    /**
     * Called on every getCount and getItem, so the count and the items always follow whatever
     * array it returns at that moment.
     */
    abstract public JSONArray getRows();
    public void renderView(int position, Object item, View itemView) {
        JSONObject data = (JSONObject)item;
        try {

            activity.set(R.id.agr_start_dt, data.getString("agr_start_dt"), itemView);
            activity.set(R.id.project_times, String.format("共%d次", data.get("project_number_of_times")), itemView);
            activity.set(R.id.product_name, String.format("%s，剩余", data.getString("product_name")), itemView);
            activity.set(R.id.remain_times, String.format("%d", data.getInt("remain_number_of_times")), itemView);


            itemView.findViewById(R.id.btn_delete).setTag(item);

            // For agr_id 5 and product_id 9 the tag is consumes?agr_id=5&product_id=9.
            String item_url = String.format("consumes?agr_id=%d&product_id=%d", data.get("agr_id"), data.get("product_id"));
            itemView.findViewById(R.id.btn_view).setTag(item_url);

            // Both visibilities are set on each bind, so a recycled view does not keep a state
            // from its previous row.
            itemView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
            itemView.findViewById(R.id.btn_view).setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            // A missing field stops filling partway through the row, and the exception text is
            // also shown as a toast.
            e.printStackTrace();
            activity.toast(e.toString());
        }
    }

    @Override
    public int getCount() {
        return getRows().length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return getRows().getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        if (itemView == null) {
            itemView = activity.getLayoutInflater().inflate(R.layout.cell_project, parent, false);
        }

        renderView(position, getItem(position), itemView);
        return itemView;
    }
}
