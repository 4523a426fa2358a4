/*
 * Help web view that shows a back button and loads a page addressed by the current snack-bar
 * message. Back returns to the saved start fragment, or to the loading fragment when the GUI state
 * is 0 or 2.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

public class WebFragment extends HelpWebViewFragment {
    private static final String TAG = "WebFragment";
    /**
     * Static, so the last URL built is shared by all instances and is kept when a later message is
     * empty.
     */
    private static String baseUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View button = view.findViewById(R.id.back_button);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nextFragment = AppPrefs.getStartFragment(getContext());

                if (MasterStore.guiState.get() == 2
                        || MasterStore.guiState.get() == 0) {
                    nextFragment = "FragmentLoading";
                }

                Messages.showMainMessage(getActivity(), nextFragment, 0);
            }
        });
        return view;
    }

    @Override
    protected String getHelpUrl() {
        // Only a non-empty message rebuilds the URL, by appending the message to a fixed base.
        if (!ActivityMain.snackBarMessage.get().isEmpty()) {
            baseUrl = "https://remote-access.example/" + ActivityMain.snackBarMessage.get();
        }
        return baseUrl;
    }
}
