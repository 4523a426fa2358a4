/*
 * Lets the user choose whether the measured temperature is shown, and sends the choice through
 * ActivityTSSender. The pending choice starts from the commissioning data. It changes only in a
 * static field until Next is pressed. The two buttons swap their light blue and dark grey
 * backgrounds so the selected option stays highlighted.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

public class ActivityTSActualTemperature extends BaseCommissioningActivity {

	private static CommissioningData commissioningData;
    /**
     * Pending choice; it is copied into commissioningData only on Next, so Back leaves the stored
     * setting unchanged.
     */
    private static Boolean measuredTempEnabled;
	private Button disableButton, enableButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.tsactualtemperature);
		commissioningData = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

		enableButton = findViewById(R.id.buttonActualTemperatureEnable);
        enableButton.setOnClickListener(this);
		disableButton = findViewById(R.id.buttonActualTemperatureDisable);
        disableButton.setOnClickListener(this);
		Button buttonBack = findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(this);
		Button nextButton = findViewById(R.id.buttonDoneNext);
		nextButton.setOnClickListener(this);
		measuredTempEnabled = commissioningData.showMeasuredTemp;
        // The light blue background marks the option currently chosen; dark grey marks the other.
        if (commissioningData.showMeasuredTemp) {
            disableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
		    enableButton.setBackgroundResource(R.drawable.as_button_light_blue);
        }else{
            disableButton.setBackgroundResource(R.drawable.as_button_light_blue);
            enableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonDoneNext:
		    commissioningData.operationType = CommissioningData.OperationType.TS_ACTUAL_TEMPERATURE_STATE;
            // Commits the pending choice together with the operation type just before the data is
            // handed to the sender screen.
            commissioningData.showMeasuredTemp = measuredTempEnabled;
            launch(ActivityTSSender.class, commissioningData);
			break;
		case R.id.buttonBack:
            launch(ActivityTSAdvancedMenu.class, commissioningData);
			break;
		case R.id.buttonActualTemperatureEnable:
            measuredTempEnabled = true;
			enableButton.setBackgroundResource(R.drawable.as_button_light_blue);
			disableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
			break;
		case R.id.buttonActualTemperatureDisable:
			measuredTempEnabled = false;
			enableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
			disableButton.setBackgroundResource(R.drawable.as_button_light_blue);
			break;
		}
	}

}
