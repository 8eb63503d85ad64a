/*
 * Fragment form of the settings list, showing the same SetupAdapter rows inside a host activity.
 * onCreateView builds the view once and returns the cached rootView on later calls. onStart
 * attaches a new adapter each time the fragment starts.
 */
package com.pelvorio.kuaima.setup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renmera.store.ui.BaseFragment;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.setup.adapter.SetupAdapter;

public class SetupFragment extends BaseFragment {

    ListView listview = null;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Returning the cached view skips inflating again and looking up listview again.
        if (rootView != null)
            return rootView;
        super.onCreateView(inflater, container, savedInstanceState);

        // Reads rootView after the super call, which is expected to have built it from
        // getFragmentLayout.
        listview = (ListView) rootView.findViewById(R.id.listview);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter takes the host activity as its context.
        listview.setAdapter(new SetupAdapter(getHostActivity()));
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_base_listview;
    }

    @Override
    public String getTitle() {
        return "系统设置";
    }

    @Override
    public void refresh() {

    }
}
