package com.renrilin.advantage.config;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

/**
 * Dealer phone screen. The text is stored as typed, with no format check, and then the wizard data
 * goes to the sender.
 */
public class ActivityTSDealerPhone extends BaseCommissioningActivity {

	// the commissioningData is seeded by the calling activity and then passed back to it after
	// processing.
	private static CommissioningData commissioningData;

	private EditText phoneField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tsdealer_phone);

		// get our configuration data from the calling activity
		commissioningData = this.getIntent().getParcelableExtra(
				"com.renrilin.advantage.COMMISSIONING_DATA");

		phoneField = findViewById(R.id.dealerPhoneNumber);
		phoneField.setFocusable(true);
		phoneField.setFocusableInTouchMode(true);
		// Prefilled and selected so that typing replaces the old number.
		phoneField.setText(commissioningData.dealerPhoneNumber);
		phoneField.requestFocus();
		phoneField.selectAll();
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(phoneField, InputMethodManager.SHOW_IMPLICIT);

		Button btn = findViewById(R.id.buttonClear);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.buttonBack);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.buttonDoneNext);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.buttonBack: {
				launch(ActivityTSDealerPIN.class, commissioningData);
				break;
			}
			case R.id.buttonDoneNext: {

				// read the text that the user has entered and store it as the dealer phone number.
				String strPIN = "";

				// An empty field stores an empty string, not null.
				Editable editable = phoneField.getText();
				if(editable != null)
					strPIN = editable.toString();

				if(phoneField != null) {
					commissioningData.dealerPhoneNumber = strPIN;
				}

				// this will send data later on the next activity, ActivityTSSender
				commissioningData.operationType = CommissioningData.OperationType.TS_WIZARD;
				launch(ActivityTSSender.class, commissioningData);
				break;
			}
			case R.id.buttonClear: {
				phoneField.setText("");
				break;
			}
			default: break;
		}
	}
}
