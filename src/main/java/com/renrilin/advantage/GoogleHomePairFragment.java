/*
 * Handles Google Home PIN pairing. onResume registers the result receiver, resets the PIN field
 * and pair button, and opens the keyboard with ADJUST_NOTHING; onPause dismisses any help dialog,
 * hides the keyboard, restores ADJUST_RESIZE and unregisters. The pair button checks that the PIN
 * is digits only, that FirebaseComms has an instance and is connected, and that the PIN has
 * exactly 4 digits. It then calls pairGoogleHome and disables the field and button until a success
 * or failure broadcast arrives. On success the entry controls are hidden and Done appears; on
 * failure they are re-enabled with a message.
 */
package com.renrilin.advantage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

/**
 * Along with click, touch and editor-action handling, the fragment also receives the IME back-key
 * callback from its custom PIN field.
 */
public class GoogleHomePairFragment extends BaseAirFragment implements View.OnClickListener, View.OnTouchListener, TextView.OnEditorActionListener, EmojiEditTextBackKeyIntercept.OnImeBackKeyPressListener {

    private static String TAG = "GoogleHomePairFragment";
    /**
     * Holds this fragment only weakly, and is registered and unregistered by the same instance in
     * onResume and onPause.
     */
    private final GoogleHomePairFragment.PairingResultReceiver pairingReceiver = new GoogleHomePairFragment.PairingResultReceiver(this);
    private EmojiEditTextBackKeyIntercept pinEdit;
    private Button startPairButton;
    private Button helpButton;
    private Button doneButton;
    private TextView instructionsText;
    private TextView statusText;
    private Dialog helpDialog;
    private ImageView warningIcon;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_google_home, container, false);
        rootView.findViewById(R.id.btnBack).setOnClickListener(this);

        // The field reports IME back presses through onBackKeyPressed. The touch listener gives it
        // focus on press.
        pinEdit = rootView.findViewById(R.id.editPin);
        pinEdit.setOnTouchListener(this);
        pinEdit.setOnEditorActionListener(this);
        pinEdit.setOnImeBackKeyPressListener(this);
        pinEdit.setFocusable(true);
        pinEdit.setFocusableInTouchMode(true);

        startPairButton = rootView.findViewById(R.id.btnStartPair);
        startPairButton.setOnClickListener(this);
        doneButton = rootView.findViewById(R.id.btnDone);
        doneButton.setOnClickListener(this);
        helpButton = rootView.findViewById(R.id.btnHelp);
        helpButton.setOnClickListener(this);

        instructionsText = rootView.findViewById(R.id.instructionsText);
        statusText = rootView.findViewById(R.id.statusText);
        warningIcon = rootView.findViewById(R.id.warningExclamation);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens only for the pairing success and failure actions.
        final IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.googleHomePairingSuccess");
        intentFilter.addAction("com.renrilin.advantage.googleHomePairingFailed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pairingReceiver, intentFilter);

        // Every resume resets the PIN text, the enabled states and the button label. Visibility
        // changes made by a success broadcast are not reset here.
        pinEdit.setText("");
        pinEdit.setEnabled(true);
        startPairButton.setText("pair");
        startPairButton.setEnabled(true);
        // Focuses the field and asks for the keyboard. ADJUST_NOTHING keeps the layout from
        // resizing while the keyboard is up, and onPause puts ADJUST_RESIZE back.
        pinEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinEdit, InputMethodManager.SHOW_IMPLICIT);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Any open help dialog is dismissed and released, so a later resume starts without one.
        dismissHelpDialog();
        hideKeyboard();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //unregister receivers
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException ex) {
            Messages.logError(ex);
        }
    }

    /**
     * An IME back press only hides the keyboard; it does not leave the screen.
     */
    @Override
    public void onBackKeyPressed() {
        hideKeyboard();
    }

    /**
     * Uses the PIN field's window token, so it works no matter which view has focus.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pinEdit.getWindowToken(), 0);
    }

    /**
     * Requests focus on press and returns false, so the view's own touch handling for the cursor
     * and keyboard still runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.requestFocus();
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView appCompatTextView, int actionId, KeyEvent event) {
        // Done on the keyboard goes through the pair button's click handler, so the same
        // validation applies, and then the keyboard is hidden.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            startPairButton.callOnClick();
            hideKeyboard();
        }
        return false;
    }


    /**
     * Builds a new untitled dialog with a transparent background on each call. Its OK button uses
     * this fragment as its listener, so the click lands in onClick under
     * buttonOkGoogleHomeHelpDialog.
     */
    private void showHelpDialog() {
        helpDialog = new Dialog(getContext());
        helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helpDialog.setContentView(R.layout.dialog_google_home_help);
        helpDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        helpDialog.findViewById(R.id.buttonOkGoogleHomeHelpDialog).setOnClickListener(this);
        // Touching outside does not close the dialog; the OK button does.
        helpDialog.setCanceledOnTouchOutside(false);
        helpDialog.show();

    }

    private void dismissHelpDialog() {
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Back and Done both return to the advanced setup screen.
            case R.id.btnBack:
            case R.id.btnDone:
                hideKeyboard();
                Messages.showMainMessage(getActivity(), "FragmentAdvancedSetup", 0);
                break;
            case R.id.btnHelp:
                hideKeyboard();
                showHelpDialog();
                break;

            case R.id.btnStartPair:
                hideKeyboard();

                // Checks run in this order: digits only, FirebaseComms present, connected, then
                // exactly 4 digits. For example, "12345" passes the first three and fails the
                // length check with the invalid-PIN message, while "0042" passes them all and is
                // sent.
                String inputPin = pinEdit.getText().toString();
                if (inputPin.matches("[0-9]+")) {
                    FirebaseComms comms = FirebaseComms.getInstance();
                    if (comms != null) {
                        if (comms.isConnected()) {
                            if (!inputPin.isEmpty() && (inputPin.length() == 4)) {
                                Log.d(TAG, "Pin entered");
                                // Field and button stay disabled while pairing. The failure
                                // broadcast or a later resume enables them again.
                                pinEdit.setEnabled(false);
                                warningIcon.setVisibility(View.GONE);
                                statusText.setVisibility(View.GONE);
                                startPairButton.setText("pairing...");
                                startPairButton.setEnabled(false);
                                // The field and button stay disabled after this call. Only the
                                // failure broadcast or the next onResume re-enables them.
                                comms.pairGoogleHome(inputPin);
                            } else {
                                pinEdit.setEnabled(true);
                                warningIcon.setVisibility(View.VISIBLE);
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(R.string.google_home_pin_invalid);
                                startPairButton.setText("pair");
                                startPairButton.setEnabled(true);
                            }
                        } else {
                            pinEdit.setEnabled(true);
                            warningIcon.setVisibility(View.VISIBLE);
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(R.string.google_home_no_internet_connection);
                            startPairButton.setText("pair");
                            startPairButton.setEnabled(true);
                        }
                    } else {
                        pinEdit.setEnabled(true);
                        warningIcon.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(R.string.google_home_remote_access_disabled);
                        startPairButton.setText("pair");
                        startPairButton.setEnabled(true);
                    }

                } else {
                    // A PIN containing non-digits only shows the invalid message. The warning
                    // icon, the field and the button keep their current state.
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.google_home_pin_invalid);
                }

                break;
            // Closes the help dialog, refocuses the PIN field and reopens the keyboard.
            case R.id.buttonOkGoogleHomeHelpDialog:
                dismissHelpDialog();
                pinEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // ADJUST_NOTHING is set again so the keyboard reopened after the dialog does not
                // resize the layout.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                break;

            default:
                break;
        }
    }

    /**
     * Applies the pairing outcome to the fragment while it is still reachable, and logs any action
     * that is null.
     */
    private static class PairingResultReceiver extends BroadcastReceiver {

        //  Make use of static inner class and WeakReference to prevent memory leaks
        private WeakReference<GoogleHomePairFragment> fragmentRef;

        public PairingResultReceiver(GoogleHomePairFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            GoogleHomePairFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.googleHomePairingSuccess":
                        Log.d(TAG, "googleHomePairingSuccess");
                        // INVISIBLE keeps the pair button's space in the layout, while GONE
                        // removes the field and instructions. Done becomes the way out.
                        fragment.startPairButton.setVisibility(View.INVISIBLE);
                        fragment.pinEdit.setVisibility(View.GONE);
                        fragment.instructionsText.setVisibility(View.GONE);
                        fragment.statusText.setVisibility(View.VISIBLE);
                        fragment.statusText.setText(R.string.google_home_pair_successful_string);
                        fragment.doneButton.setVisibility(View.VISIBLE);
                        break;
                    case "com.renrilin.advantage.googleHomePairingFailed":
                        Log.d(TAG, "googleHomePairingFailed" + intent.getStringExtra("com.renrilin.advantage.googleHomePairingFailed"));
                        // Logs the failure extra, then re-enables the field and button with the
                        // pin-not-found message so the user can try again.
                        fragment.pinEdit.setEnabled(true);
                        fragment.warningIcon.setVisibility(View.VISIBLE);
                        fragment.statusText.setVisibility(View.VISIBLE);
                        fragment.statusText.setText(R.string.google_home_pin_not_found_string);
                        fragment.startPairButton.setText("pair");
                        fragment.startPairButton.setEnabled(true);
                        break;

                    default:
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }

}
