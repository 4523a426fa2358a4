package com.renrilin.advantage;

import android.content.Context;

/**
 *  Fragment that holds a listener set from the attaching ActivityMain
 */
public class ListenerFragment extends BaseAirFragment {
    FragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an ActivityMain becomes the listener. Any other host leaves it null.
        if (context instanceof ActivityMain) {
            listener = (ActivityMain) context;
        }
    }


    interface FragmentListener {
        void onFinished();
    }


}
