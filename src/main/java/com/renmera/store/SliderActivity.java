package com.renmera.store;

import android.content.Intent;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;

/**
 * Picks a whole number from "min" to "max" with a seek bar, starting at "value" (all string
 * extras). OK returns name, title and the value, as strings, through RESULT_OK.
 */
public class SliderActivity extends NavigateActivity {
    SeekBar seekBar = null;
    TextView tvValue = null;
    String name = "";
    String title = "";
    int min = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        tvValue = (TextView) findViewById(R.id.tv_value);

        int max = 100;
        int value = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            name = bundle.getString("name");
            title = bundle.getString("title");
            min = Integer.parseInt(bundle.getString("min", "0"));
            max = Integer.parseInt(bundle.getString("max", "100"));
            value = Integer.parseInt(bundle.getString("value", bundle.getString("min", "0")));
            setTitle(title);
        }
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        tvValue.setText(String.valueOf(min + seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                tvValue.setText(String.valueOf(min + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.ok, 18.0f);
    }

    @Override
    public boolean onRightMenuClick() {
        onOK();
        return true;
    }

    void onOK() {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("title", title);
        bundle.putString("value", String.valueOf(min + seekBar.getProgress()));

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
