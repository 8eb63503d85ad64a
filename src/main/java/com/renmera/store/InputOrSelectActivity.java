/*
 * Shows a text box above a list of options and returns either the typed text or a tapped option's
 * value to the calling activity as its result. onCreate reads title, name, options, value, default
 * and hint from the intent extras, builds a label-to-value map from the options, and gives the
 * list one row per option. A row tap goes through onSelect, the right header button through
 * onRightMenuClick, and the Enter key through the key listener. All three end in onOK, which packs
 * name, title and value into the result intent and finishes.
 */
package com.renmera.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.view.SVGButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class InputOrSelectActivity extends NavigateActivity {

    ListView listview=null;
    /**
     * Parsed options, each a two-element array holding the value at index 0 and the label at index
     * 1; it is left empty when there is no options extra or parsing fails.
     */
    JSONArray  options=new JSONArray();

    EditText editText=null;
    SVGButton btnClear=null;

    protected String title = "";
    protected String name  = "";
    /**
     * The current choice. It starts as a String, but after a list tap it holds whatever type the
     * option's value had, and that type decides how onOK stores it.
     */
    protected Object value = "";
    /**
     * Turns a tapped row's displayed label back into its option value. If a label appears twice in
     * the options, the later entry's value wins.
     */
    Map<String, Object> map_label_2_value = new HashMap<String,Object>();


    protected int getLayout(){ return R.layout.activity_input_or_select; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.getLayout());

        this.editText = this.findViewById(R.id.edit_text);
        this.btnClear = this.findViewById(R.id.btn_clear);
        this.listview = this.findViewById(R.id.listview);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
        {
            this.title = extras.getString("title");
            this.name  = extras.getString("name");
            this.setTitle(this.title);

            if (extras.containsKey("options"))
            {
                try {
                    this.options = new JSONArray(extras.getString("options"));
                    // For example, options "[[1,\"A\"],[2,\"B\"]]" map "A" to the Integer 1 and
                    // "B" to 2.
                    for(int i=0; i<this.options.length(); i++) {
                        JSONArray item = this.options.getJSONArray(i);
                        this.map_label_2_value.put(item.get(1).toString(), item.get(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only the options array is reset here; map entries added before the failing
                    // item stay in map_label_2_value.
                    this.options = new JSONArray();
                }
            }
            else
            {
                this.options = new JSONArray();
            }

            if(extras.containsKey("value"))
            {
                this.value = extras.getString("value");
                // A supplied value is shown pre-filled and fully selected on focus, so typing
                // replaces it rather than appending to it.
                this.editText.setText(this.value.toString());
                this.editText.setSelectAllOnFocus(true);
            }
            else if (extras.containsKey("default"))
            {
                // A default only sets the value; the text box stays empty and shows its hint, if
                // one is given.
                this.value = extras.getString("default");
                this.editText.setSelectAllOnFocus(true);
            }

            if (extras.containsKey("hint")) this.editText.setHint(extras.getString("hint"));
        }

        //监听键盘
        this.editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch(keyCode)
                {
                    case KeyEvent.KEYCODE_ENTER:
                        // onOK runs only on key-up, but the method returns true for both down and
                        // up, so the EditText's own Enter handling never runs.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            onOK();
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });

        // One row per parsed option, all with the same cell layout. This runs after parsing, so
        // the row count matches options.length().
        final Integer[] arrays_layout_option = new Integer[this.options.length()];
        for(int i=0; i<arrays_layout_option.length; i++)
        {
            arrays_layout_option[i]=R.layout.cell_option;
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
                    // Row i is filled from options[i]; if that entry is malformed, the row is left
                    // with no text and no check-mark change.
                    val = InputOrSelectActivity.this.options.getJSONArray(i).getString(0);
                    text= InputOrSelectActivity.this.options.getJSONArray(i).getString(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                textView.setText(text);
                // The check mark is shown only on the row whose value string equals the current
                // value.
                view.findViewById(R.id.select).setVisibility(val.equals(InputOrSelectActivity.this.value) ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onSelect(View v)
    {
        TextView textView = v.findViewById(R.id.textview);
        String text = textView.getText().toString();
        // The label shown in the tapped row is the key back to the option's value.
        this.value= this.map_label_2_value.get(text);

        ((MultiCellAdapter)this.listview.getAdapter()).notifyDataSetChanged();

        // The chosen value is copied into the text box before finishing.
        this.editText.setText(this.value.toString());
        this.onOK();
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.ok, 18.0F);
    }

    @Override
    public boolean onRightMenuClick() {
        // The right header button returns the text box contents, not the last tapped option.
        this.value = this.editText.getText();
        this.onOK();
        return true;
    }

    protected void onOK()
    {
        Bundle bundle = new Bundle();
        bundle.putString("name", this.name);
        bundle.putString("title", this.title);

        // An Integer is stored with putInt so the caller can read it as an int; any other value,
        // including the EditText's text, is stored as its toString form.
        if(this.value instanceof Integer)
        {
            bundle.putInt("value", (Integer)this.value);
        }
        else
        {
            bundle.putString("value", this.value.toString());
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundle);

        // The result always carries name and title, so the caller can tell which field this answer
        // belongs to.
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
