/*
 * Chooses whether fresh air is enabled from the advanced menu and sends that choice on its own.
 * The choice is held in the static freshAirState, seeded from commissioningData in onCreate and
 * changed by the two toggle buttons. Those buttons also swap the light blue and dark grey
 * backgrounds to show the selection. Only Done copies freshAirState into commissioningData,
 * setting the operation type to TS_FRESHAIR_STATE before launching ActivityTSSender. Back returns
 * to ActivityTSAdvancedMenu.
 */
package com.renrilin.advantage.config;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.data.AirconData.FreshAirState;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

public class ActivityTSFreshAir extends BaseCommissioningActivity {

    // the commissioningData is seeded by the calling activity and then passed back to it after
    // processing.
    private static CommissioningData commissioningData;
    /**
     * Pending choice; commissioningData.freshAirState stays unchanged until Done.
     */
    private static FreshAirState freshAirState;
    // fresh air enabled or disabled
    private Button enableButton;
    private Button disableButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsfreshair);

        // get our configuration data from the calling activity
        commissioningData = this.getIntent().getParcelableExtra(
                "com.renrilin.advantage.COMMISSIONING_DATA");

        // the respective buttons must be highlighted
        enableButton = findViewById(R.id.buttonFreshAirEnable);
        enableButton.setOnClickListener(this);
        disableButton = findViewById(R.id.buttonFreshAirDisable);
        disableButton.setOnClickListener(this);

        Button btn = findViewById(R.id.buttonBack);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.buttonDoneNext);
        btn.setOnClickListener(this);

        // highlight the buttons
        freshAirState = commissioningData.freshAirState;

        // Only the none state counts as disabled; any other stored state shows Enable highlighted.
        if(commissioningData.freshAirState == FreshAirState.none) {
            disableButton.setBackgroundResource(R.drawable.as_button_light_blue);
            enableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
        } else {
            disableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
            enableButton.setBackgroundResource(R.drawable.as_button_light_blue);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.buttonFreshAirEnable:
                // Enabling records FreshAirState.off, so any state other than none is treated as
                // enabled.
                freshAirState = FreshAirState.off;
                enableButton.setBackgroundResource(R.drawable.as_button_light_blue);
                // The zone cap below is written straight into commissioningData rather than held
                // until Done like freshAirState; 10 wanted zones become 8 and stay 8 even if
                // Disable is pressed afterwards.
                disableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
                // automatically decrease to 8 the number of zones wanted for this system.
                if(commissioningData.numZonesWanted > 8)
                    commissioningData.numZonesWanted = 8;
                break;

            case R.id.buttonFreshAirDisable:
                freshAirState = FreshAirState.none;
                enableButton.setBackgroundResource(R.drawable.as_button_dark_grey);
                disableButton.setBackgroundResource(R.drawable.as_button_light_blue);
                break;

            case R.id.buttonBack: {
                // go to the advanced menu
                launch(ActivityTSAdvancedMenu.class, commissioningData);
                // Clears the pending choice after launching; the next onCreate reseeds it from
                // commissioningData.
                freshAirState = FreshAirState.none;
                break;
            }
            case R.id.buttonDoneNext: {
                // update the main unit
                commissioningData.operationType = CommissioningData.OperationType.TS_FRESHAIR_STATE;
                commissioningData.freshAirState = freshAirState;

                // send data later on the next activity, ActivityTSSender
                launch(ActivityTSSender.class, commissioningData);
                break;
            }
            default: break;
        }
    }
}
