/*
 * Shows a list of options and returns the tapped option's value, its label text, name and title to
 * the caller as the activity result. onCreate reads title, name and the current value from the
 * extras, then calls refresh. refresh gets the options from getOptionArrays, fills the
 * label-to-value map and attaches an adapter with one row per option. onSelect maps the tapped
 * label back to a value and finishes through onOK. getLayout, getLayoutForRow and getOptionArrays
 * are protected hooks that subclasses can override.
 */
package com.renmera.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectActivity extends NavigateActivity {

    ListView listview=null;

    protected String title = "";
    protected String name  = "";
    protected Object value = "";
    /**
     * The label of the tapped option. It stays empty until onSelect runs and is returned under the
     * "text" key.
     */
    protected String text  = "";

    /**
     * The map is never cleared, so a repeated refresh keeps earlier labels and overwrites only
     * labels that occur again.
     */
    Map<String, Object> map_label_2_value = new HashMap<String,Object>();

    protected int getLayout(){ return R.layout.activity_base_listview; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.getLayout());

        this.listview = this.findViewById(R.id.listview);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
        {
            this.title = extras.getString("title");
            this.name  = extras.getString("name");
            // The value is read with get rather than getString, so an Integer or any other stored
            // type is kept as that type.
            this.value = extras.get("value");

            this.setTitle(this.title);
        }

        this.refresh();
    }

    /**
     * All option rows use this single layout; refresh calls it once per row.
     */
    protected int getLayoutForRow(){ return R.layout.cell_option; }

    /**
     * The intent extras are re-read on every call, so each call returns a freshly parsed array. A
     * missing options extra or a parse error gives an empty array, which means zero rows.
     */
    protected JSONArray getOptionArrays()
    {
        Bundle extras = this.getIntent().getExtras();
        if (extras == null)
        {
            return new JSONArray();
        }

        try
        {
            if (extras.containsKey("options"))
            {
                return new JSONArray(extras.getString("options"));
            }
            else
            {
                return new JSONArray();
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    protected void refresh()
    {
        final JSONArray options = this.getOptionArrays();
        try {
            for (int i = 0; i < options.length(); i++) {
                JSONArray item = options.getJSONArray(i);
                // For example, item [2,"B"] maps the label "B" to the value 2. A malformed item
                // stops the loop, and the entries added before it stay in the map.
                this.map_label_2_value.put(item.get(1).toString(), item.get(0));
            }
        }
        catch(JSONException e)
            {
                e.printStackTrace();
            }

        // Has one layout entry per option, so the list's row count equals options.length().
        final Integer[] arrays_layout_option = new Integer[options.length()];
        for(int i=0; i<arrays_layout_option.length; i++)
        {
            arrays_layout_option[i]=this.getLayoutForRow();
        }

        this.listview.setAdapter(new MultiCellAdapter(this.getLayoutInflater()) {
            @Override
            protected Integer[] getLayoutOfRows() {
                return arrays_layout_option;
            }

            @Override
            public void renderView(int i, Object object, View view) {
                TextView textView = view.findViewById(R.id.textview);
                String val = "";
                String text= "";
                try {
                    // optString returns an empty string instead of throwing when an index is
                    // missing, so a one-element item shows an empty label.
                    val = options.getJSONArray(i).optString(0);
                    text= options.getJSONArray(i).optString(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                textView.setText(text);
                // The value is compared as a string, so an Integer value still matches its
                // option.
                Object current = SelectActivity.this.value;
                view.findViewById(R.id.select).setVisibility(current != null && val.equals(current.toString()) ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onSelect(View v)
    {
        TextView textView = v.findViewById(R.id.textview);
        this.text = textView.getText().toString();
        // An Integer option value stays an Integer here, and onOK then stores it with putInt.
        this.value= this.map_label_2_value.get(this.text);

        ((MultiCellAdapter)this.listview.getAdapter()).notifyDataSetChanged();

        this.onOK();
    }


    protected void onOK()
    {
        Bundle bundle = new Bundle();
        bundle.putString("name", this.name);
        bundle.putString("title", this.title);
        // An Integer is stored with putInt so the caller can read it as an int; every other value
        // is stored as its toString form.
        if(this.value instanceof Integer)
        {
            bundle.putInt("value", (Integer)this.value);
        }
        else
        {
            bundle.putString("value", this.value.toString());
        }
        // The chosen label is returned next to the value, so the caller can display it without its
        // own lookup.
        bundle.putString("text", this.text);

        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundle);

        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
