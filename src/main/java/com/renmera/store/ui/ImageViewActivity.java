package com.renmera.store.ui;

import android.os.Bundle;
import android.widget.ImageView;

import com.renmera.store.R;
import com.pelvorio.comm.app.AsyncImageLoader;
import com.pelvorio.comm.ui.activity.NavigateActivity;

/**
 * Shows the picture at the "src" url under the "title" extra; returns nothing.
 */
public class ImageViewActivity extends NavigateActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            setTitle(bundle.getString("title"));
            new AsyncImageLoader().loadImageToView((ImageView) findViewById(R.id.image), bundle.getString("src"));
        }
    }
}
