/*
 * Commissioning screen that asks how many zones (0 to 3) are constant. It reads the
 * CommissioningData from the launching intent, writes the choice back into it and passes it to the
 * next screen. onCreate lowers the stored constant count to the zone count, hides the 2 and 3
 * buttons when there are too few zones, then has selectConstant highlight the current value.
 * onClick updates the count and highlight. On Done it zeroes the constantZones slots (1 to 3)
 * above the chosen count, then opens the constant-zone picker or, with none chosen, the dealer PIN
 * screen.
 */
package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

/**
 * How many constant air zones?
 */
public class ActivityTSNumConstants extends BaseCommissioningActivity
{
    /**
     * Static, so every instance of this screen shares it; each onCreate replaces it with the
     * object read from the intent extra, and onClick changes that object before handing it on.
     */
    private static CommissioningData commissioningData;

    private Button zeroConstantButton;
    private Button oneConstantButton;
    private Button twoConstantButton;
    private Button threeConstantButton;


    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsnum_constants);

        Intent intent = getIntent();
        commissioningData = intent.getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

        zeroConstantButton = findViewById(R.id.button0Constants);
        zeroConstantButton.setOnClickListener(this);
        oneConstantButton = findViewById(R.id.button1Constants);
        oneConstantButton.setOnClickListener(this);
        twoConstantButton = findViewById(R.id.button2Constants);
        twoConstantButton.setOnClickListener(this);
        threeConstantButton = findViewById(R.id.button3Constants);
        threeConstantButton.setOnClickListener(this);

        Button buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);

        Button buttonDone = findViewById(R.id.buttonDoneNext);
        buttonDone.setOnClickListener(this);

        // Check that they can't currently have more constant zones than the number of zones they currently have...
        if (commissioningData.numZonesWanted < commissioningData.numConstantZonesWanted)
        {
            // Example: numZonesWanted 2 with numConstantZonesWanted 3 becomes 2, so the
            // highlighted button is not one of those hidden just below.
            commissioningData.numConstantZonesWanted = commissioningData.numZonesWanted;
        }

        // Cant have more contstant zones than numZonesWanted.
        if (commissioningData.numZonesWanted < 2)
        {
            // With one zone only the 0 and 1 buttons remain offered; with two zones, 0 to 2.
            twoConstantButton.setVisibility(View.INVISIBLE);
        }
        if (commissioningData.numZonesWanted < 3)
        {
            threeConstantButton.setVisibility(View.INVISIBLE);
        }

        selectConstant(commissioningData.numConstantZonesWanted);
    }


    /**
     * Highlight a number button on the screen
     *
     * @param constant - which constant to hightlight
     */
    void selectConstant(Integer constant)
    {
        zeroConstantButton.setSelected(false);
        oneConstantButton.setSelected(false);
        twoConstantButton.setSelected(false);
        threeConstantButton.setSelected(false);

        // A value outside 0 to 3 matches no case and leaves every button deselected; a null
        // Integer would throw when unboxed for the switch.
        switch (constant)
        {
            case 0:
                zeroConstantButton.setSelected(true);
                break;
            case 1:
                oneConstantButton.setSelected(true);
                break;
            case 2:
                twoConstantButton.setSelected(true);
                break;
            case 3:
                threeConstantButton.setSelected(true);
                break;
        }
    }


    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button0Constants:
                commissioningData.numConstantZonesWanted = 0;
                selectConstant(0);
                break;
            case R.id.button1Constants:
                commissioningData.numConstantZonesWanted = 1;
                selectConstant(1);
                break;
            case R.id.button2Constants:
                commissioningData.numConstantZonesWanted = 2;
                selectConstant(2);
                break;
            case R.id.button3Constants:
                commissioningData.numConstantZonesWanted = 3;
                selectConstant(3);
                break;
            case R.id.buttonBack:
            {
                // Cleared before going back; the zone-count screen sets it to true again on its
                // Done.
                commissioningData.zoneNamesLowestFirst = false;
                launch(ActivityTSNumZones.class, commissioningData);
                break;
            }
            case R.id.buttonDoneNext:
            {
                // Zeroes the constantZones slots above the chosen count so an earlier, larger
                // choice can't leave stale zone numbers behind. For example, with 2 wanted, slot 3
                // is zeroed and slots 1 and 2 are left for the next screen to fill.
                if (commissioningData.numConstantZonesWanted >= 1)
                {
                    if (commissioningData.numConstantZonesWanted == 1)
                    {
                        commissioningData.constantZones[2] = 0;
                        commissioningData.constantZones[3] = 0;
                    }
                    else if (commissioningData.numConstantZonesWanted == 2)
                    {
                        commissioningData.constantZones[3] = 0;
                    }
                    commissioningData.constantZonesLowestFirst = true;

                    launch(ActivityTSConstantZones.class, commissioningData);
                }
                else
                {
                    // No constant zones: all three slots are zeroed and the constant-zone picker
                    // is skipped.
                    commissioningData.constantZones[1] = 0;
                    commissioningData.constantZones[2] = 0;
                    commissioningData.constantZones[3] = 0;
                    launch(ActivityTSDealerPIN.class, commissioningData);
                }
                break;
            }
        }
    }
}
