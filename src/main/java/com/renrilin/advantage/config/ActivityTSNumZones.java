/*
 * Commissioning screen that asks how many zones (1 to 10) the system has and stores the choice in
 * CommissioningData.numZonesWanted. onCreate caps the range at 8 for the listed system types when
 * fresh air is off or on, otherwise at 10. It wires only the buttons inside that range and
 * highlights the current count through selectZone, which also hides or shows the 9 and 10 buttons.
 * It also shows a system ID picture found by name among the drawable resources. Done passes the
 * data to the constant-count screen, which lowers its own count to fit this one; Back returns to
 * the launch screen.
 */
package com.renrilin.advantage.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.renrilin.advantage.data.AirconData;
import com.renrilin.advantage.data.CommissioningData;
import com.renrilin.advantage.myair4.R;

/**
 * How many air zones?
 */
public class ActivityTSNumZones extends BaseCommissioningActivity
{
    /**
     * maxZones is set once in onCreate and bounds both the listener wiring and the deselect loop
     * in selectZone; selectedZones holds the count highlighted first.
     */
    Integer                        selectedZones, maxZones;
    /**
     * Indexed by zone number, so button N sits at index N; index 0 is never filled.
     */
    private final Button[]         zoneButtons = new Button[11];
    /**
     * Static, so every instance of this screen shares it; each onCreate replaces it with the
     * intent extra.
     */
    private static CommissioningData commissioningData;


    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tsnum_zones);

        Intent intent = getIntent();
        commissioningData = intent.getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");

        zoneButtons[1] = findViewById(R.id.button1Zone);
        zoneButtons[2] = findViewById(R.id.button2Zones);
        zoneButtons[3] = findViewById(R.id.button3Zones);
        zoneButtons[4] = findViewById(R.id.button4Zones);
        zoneButtons[5] = findViewById(R.id.button5Zones);
        zoneButtons[6] = findViewById(R.id.button6Zones);
        zoneButtons[7] = findViewById(R.id.button7Zones);
        zoneButtons[8] = findViewById(R.id.button8Zones);
        zoneButtons[9] = findViewById(R.id.button9Zones);
        zoneButtons[10] = findViewById(R.id.button10Zones);

        // Set the initial selection to the one passed in as a parameter.
        selectedZones = commissioningData.numZonesWanted;

        // If MyAir5i/MyAir5/MyAir4/MyAir4i/e-zone/e-zonei with fresh air off or on
        if (((commissioningData.systemType.equals("MyAir5i")
                || commissioningData.systemType.equals("MyAir5"))
                || (commissioningData.systemType.equals("MyAir4")
                || commissioningData.systemType.equals("MyAir4i"))
                || (commissioningData.systemType.equals("e-zone")
                || commissioningData.systemType.equals("e-zonei"))
        ) && (commissioningData.freshAirState == AirconData.FreshAirState.off
                || commissioningData.freshAirState == AirconData.FreshAirState.on))
        {
            // Listed system types with fresh air off or on are limited to 8 zones. A stored count
            // of 9 or 10 is highlighted as 8, and numZonesWanted is lowered to 8 to match.
            maxZones = 8;
            // Limit the selection to the maximum.
            if (commissioningData.numZonesWanted > 8)
            {
                selectedZones = 8;
                commissioningData.numZonesWanted = 8;
            }
        }
        else
            maxZones = 10;

        // Wire up buttons we use onscreen.
        for (Integer zoneNumber = 1; zoneNumber <= maxZones; zoneNumber++)
        {
            // Buttons above maxZones get no listener, so with a cap of 8 the 9 and 10 buttons stay
            // inert as well as hidden.
            zoneButtons[zoneNumber].setOnClickListener(this);
        }

        Button buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setOnClickListener(this);

        Button buttonDone = findViewById(R.id.buttonDoneNext);
        buttonDone.setOnClickListener(this);

        // Must come after maxZones is set, because selectZone loops up to it. selectedZones must
        // be 1 to 10, or the lookup hits the empty index 0 or runs past the array.
        selectZone(selectedZones);

        ImageView systemIDImage = findViewById(R.id.ivSystemID);
        // Example: a systemRFID of 3 gives the drawable name "id3".
        String imageDrawableName = "id" + commissioningData.systemRFID;
        Integer systemIDResource = getResources().getIdentifier(imageDrawableName, "drawable", getBaseContext().getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and the image from the layout is
        // then kept.
        if (systemIDResource != 0)
            systemIDImage.setImageResource(systemIDResource);
    }


    /**
     * Highlight a number button on the screen
     *
     * @param zoneNumber - which button to hightlight
     */
    void selectZone(Integer zoneNumber)
    {
        // deselect them all...
        for (Integer zone = 1; zone <= maxZones; zone++)
        {
            zoneButtons[zone].setSelected(false);
        }

        zoneButtons[9] = findViewById(R.id.button9Zones);
        zoneButtons[10] = findViewById(R.id.button10Zones);

        // For the listed system types, the visibility of the 9 and 10 buttons follows the fresh
        // air state on every selection; other types keep the visibility set in the layout.
        if (commissioningData.systemType.equals("MyAir5i")
                || commissioningData.systemType.equals("MyAir5")
                || commissioningData.systemType.equals("MyAir4") || commissioningData.systemType
                .equals("MyAir4i") || commissioningData.systemType.equals("e-zone") || commissioningData.systemType
                .equals("e-zonei"))
        {
            if (commissioningData.freshAirState == AirconData.FreshAirState.off
                    || commissioningData.freshAirState == AirconData.FreshAirState.on)
            {
                zoneButtons[9].setVisibility(View.INVISIBLE);
                zoneButtons[10].setVisibility(View.INVISIBLE);
            }
            else
            {
                zoneButtons[9].setVisibility(View.VISIBLE);
                zoneButtons[10].setVisibility(View.VISIBLE);
            }
        }

        // select the required button
        zoneButtons[zoneNumber].setSelected(true);
    }


    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button1Zone:
                selectZone(1);
                // numZonesWanted is written after the highlight. The constant count is left alone
                // here, and the next screen lowers it if it now exceeds this value.
                commissioningData.numZonesWanted = 1;
                break;
            case R.id.button2Zones:
                selectZone(2);
                commissioningData.numZonesWanted = 2;
                break;
            case R.id.button3Zones:
                selectZone(3);
                commissioningData.numZonesWanted = 3;
                break;
            case R.id.button4Zones:
                selectZone(4);
                commissioningData.numZonesWanted = 4;
                break;
            case R.id.button5Zones:
                selectZone(5);
                commissioningData.numZonesWanted = 5;
                break;
            case R.id.button6Zones:
                selectZone(6);
                commissioningData.numZonesWanted = 6;
                break;
            case R.id.button7Zones:
                selectZone(7);
                commissioningData.numZonesWanted = 7;
                break;
            case R.id.button8Zones:
                selectZone(8);
                commissioningData.numZonesWanted = 8;
                break;
            case R.id.button9Zones:
                selectZone(9);
                commissioningData.numZonesWanted = 9;
                break;
            case R.id.button10Zones:
                selectZone(10);
                commissioningData.numZonesWanted = 10;
                break;
            case R.id.buttonDoneNext:
                {
                    // Set before moving on; the constant-count screen clears it again when its
                    // Back is pressed.
                    commissioningData.zoneNamesLowestFirst = true;
                    launch(ActivityTSNumConstants.class, commissioningData);
                    break;
                }
            case R.id.buttonBack:
                {
                    // Back keeps every change made here, since the same data object is handed to
                    // the launch screen.
                    launch(ActivityTSLaunch.class, commissioningData);
                    break;
                }
        }
    }
}
