package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

/**
 * Dealer code screen: five matching characters open the launch screen, and any other five
 * characters clear the field.
 */
public class ActivityTSPassword extends BaseCommissioningActivity
    implements TextWatcher, TextView.OnEditorActionListener
{
    private EditText passwordField;
    private static CommissioningData commissioningData;

    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tspassword);

        Intent intent = getIntent();
        commissioningData = intent.getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

        // Set up the password field and keyboard handlers
        passwordField = findViewById(R.id.dealerPassword);
        // Without the field in the layout, no handlers or buttons are wired and the screen does
        // nothing.
        if (passwordField != null)
        {
            // set cursor blinking
            passwordField.setFocusable(true);
            passwordField.setFocusableInTouchMode(true);
            passwordField.requestFocus();

            // attach handlers
            passwordField.setOnEditorActionListener(this);
            passwordField.addTextChangedListener(this);

            Button buttonBack = findViewById(R.id.buttonBack);
            buttonBack.setOnClickListener(this);

            Button buttonClear = findViewById(R.id.buttonClear);
            buttonClear.setOnClickListener(this);
        }

    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            // Done on the keyboard only clears the field; the code is checked only in
            // onTextChanged, once exactly five characters are present.
            passwordField.setText("");
            handled = true;
        }
        return handled;
    }

    /**
     * Flag if the password string changed.
     *
     * @param s - the string associated with the update
     * @param start - The position in s where the beginning of the update occurred.
     * @param before - Sign of "It had this much before it updated".
     * @param count - Sign of "It now has this much after the update".
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Skips changes at position 0 that replace exactly as many characters as they remove, such
        // as the same-length setText below; without this, re-setting the five characters would run
        // the check again.
        if (start == 0 && before == count)
            return;

        String passwordEntered = "";
        Editable text = passwordField.getText();
        if (text != null)
            passwordEntered = text.toString();
        if (passwordEntered.length() == 5)
        {
            // Re-setting the same five characters fires onTextChanged with start 0 and before
            // equal to count, which the check above ignores, so this does not recurse; the cursor
            // is then put after the fifth character.
            passwordField.setText(passwordEntered);
            passwordField.requestFocus();
            passwordField.setSelection(5); // all 5 chars

            if (passwordEntered.equals("22369")) // dealer password
            {
                openLaunch();
            }
            else
            {
                // Clearing fires onTextChanged again, but the empty text is shorter than five
                // characters and is ignored.
                passwordField.setText("");  // empty password string
            }
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable s)  { }

    /**
     * If the dealer code was correctly entered, then display the dealer screens.
     */
    private void openLaunch()
    {
        launch(ActivityTSLaunch.class, commissioningData);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.buttonBack:
            {
                Intent serviceIntent = new Intent(this, ActivityMain.class);
                // The demo flag takes precedence, and the developer flag is passed only when not
                // in demo. This activity finishes, so back from the main screen does not return
                // here.
                if (Messages.isDemo())
                    serviceIntent.putExtra("DEMO_MODE", "true");
                else if (commissioningData.devMode)
                {
                    serviceIntent.putExtra("DEVELOPER_MODE", "true");
                }
                startActivity(serviceIntent);
                finish();
                break;
            }
            case R.id.buttonClear:
            {
                passwordField.setText("");
                break;
            }
       }
    }

}
