/*
 * Edits the system name in one text field. onResume fills the field from AirconHelper. onPause
 * runs however the fragment is left, whether by Done, Back or any other way, and it stores a
 * changed name and sends the system to the controller through MasterStore. Done and Back only open
 * the current fragment, and leaving it triggers the save.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

/**
 * Lets the user rename the system (12 characters at most). A new name is sent to the controller
 * when the screen is left, and the setup screen it came from opens on Done or Back.
 */
public class RenameSystemFragment extends BaseAirFragment implements View.OnClickListener {

    private EditText nameEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rename_system, container, false);
        nameEdit = view.findViewById(R.id.edtSystemName);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    openCurrentFragment();
                }
                // Returning false lets the keyboard carry on with its own Done handling after the
                // screen switch.
                return false;
            }
        });
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String name = AirconHelper.getSystemName();
        // Example: "Upstairs Lounge" (15 characters) is shown as "Upstairs Lou".
        if (name.length() > 12) {
            name = name.substring(0, 12);
        }
        nameEdit.setText(name);
        // The cursor goes to the end and the field takes focus, so typing carries on from the
        // existing name.
        nameEdit.setSelection(name.length());
        nameEdit.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        String name = nameEdit.getText().toString().trim();
        // A blank entry keeps the previous name; a new one goes to the controller.
        if (name.length() > 0 && !name.equals(AirconHelper.getSystemName())) {
            AirconHelper.setSystemName(getActivity(), name);
            // sendSystem runs under the MasterStore class lock, as other writers to the store do.
            synchronized (MasterStore.class) {
                MasterStore.getInstance().sendSystem(getActivity());
            }
        }
    }

    @Override
    public void onClick(View view) {
        openCurrentFragment();
    }
}
