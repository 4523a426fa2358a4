/*
 * Lets the installer enter a four-digit dealer number in the wizard and shows the logo that
 * CommonFuncs maps it to. Typing in pinField is watched, and once the text reaches four characters
 * the logo is looked up. showDealerLogo then records the number in commissioningData and writes it
 * back into the field. Done passes the recorded number on to ActivityTSDealerPhone, or "1234" when
 * no four-character number was recorded. Back returns to whichever earlier wizard screen fits the
 * zone counts.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.renrilin.advantage.Messages;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.mode.CommonFuncs;
import com.renrilin.advantage.myair4.R;

public class ActivityTSDealerPIN extends BaseCommissioningActivity {

	// the name of this activity
	private static final String TAG = ActivityTSDealerPIN.class.getSimpleName();

	private ImageView logoView;
	private EditText pinField;

	// the commissioningData is seeded by the calling activity and then passed back to it after
	// processing.
	private static CommissioningData commissioningData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tsdealerpin);

		// get our configuration data from the calling activity
		commissioningData = this.getIntent().getParcelableExtra(
				"com.renrilin.advantage.COMMISSIONING_DATA");

		pinField = findViewById(R.id.dealerPIN);
		pinField.setFocusable(true);
		pinField.setFocusableInTouchMode(true);
		pinField.requestFocus();
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(pinField, InputMethodManager.SHOW_IMPLICIT);

		pinField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// ignore a replacement at the start that leaves the length unchanged
				if(start == 0 && before == count)
					return;

				Editable editable = pinField.getText();
				String strPIN = "";

				if(editable != null)
					strPIN = editable.toString();

				// Only a text of exactly four characters triggers a lookup; shorter or longer
				// entries leave the logo and the stored number unchanged.
				if(strPIN.length() == 4)
				{
					// a full PIN has been entered: show the matching logo.
					pinField.setText(strPIN);
					pinField.requestFocus();
					pinField.setSelection(4);
					showDealerLogo(strPIN);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		Button btn = findViewById(R.id.buttonBack);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.buttonDoneNext);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.buttonClear);
		btn.setOnClickListener(this);

		logoView = findViewById(R.id.logoImageView);
		showDealerLogo(commissioningData.dealerLogoNumber);
	}

	private void showDealerLogo(String logoNumber)
	{
		Integer iDrawableID = (new CommonFuncs()).getLogoResourceId(getBaseContext(), logoNumber);
		// A resource id of 0 means no logo matched, and the image is cleared to transparent.
		if(iDrawableID != 0) {
			try {
				Drawable myDrawable = ResourcesCompat.getDrawable(getResources(), iDrawableID, null);
				if(myDrawable != null) {
					// mutate gives this drawable its own state, so setting alpha does not change
					// other drawables loaded from the same resource.
					myDrawable.mutate().setAlpha(255);
					logoView.setImageDrawable(myDrawable);
				}
			} catch (Resources.NotFoundException ex) {
				Log.d(TAG, "Cannot find the requested dealer logo.");
				Messages.logError(ex);
			}
		} else {
			logoView.setImageResource(android.R.color.transparent);
		}
		// The number is stored whether or not a logo was found, and apart from the Done default
		// this is the only place here that updates it, so clearing the field keeps the last
		// four-character entry.
		commissioningData.dealerLogoNumber = logoNumber;
		if(logoNumber != null && !logoNumber.isEmpty()) {
			pinField.setText(logoNumber);
			pinField.selectAll();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.buttonBack: {
				if (commissioningData.numZonesWanted == 1) {
					commissioningData.zoneNamesLowestFirst = false;
					launch(ActivityTSZoneNames.class, commissioningData);
				} else if(commissioningData.numConstantZonesWanted >= 1) {
					commissioningData.constantZonesLowestFirst = false;
					launch(ActivityTSConstantZones.class, commissioningData);
				} else {
					launch(ActivityTSNumConstants.class, commissioningData);
				}
				break;
			}
			case R.id.buttonDoneNext: {
				// use the logo number last accepted rather than the field's text.
				if(commissioningData.dealerLogoNumber == null ||
						commissioningData.dealerLogoNumber.length() < 4)
					commissioningData.dealerLogoNumber = "1234";

				launch(ActivityTSDealerPhone.class, commissioningData);
				break;
			}
			case R.id.buttonClear: {
				pinField.setText("");
				break;
			}
			default: break;
		}
	}
}
