/*
 * Inflates the lights setup layout, makes this fragment the click listener of its wizard and
 * group-rename views, and passes the view to bindViews.
 */
package com.renrilin.advantage.lights;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.renrilin.advantage.ActivationFragment2;
import com.renrilin.advantage.myair4.R;

public class LightsSetupFragment extends ActivationFragment2 implements OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lights_setup, container, false);
        // A NullPointerException from a missing view is swallowed, which skips the remaining steps
        // but still returns the inflated view.
        try {
            view.findViewById(R.id.lights_wizard).setOnClickListener(this);
            view.findViewById(R.id.group_rename).setOnClickListener(this);
            bindViews(view);
        } catch (NullPointerException npe) {
            // ignore failures while binding the views
        }
        return view;

    }
}
