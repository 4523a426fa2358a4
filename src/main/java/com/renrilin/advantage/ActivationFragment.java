/*
 * Collects a four-digit activation code on a service device and passes it to AirconHelper. It then
 * moves to the air-conditioner screen or the setup screen, depending on the activation status read
 * afterwards. onCreateView binds the views and click handlers. onResume chooses between the
 * code-entry form and a plain instruction for devices that are not service devices. The Save
 * button and the keyboard's Done action both go through submitCode, and the status from
 * AirconHelper.getActivationCodeStatus decides whether Back shows, whether it does anything, and
 * where submission leads.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.myair4.R;

/**
 * This Fragment gets the system activation code from the user and sends it once four digits
 * have been entered.
 */

public class ActivationFragment
    extends BaseAirFragment
    implements View.OnClickListener
{
    /**
     * These view references are bound in onCreateView and used by onResume and the click handlers,
     * so they are only valid while the fragment's view exists.
     */
    private TextView instructionText;
    private EditText activationInput;
    private View backButton;
    private View titleLayout;
    private View codeLayout;
    private TextView nonTspInstruction;

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.imgSaveBtn:
                submitCode();
                break;
            case R.id.imgBackBtn:
                // Back only navigates when the status value is below noCode's value; for any other
                // status the press is ignored and the user stays on this screen.
                if (AirconHelper.getActivationCodeStatus().getValue() < AirconData.AirconStatus.noCode.getValue())
                {
                    Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", 0);
                }
                break;
            case R.id.imgClearBtn:
                // The field is only cleared when something has been typed, which avoids a
                // redundant text change on an empty field.
                if (activationInput.length() > 0)
                {
                    if (activationInput.getText() != null)
                    {
                        activationInput.setText("");
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_activation, container, false);

        //Display the digits that they've entered when keypad is used
        activationInput = v.findViewById(R.id.editActivation);

        //Get buttons and add on click listener
        View clearCodeButton = v.findViewById(R.id.imgClearBtn);
        clearCodeButton.setOnClickListener(this);

        View okButton = v.findViewById(R.id.imgSaveBtn);
        okButton.setOnClickListener(this);

        instructionText = v.findViewById(R.id.activationInstruction);

        backButton = v.findViewById(R.id.imgBackBtn);
        backButton.setOnClickListener(this);

        titleLayout = v.findViewById(R.id.layoutTitle);

        codeLayout = v.findViewById(R.id.layoutToEnterCode);
        nonTspInstruction = v.findViewById(R.id.nonTspActivationInstruction);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Devices that are not service devices cannot enter the code here. The title and entry
        // area are removed (GONE frees their space) and only the instruction text is shown.
        if (!HardwareDetector.isAaServiceDevice(getContext()))
        {
            titleLayout.setVisibility(View.GONE);
            codeLayout.setVisibility(View.GONE);
            nonTspInstruction.setVisibility(View.VISIBLE);
            instructionText.setText("Please go to your wall mounted touch screen to activate this system");
        } else
        {
            // Clearing the text on every resume means a half-typed code from an earlier visit is
            // never resubmitted.
            showKeyboard();

            //Clears textView when moving to this fragment
            activationInput.setText("");
            activationInput.setFocusable(true);
            activationInput.setFocusableInTouchMode(true);
            activationInput.setTypeface(Typeface.MONOSPACE);
            activationInput.requestFocus();

            // The length filter cuts typed or pasted input to four characters, so submitCode's
            // length check can only fail when fewer than four are entered.
            activationInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
            activationInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        submitCode();
                    }
                    // Returning false leaves the Done action unconsumed, so the keyboard's default
                    // handling still runs after submitCode.
                    return false;
                }
            });

            String instruction;

            String dealerPhoneString = AirconHelper.getDealerPhoneNumber();
            // With no dealer number, the help text is followed by a new line and the generic help
            // action. Otherwise " on " and the dealer number are appended on the same line.
            if (dealerPhoneString.isEmpty())
            {
                instruction = "\n" + getResources().getString(R.string.activationHelpFromAAActionString);
            } else
            {
                instruction = " on " + dealerPhoneString;
            }


            instructionText.setText(getResources().getString(R.string.activationHelpString) + instruction);


            // When the status is expired the Back button is hidden; INVISIBLE rather than GONE
            // keeps its space in the layout.
            if (AirconHelper.getActivationCodeStatus() == AirconData.AirconStatus.expired)
            {
                backButton.setVisibility(View.INVISIBLE);
            } else
            {
                backButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showKeyboard()
    {
        activationInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks the input method to open the soft keyboard straight away, so entry can
        // start without tapping the field.
        imm.showSoftInput(activationInput, InputMethodManager.SHOW_FORCED);
    }

    private void submitCode()
    {
        Editable editable = activationInput.getText();

        if (editable == null)
        {
            return;
        }

        String textEntered = editable.toString();

        // Only an entry of exactly four characters is sent, as an unlock code. The status is read
        // after sending to pick the next screen: expired goes to FragmentAircon, anything else to
        // FragmentAirconsSetup.
        if (textEntered.length() == 4)
        {

            //Sends entered activation code from current system
            AirconHelper.sendActivationCode(getActivity(), textEntered, AirconData.ActivationCode.unlock);

            if (AirconHelper.getActivationCodeStatus() == AirconData.AirconStatus.expired)
            {
                Messages.showMainMessage(getActivity(), "FragmentAircon", 0);
            } else
            {
                Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", 0);
            }
        } else
        {
            // Short entries never reach AirconHelper. If the status value is below expired's value
            // the user is sent to setup; otherwise the keyboard is reopened. For example, three
            // digits on an expired system leave the user here with the keyboard up.
            if (AirconHelper.getActivationCodeStatus().getValue() < AirconData.AirconStatus.expired.getValue())
            {
                Messages.showMainMessage(getActivity(), "FragmentAirconsSetup", 0);
            } else
            {
                //forces keyboard to come back up
                showKeyboard();
            }
        }
    }
}
