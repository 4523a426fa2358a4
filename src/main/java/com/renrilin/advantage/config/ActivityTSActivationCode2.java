/*
 * Asks for the activation code a second time and compares it with the first entry held in the
 * commissioning data. A four-character entry that matches is stored as the second code, and the
 * field and Clear button are locked. A matching entry reveals a confirm panel that sends the
 * activation through ActivityTSSender. A mismatch reveals a failure panel that wipes both codes
 * and returns to the first entry screen.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

public class ActivityTSActivationCode2 extends BaseCommissioningActivity {

	/**
	 * Static and replaced on each onCreate; it carries activationCode1 from the previous screen,
	 * which the comparison below needs to be non-null.
	 */
	private static CommissioningData commissioningData;
    private EditText activationCodeInput;
    /**
     * Result panels: only one is shown after a four-character entry, and both are hidden again on
     * the next edit.
     */
    private LinearLayout codesMatchLayout, codeFailLayout;
    private Button clearButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tsactivation2);
		commissioningData = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
		Button buttonBack = findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(this);

		clearButton = findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(this);
		activationCodeInput = findViewById(R.id.activationCode);
		activationCodeInput.setFocusable(true);
		activationCodeInput.setFocusableInTouchMode(true);
		activationCodeInput.setTypeface(Typeface.MONOSPACE);
		// Starts as GONE so neither panel takes space until a code is judged; after the first edit
		// they switch to INVISIBLE, which keeps their space.
		codeFailLayout = findViewById(R.id.llCodeFail);
        codeFailLayout.setVisibility(View.GONE);
        Button codeFailNext = findViewById(R.id.buttonCodeFail);
        codeFailNext.setOnClickListener(this);
        codesMatchLayout = findViewById(R.id.llCodesMatch);
        codesMatchLayout.setVisibility(View.GONE);
        Button codesMatchNext = findViewById(R.id.buttonCodesMatch);
        codesMatchNext.setOnClickListener(this);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(activationCodeInput, InputMethodManager.SHOW_IMPLICIT);

        activationCodeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing has changed return
                if (start == 0 && before == count)
                    return;
                // Any real edit clears an earlier verdict, so a shorter or corrected entry never
                // leaves a stale match or fail message showing.
                codeFailLayout.setVisibility(View.INVISIBLE);
                codesMatchLayout.setVisibility(View.INVISIBLE);
                Editable text = activationCodeInput.getText();
                if (text != null) {
                    String str = text.toString();
                    switch (str.length()) {
                        case 4:
                            // Compares the full field text with the first code, so, for example,
                            // "1234" against a stored "1234" matches and "1243" does not.
                            if (commissioningData.activationCode1.equals(
                                    activationCodeInput.getText().toString())){
                                // Hides the keyboard once the codes agree, because no further
                                // typing is expected.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(activationCodeInput.getWindowToken(), 0);
                                commissioningData.activationCode2 = str;
                                // Same-length re-set of the whole text, which the start-0 guard
                                // ignores, so this branch does not run again.
                                activationCodeInput.setText(activationCodeInput.getText());
                                clearButton.setVisibility(View.INVISIBLE);
                                codesMatchLayout.setVisibility(View.VISIBLE);
                                // Locking focus and disabling Clear keeps the confirmed code from
                                // being changed before the confirm button is pressed.
                                activationCodeInput.setFocusable(false);
                                clearButton.setEnabled(false);
                            }else{
                                // On a mismatch the field stays editable, so the user may retype
                                // here or press the fail button to start over.
                                codeFailLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBack:
                // Going back drops only the second entry; the first code survives and is carried
                // back to the first screen.
                commissioningData.activationCode2 = "";
                launch(ActivityTSActivationCode1.class, commissioningData);
                break;
            case R.id.buttonCodesMatch:
                // Marks the code as enabled and selects the activation operation before
                // ActivityTSSender receives the data.
                commissioningData.activationCodeStatus = AirconData.AirconStatus.codeEnabled;
                commissioningData.operationType = CommissioningData.OperationType.TS_ACTIVATION;
                launch(ActivityTSSender.class, commissioningData);
                break;
            case R.id.buttonCodeFail:
                activationCodeInput.setText("");
                // Both codes are wiped so the first screen starts a fresh pair rather than
                // comparing against the rejected one.
                commissioningData.activationCode1 = "";
                commissioningData.activationCode2 = "";
                launch(ActivityTSActivationCode1.class, commissioningData);
                break;
            case R.id.buttonClear:
                activationCodeInput.setText("");
                break;
        }
	}

}
