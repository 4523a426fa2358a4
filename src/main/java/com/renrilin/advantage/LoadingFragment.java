/*
 * Inflates the pre-loading layout and makes this fragment the continue button's click listener. A
 * tap reports completion through the listener inherited from ListenerFragment, whose onFinished
 * decides what happens next.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.myair4.R;

/**
 * The one-time pre-loading screen ("FragmentPreloading") that a new wall screen shows before its
 * first start; continuing tells ActivityMain it is done.
 */
public class LoadingFragment extends ListenerFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preloading, container, false);
        view.findViewById(R.id.btnPreloadingContinue).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // listener may be unset, and then the tap does nothing.
        if (listener != null) {
            listener.onFinished();
        }
    }
}
