/*
 * Menu of advanced commissioning tasks; each button launches its screen with the shared
 * commissioning data. Builds whose package name contains "zone10" hide the temperature sensor and
 * fresh air buttons. Those buttons get no click listener, so they cannot be reached. If an
 * activation code is already set, the activation button is disabled and relabelled.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

public class ActivityTSAdvancedMenu extends BaseCommissioningActivity {

	private static CommissioningData commissioningData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tsadvanced_menu);
		commissioningData = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
		Button buttonActivate = findViewById(R.id.buttonActivationCode);
        buttonActivate.setOnClickListener(this);
		Button buttonBalance = findViewById(R.id.buttonBalanceZones);
		buttonBalance.setOnClickListener(this);
		Button buttonTempSensors = findViewById(R.id.buttonTemperatureSensors);
        // INVISIBLE rather than GONE keeps the button's space in the layout, and skipping
        // setOnClickListener means a hidden button never routes a click.
        if (ActivityMain.packageName.get().contains("zone10")) {
            buttonTempSensors.setVisibility(View.INVISIBLE);
        }else{
            buttonTempSensors.setVisibility(View.VISIBLE);
            buttonTempSensors.setOnClickListener(this);
        }
		Button buttonBack = findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(this);
		Button buttonFreshAir = findViewById(R.id.buttonFreshAir);
        if (ActivityMain.packageName.get().contains("zone10")) {
            buttonFreshAir.setVisibility(View.INVISIBLE);
        }else{
            buttonFreshAir.setVisibility(View.VISIBLE);
            buttonFreshAir.setOnClickListener(this);
        }
		// The null check protects the status lookup when the screen is opened without
		// commissioning data in the intent.
		if (commissioningData != null){
            // Any status other than noCode counts as set, so the button is shown selected and
            // cannot start a second activation.
            if (commissioningData.activationCodeStatus != AirconData.AirconStatus.noCode){
                buttonActivate.setEnabled(false);
                buttonActivate.setSelected(true);
                buttonActivate.setText(getString(R.string.tsActivationAlreadySet));
            }
        }

	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonFreshAir:
                launch(ActivityTSFreshAir.class, commissioningData);
                break;
            case R.id.buttonTemperatureSensors:
                launch(ActivityTSTemperatureSensors.class, commissioningData);
                break;
            case R.id.buttonActivationCode:
                launch(ActivityTSActivationCode1.class, commissioningData);
                break;
            case R.id.buttonBalanceZones:
                launch(ActivityTSBalanceZones.class, commissioningData);
                break;
            case R.id.buttonBack:
                // Back leaves the advanced menu for ActivityTSLaunch, still passing the data
                // along.
                launch(ActivityTSLaunch.class, commissioningData);
                break;
        }
	}

}
