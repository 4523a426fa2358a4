/*
 * Lets the user rename the current aircon in a single text field. onResume fills the field with
 * the current name, cut to 12 characters, and brings up the keyboard. onPause hides the keyboard
 * and saves the trimmed text if it is not empty, so leaving by the Done key or the Back button
 * both save through onPause.
 */
package com.renrilin.advantage.aircon;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilin.advantage.BaseAirFragment;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.myair4.R;

public class RenameAirconFragment extends BaseAirFragment implements View.OnClickListener {

    // member or class variables -----------------------------------------------

    private EditText nameEdit;
    private LinearLayout renameLayout;
    /**
     * Stored when the keyboard is shown so that onPause hides it with the same window token.
     */
    private IBinder windowToken;

    // override methods --------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View myView = inflater.inflate(R.layout.fragment_rename_aircon,
                container, false);

        renameLayout = myView.findViewById(R.id.layoutRenameAircon);

        nameEdit = myView.findViewById(R.id.edtAirconName);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action navigates back to advanced setup; other editor actions are
                // ignored.
                if (actionId ==  EditorInfo.IME_ACTION_DONE) {
                    // back to advanced setup
                    Messages.showMainMessage(getActivity(), "FragmentAdvancedSetup", 0);
                }
                // Returning false leaves the action unconsumed, so the editor still runs its
                // default handling.
                return false;
            }
        });

        View backBtn = myView.findViewById(R.id.btnBack);
        backBtn.setOnClickListener(this);

        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // set the name for the aircon that we are changing
        // give the name edit box focus so the keyboard starts
        setKeyboardVisible(true);

        String tempName = AirconHelper.getAirconName();
        // Longer names are cut to 12 characters; for example, "Living Room Unit" becomes "Living
        // Room ".
        if (tempName.length() > 12) {
            tempName = tempName.substring(0, 12);
        }
        nameEdit.setText(tempName);
        // Places the cursor after the last character so typing continues at the end.
        nameEdit.setSelection(tempName.length());
        renameLayout.setVisibility(View.VISIBLE);
   }

    private void setKeyboardVisible(boolean makeVisible) {

        if (makeVisible) {
            nameEdit.requestFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            windowToken = nameEdit.getWindowToken();
            // If the field is not yet attached to a window, the token is null and the keyboard is
            // not requested.
            if (windowToken != null) {
                imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setKeyboardVisible(false);
        saveName();
    }

    // private methods ---------------------------------------------------------

    private void saveName() {
        // Saves only text that is not empty after trimming; blank or whitespace-only input keeps
        // the existing name.
        if (nameEdit.getText() != null) {
            String tempName = nameEdit.getText().toString().trim();
            if (tempName.length() > 0) {
                AirconHelper.setAirconName(getActivity(), tempName);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                // back to advanced setup
                Messages.showMainMessage(getActivity(), "FragmentAdvancedSetup", 0);
                break;
        }
    }
}
