/*
 * Collects the first entry of a four-character activation code for commissioning. Focus and the
 * soft keyboard go to the input when the screen opens. A text watcher stores the code and moves on
 * to the confirmation screen as soon as the fourth character is typed. Back returns to the
 * advanced menu, and Clear empties the field.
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

import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

public class ActivityTSActivationCode1 extends BaseCommissioningActivity {

	/**
	 * Static, so the commissioning data last read from an intent is shared by every instance of
	 * this screen; onCreate overwrites it each time.
	 */
	private static CommissioningData commissioningData;
    private EditText activationCodeInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tsactivation1);
		commissioningData = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

		Button buttonBack = findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(this);
		activationCodeInput = findViewById(R.id.activationCode);
		activationCodeInput.setFocusable(true);
		activationCodeInput.setTypeface(Typeface.MONOSPACE);
		activationCodeInput.setFocusableInTouchMode(true);
		activationCodeInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(activationCodeInput, InputMethodManager.SHOW_IMPLICIT);

		activationCodeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// nothing has changed return
				if (start == 0 && before == count)
					return;
				// The guard above skips a whole-text replacement that keeps the same length, such
				// as setText of the same four characters (start 0, before 4, count 4), so the
				// re-set below does not call saveActivationCode a second time.
				Editable text = activationCodeInput.getText();
				if (text != null) {
					String str = text.toString();
					switch (str.length()) {
					// Only a length of exactly four acts; shorter or longer text falls through and
					// nothing is saved.
					case 4:
						activationCodeInput.setText(activationCodeInput.getText());
                        saveActivationCode(str);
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

		Button clearButton = findViewById(R.id.buttonClear);
        clearButton.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
	    switch (v.getId()){
            case R.id.buttonBack:
                launch(ActivityTSAdvancedMenu.class, commissioningData);
                break;
            case R.id.buttonClear:
                activationCodeInput.setText("");
                break;
        }
	}

    /**
     * Writes only the first code; the matching second entry is checked on
     * ActivityTSActivationCode2, which receives this same data object.
     */
    private void saveActivationCode(String pin){
        commissioningData.activationCode1 = pin;
        launch(ActivityTSActivationCode2.class, commissioningData);
    }
}
